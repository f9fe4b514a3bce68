package pelronor.bizcal.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * HSV colour picker: a saturation/value field (saturation from left to right, value from top to
 * bottom) with a crossline at the picked point, and a hue bar on its right. The crossline is
 * black on light colours and white on dark ones.
 */
public class ColorPicker extends View implements View.OnTouchListener {

    private static final int[] HUE_COLORS = { 0xffff0000, 0xffff00ff, 0xff0000ff, 0xff00ffff, 0xff00ff00, 0xffffff00, 0xffff0000 };
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_FIELD = 1;
    private static final int TOUCH_BAR = 2;

    /** True while a finger is on the picker. */
    public boolean ongoing_touch = false;

    private final float[] hsv = { 0f, 0f, 1f };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF field = new RectF();
    private final RectF bar = new RectF();
    private final float barWidth;
    private final float gap;
    private int touchArea = TOUCH_NONE;
    private int crosslineColor = Color.BLACK;
    private Context activity;

    private OnColorPickListener onColorPickListener;
    private OnColorPickerCrosslineListener onColorPickerCrosslineListener;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        barWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        setOnTouchListener(this);
    }

    /**
     * Lets touches on the parent around the picker reach it, so that a drag along the hue bar or
     * the field's edge does not stop at the picker's border; the keyboard of the activity is
     * closed when picking starts.
     */
    public void activatePickerBar(View parent, Context activity) {
        this.activity = activity;
        parent.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                MotionEvent e = MotionEvent.obtain(event);
                e.offsetLocation(v.getScrollX() - getLeft(), v.getScrollY() - getTop());
                boolean handled = ColorPicker.this.onTouch(ColorPicker.this, e);
                e.recycle();
                return handled;
            }
        });
    }

    public void setOnColorPickListener(OnColorPickListener listener) {
        onColorPickListener = listener;
    }

    public void setOnColorPickerCrosslineListener(OnColorPickerCrosslineListener listener) {
        onColorPickerCrosslineListener = listener;
    }

    public void setColor(float[] hsv) {
        System.arraycopy(hsv, 0, this.hsv, 0, 3);
        colorChanged();
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        colorChanged();
    }

    /** Black for a light colour, white for a dark one (by perceived brightness). */
    public int getTextColorFromPaletteColor(int color) {
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    private void colorChanged() {
        int newColor = getTextColorFromPaletteColor(Color.HSVToColor(hsv));
        if (newColor != crosslineColor) {
            crosslineColor = newColor;
            if (onColorPickerCrosslineListener != null) {
                onColorPickerCrosslineListener.onCrosslineColorChangeEvent(newColor);
            }
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = w - getPaddingRight();
        float bottom = h - getPaddingBottom();
        bar.set(right - barWidth, top, right, bottom);
        field.set(left, top, right - barWidth - gap, bottom);
    }

    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // right of the field is the hue bar; a point beyond an edge picks the nearest one
            touchArea = x > field.right ? TOUCH_BAR : TOUCH_FIELD;
            ongoing_touch = true;
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindowToken(), 0);
                }
            }
            // fall through: the touched point is picked at once
        case MotionEvent.ACTION_MOVE:
            if (touchArea == TOUCH_NONE) {
                return false;
            }
            pick(x, y);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            touchArea = TOUCH_NONE;
            ongoing_touch = false;
            return true;
        }
        return false;
    }

    /** Turns a point into hue (on the bar) or saturation and value (in the field). */
    private void pick(float x, float y) {
        if (touchArea == TOUCH_BAR) {
            float rel = clamp((y - bar.top) / bar.height());
            hsv[0] = 360f - rel * 360f;
            if (hsv[0] >= 360f) {
                hsv[0] = 0f;
            }
        } else {
            hsv[1] = clamp((x - field.left) / field.width());
            hsv[2] = 1f - clamp((y - field.top) / field.height());
        }
        colorChanged();
        if (onColorPickListener != null) {
            onColorPickListener.onColorPickEvent(hsv.clone());
        }
    }

    private static float clamp(float f) {
        return f < 0f ? 0f : (f > 1f ? 1f : f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (field.width() <= 0 || field.height() <= 0) {
            return;
        }
        int hueColor = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
        paint.setShader(new LinearGradient(field.left, 0, field.right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP));
        canvas.drawRect(field, paint);
        paint.setShader(new LinearGradient(0, field.top, 0, field.bottom, 0x00000000, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(field, paint);
        paint.setShader(new LinearGradient(0, bar.top, 0, bar.bottom, HUE_COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRect(bar, paint);
        paint.setShader(null);

        float x = field.left + hsv[1] * field.width();
        float y = field.top + (1f - hsv[2]) * field.height();
        paintLine.setColor(crosslineColor);
        canvas.drawLine(field.left, y, field.right, y, paintLine);
        canvas.drawLine(x, field.top, x, field.bottom, paintLine);
        float barY = bar.top + (1f - hsv[0] / 360f) * bar.height();
        paintLine.setColor(Color.BLACK);
        canvas.drawLine(bar.left, barY, bar.right, barY, paintLine);
    }
}
