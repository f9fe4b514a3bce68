package pelronor.bizcal.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import pelronor.bizcal.TestHost;

/**
 * The colour picker's parts (ColorPickerActivity itself cannot start under Robolectric, whose
 * Spinner reports the selection made in onCreate before the activity has its code field): the hex
 * code field and the picker's colour for a touched point.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsColorPickerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The code field keeps a '#' only in front, hex digits in upper case, at most "#RRGGBB". */
    @Test
    public void codeFieldTakesOnlyAHexColourCode() {
        ColorCodeEditText code = new ColorCodeEditText(context, null);
        code.setText("#3a5zz");
        assertEquals("#3A5", code.getText().toString());
        code.setText("12#34g5678");
        assertEquals("1234567", code.getText().toString());
        code.setText("#abcdef12");
        assertEquals("#ABCDEF", code.getText().toString());
    }

    /** Field: saturation left to right, value top to bottom; bar: hue; the crossline follows the contrast. */
    @Test
    public void touchPicksColourAndCrosslineFollowsContrast() {
        ColorPicker picker = new ColorPicker(context, null);
        picker.layout(0, 0, 400, 300);
        final List<float[]> picked = new ArrayList<float[]>();
        final List<Integer> crossline = new ArrayList<Integer>();
        picker.setOnColorPickListener(new OnColorPickListener() {
            public void onColorPickEvent(float[] hsv) {
                picked.add(hsv);
            }
        });
        picker.setOnColorPickerCrosslineListener(new OnColorPickerCrosslineListener() {
            public void onCrosslineColorChangeEvent(int newColor) {
                crossline.add(newColor);
            }
        });

        picker.setColor(0xff3366cc);
        TestHost.gesture(picker, 10, 0, 0, 0, 0);
        TestHost.gesture(picker, 10, 0, 300, 0, 300);
        // the right edge is the hue bar, from red at the top through cyan in the middle
        TestHost.gesture(picker, 10, 399, 150, 399, 150);
        assertEquals(Color.WHITE, Color.HSVToColor(picked.get(0)));
        assertEquals(Color.BLACK, Color.HSVToColor(picked.get(1)));
        assertEquals(180f, picked.get(2)[0], 1f);
        assertEquals(3, crossline.size());
        assertEquals(Color.WHITE, (int) crossline.get(0));
        assertEquals(Color.BLACK, (int) crossline.get(1));
        assertEquals(Color.WHITE, (int) crossline.get(2));
        assertEquals(Color.BLACK, picker.getTextColorFromPaletteColor(0xffffff00));
        assertEquals(Color.WHITE, picker.getTextColorFromPaletteColor(0xff000080));
    }

    /** The preference's dialog hands back the colour and its transparency apart; "no colour" is transparent. */
    @Test
    public void dialogReturnsColourAndTransparency() {
        final List<Integer> set = new ArrayList<Integer>();
        OnColorSetListener listener = new OnColorSetListener() {
            public void onColorSet(int color, int transparency) {
                set.add(color);
                set.add(transparency);
            }
        };
        ColorPickerDialog dialog = new ColorPickerDialog(context, 0x80ff8000, listener, ColorPickerDialog.LAYOUT_TRANSPARENCY_INCLUDING, "Colour");
        dialog.show();
        dialog.findViewById(pelronor.bizcal.R.id.save_button).performClick();
        dialog = new ColorPickerDialog(context, 0x80ff8000, listener, ColorPickerDialog.LAYOUT_TRANSPARENCY_INCLUDING, "Colour");
        dialog.show();
        dialog.findViewById(pelronor.bizcal.R.id.no_color).performClick();
        assertEquals(java.util.Arrays.asList(0xffff8000, 0x80, 0, 0), set);
    }

    /** A hue picked in the dialog recolours the transparency bar, whose opaque end shows it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void transparencyBarTakesTheHuePicked() {
        ColorPickerDialog dialog = new ColorPickerDialog(context, 0xffff0000, null, ColorPickerDialog.LAYOUT_TRANSPARENCY_INCLUDING, "Colour");
        dialog.show();
        TestHost.idle();
        ColorPicker picker = (ColorPicker) dialog.findViewById(pelronor.bizcal.R.id.color_picker);
        TransparencyBar bar = (TransparencyBar) dialog.findViewById(pelronor.bizcal.R.id.transparency_bar);
        // the hue bar at the picker's right edge is cyan in the middle
        TestHost.gesture(picker, 10, picker.getWidth() - 1, picker.getHeight() / 2f, picker.getWidth() - 1, picker.getHeight() / 2f);
        TestHost.idle();
        Bitmap drawn = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));
        int end = drawn.getPixel(bar.getWidth() - 1, bar.getHeight() / 2);
        assertTrue(Integer.toHexString(end), Color.red(end) < 30 && Color.blue(end) > 220);
    }
}
