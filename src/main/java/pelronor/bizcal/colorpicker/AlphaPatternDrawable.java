/*
 * Paints a checkerboard over the drawable's bounds and builds bordered swatch bitmaps. draw walks
 * the bounds row by row, switching shade after each square and switching the row's starting shade
 * after each row, so neighbouring squares differ both across and down.
 */
package pelronor.bizcal.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Grey and white checkerboard drawn behind a colour swatch, so that a translucent colour shows as
 * such.
 */
public class AlphaPatternDrawable extends Drawable {

    private static final int COLOR_LIGHT = 0xffffffff;
    private static final int COLOR_DARK = 0xffcbcbcb;
    private static final int BORDER_COLOR = 0xff808080;

    private final int rectangleSize;
    private final Paint paint = new Paint();

    public AlphaPatternDrawable(Context context, int rectangleSizePx) {
        // The size is the step of both loops in draw, so it must be positive; 0 or -3 becomes 1.
        rectangleSize = Math.max(1, rectangleSizePx);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.save();
        // When the size does not divide the bounds, the last row and column run past them; the
        // clip cuts them at the edge. With width 25 and size 10, squares reach 30 but only 25 is
        // drawn.
        canvas.clipRect(b);
        boolean rowStartsDark = false;
        for (int top = b.top; top < b.bottom; top += rectangleSize) {
            boolean dark = rowStartsDark;
            for (int left = b.left; left < b.right; left += rectangleSize) {
                paint.setColor(dark ? COLOR_DARK : COLOR_LIGHT);
                canvas.drawRect(left, top, left + rectangleSize, top + rectangleSize, paint);
                dark = !dark;
            }
            // Without this, every row would start light and the squares would form stripes instead
            // of a checkerboard.
            rowStartsDark = !rowStartsDark;
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /**
     * A square of sizePx filled with the ARGB colour inside a one pixel grey border; shown over
     * the checkerboard, its transparent part lets the pattern through.
     */
    public static Bitmap getPreviewBitmap(int sizePx, int argbColor) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint p = new Paint();
        p.setColor(BORDER_COLOR);
        p.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, sizePx - 1, sizePx - 1, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(argbColor);
        // The fill starts and ends one pixel inside the border; with sizePx 20 it covers pixels 1
        // to 18, leaving the outline at 0 and 19.
        canvas.drawRect(1, 1, sizePx - 1, sizePx - 1, p);
        return bitmap;
    }
}
