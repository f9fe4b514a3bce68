/*
 * Provides a horizontal slider that picks an alpha value from 0 to 255 for one RGB color.
 * onMeasure records the size, places the marker from the current transparency and builds a
 * gradient from fully transparent to the stored color. onDraw fills the bar between a top and
 * bottom margin of cl_size and draws two short marker strokes inside those margins. Each touch
 * moves the marker, converts its x position to a transparency and reports it to the listener.
 * setColor and setPureColor change the color and request a new layout, so the gradient is rebuilt
 * before the next draw.
 */
package pelronor.bizcal.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class TransparencyBar extends View implements View.OnTouchListener {

    /**
     * Receives the transparency, in the range 0 to 255, after every handled touch event.
     */
    protected interface OnTransparencyBarListener {
        public abstract void onTransparencyBarEvent(int transparency);
    }

    private Paint paint;
    private Paint paintLine;
    private Shader shader;
    private int color;
    private int transparency;
    private float lineX;
    /**
     * Height in pixels of the top and bottom margins that hold the marker strokes; the
     * constructor's 10 is replaced by 8dp in init.
     */
    private float cl_size;
    private int width;
    private int height;

    private OnTransparencyBarListener onTransparencyBarListener;

    public TransparencyBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        cl_size=10;
        paint = new Paint();
        paintLine = new Paint();
        color = 0x00ff0000;
        // Starts fully opaque, so the marker begins at the right end once onMeasure places it.
        transparency = 0xff;
        init();
    }

    private void init() {
        setOnTouchListener(this);
        // converting 8dp to pixel
        cl_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // converting stroke with 2dp to pixel
        int stroke_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeWidth(stroke_width);
        paintLine.setColor(Color.BLACK);
    }

    /**
     * Returns cl_size, the inset in pixels above and below the gradient strip, so a layout can
     * line other views up with it.
     */
    public float getTopAndBottomPadding() {
        return cl_size;
    }

    public void setOnTransparencyBarListener(OnTransparencyBarListener listener) {
        this.onTransparencyBarListener = listener;
    }

    public void setPaintLineColor(int color)  {
        if(paintLine!=null)
            paintLine.setColor(color);
    }

    private void touchToTransparency(float x) {
        // Maps x linearly onto 0 to 255 with truncation; for example, width 200 and x 100 give 0.5
        // * 255 = 127.5, stored as 127.
        transparency = (int) ((x / width) * 0xff);
    }

    private void transparencyToCoordinates() {
        // Inverse of touchToTransparency, not an exact round trip: transparency 127 with width 200
        // gives lineX 99.6.
        lineX = (transparency / 255.0f) * width;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // Down, move and up events are all handled the same way; clamping x to the range 0 to
        // width keeps the transparency within 0 to 255, and returning true keeps the rest of the
        // gesture coming to this view.
        lineX = event.getX();
        if (lineX < 0) {
            lineX = 0;
        } else if (lineX > width) {
            lineX = width;
        }
        invalidate();
        touchToTransparency(lineX);
        if (onTransparencyBarListener != null) {
            onTransparencyBarListener.onTransparencyBarEvent(transparency);
        }
        return true;
    }

    public void setColor(int argb) {
        // The alpha is split off and kept as transparency. The shader and marker position are
        // recomputed in onMeasure, so a new measure pass is requested.
        color = Color.rgb(Color.red(argb), Color.green(argb), Color.blue(argb));
        transparency = Color.alpha(argb);
        requestLayout();
    }
    
    /**
     * Keeps the current transparency and stores rgb exactly as given, alpha bits included; that
     * value becomes the gradient's end color.
     */
    public void setPureColor(int rgb) {
        color = rgb;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered size whatever the measure mode, so the bar fills the space its parent
        // gives it.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        transparencyToCoordinates();
        // Same RGB with alpha 0, so the strip runs from transparent on the left to the color on
        // the right; CLAMP only matters outside the 0 to width range.
        int startColor = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
        int endColor = color;

        shader = new LinearGradient(0, 0, width, 0, startColor, endColor, Shader.TileMode.CLAMP);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reattached on every draw because onMeasure replaces the shader object.
        paint.setShader(shader);
        canvas.drawRect(0, cl_size, width, height-cl_size, paint);
        // Markers sit only in the margins above and below the strip, so they never cover the
        // gradient itself.
        canvas.drawLine(lineX, 0, lineX, cl_size, paintLine);
        canvas.drawLine(lineX, height - cl_size, lineX, height, paintLine);
    }
}
