package pelronor.bizcal.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import pelronor.bizcal.R;

/**
 * Dialog with a ColorPicker, in the transparency layout also a TransparencyBar, the old and the
 * new colour side by side, and buttons for no colour and OK that hand the colour and its
 * transparency to the listener.
 */
public class ColorPickerDialog extends Dialog {

    /** Layout with a transparency bar under the picker; any other layout has none, and the colour keeps its transparency. */
    public static final int LAYOUT_TRANSPARENCY_INCLUDING = 1;

    private final OnColorSetListener listener;
    private final TransparencyBar transparencyBar;
    private final ImageView newColorView;
    private final int previewSize;
    private int color;
    private int transparency;

    public ColorPickerDialog(Context context, int argbColor, OnColorSetListener onColorSetListener, int layoutMode, String title) {
        super(context);
        listener = onColorSetListener;
        color = Color.rgb(Color.red(argbColor), Color.green(argbColor), Color.blue(argbColor));
        transparency = Color.alpha(argbColor);
        setTitle(title);
        setContentView(R.layout.color_picker_dialog);
        previewSize = Math.round(40 * context.getResources().getDisplayMetrics().density);

        ColorPicker colorPicker = (ColorPicker) findViewById(R.id.color_picker);
        colorPicker.activatePickerBar(findViewById(R.id.color_picker_parent), context);
        colorPicker.setColor(color);
        colorPicker.setOnColorPickListener(new OnColorPickListener() {
            public void onColorPickEvent(float[] hsv) {
                color = Color.HSVToColor(hsv);
                showNewColor();
            }
        });

        transparencyBar = (TransparencyBar) findViewById(R.id.transparency_bar);
        if (layoutMode == LAYOUT_TRANSPARENCY_INCLUDING) {
            transparencyBar.setColor(argbColor);
            transparencyBar.setOnTransparencyBarListener(new TransparencyBar.OnTransparencyBarListener() {
                public void onTransparencyBarEvent(int t) {
                    transparency = t;
                    showNewColor();
                }
            });
        } else {
            findViewById(R.id.color_picker_bar).setVisibility(View.GONE);
        }

        ImageView oldColorView = (ImageView) findViewById(R.id.color_picker_img_old);
        int cell = Math.round(5 * context.getResources().getDisplayMetrics().density);
        oldColorView.setBackground(new AlphaPatternDrawable(context, cell));
        oldColorView.setImageBitmap(AlphaPatternDrawable.getPreviewBitmap(previewSize, argbColor));
        newColorView = (ImageView) findViewById(R.id.color_picker_img);
        newColorView.setBackground(new AlphaPatternDrawable(context, cell));

        findViewById(R.id.no_color).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // no colour: fully transparent
                finish(0, 0);
            }
        });
        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish(color, transparency);
            }
        });
        showNewColor();
    }

    private void finish(int rgb, int alpha) {
        if (listener != null) {
            listener.onColorSet(rgb, alpha);
        }
        dismiss();
    }

    /** Shows the picked colour with its transparency, and gives the bar the picked colour. */
    private void showNewColor() {
        newColorView.setImageBitmap(AlphaPatternDrawable.getPreviewBitmap(previewSize,
                Color.argb(transparency, Color.red(color), Color.green(color), Color.blue(color))));
        transparencyBar.setPureColor(color);
    }
}
