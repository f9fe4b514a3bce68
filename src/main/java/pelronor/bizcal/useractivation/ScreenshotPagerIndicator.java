/*
 * Draws a filled, anti-aliased circle that marks one pager page, using the enabled color when its
 * page is current and light gray otherwise. setEnabled and setColorEnabled update the paint and
 * redraw.
 */
package pelronor.bizcal.useractivation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import pelronor.bizcal.R;

public class ScreenshotPagerIndicator extends View {

    private Paint mPaint;
    private boolean mEnabled;
    private int mColorEnabled;
    private int mColorDisabled;

    public ScreenshotPagerIndicator(Context context, AttributeSet attr) {
        super(context, attr);

        init(context);
    }

    private void init(Context context) {
        mColorDisabled = Color.LTGRAY;
        mColorEnabled = context.getResources().getColor(R.color.bizcal2_brand);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        // mEnabled is still false here, so a new indicator starts gray.
        mPaint.setColor((mEnabled)?mColorEnabled:mColorDisabled);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is centered with a radius of half the width; for example, a 20 by 20 view
        // gives center 10,10 and radius 10, touching all edges.
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, mPaint);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        mPaint.setColor((enabled)?mColorEnabled:mColorDisabled);
        invalidate();
    }

    public void setColorEnabled(int color) {
        mColorEnabled = color;
        // A new enabled color shows at once only if the indicator is enabled. Otherwise the paint
        // stays gray and the new color is used on the next setEnabled(true).
        mPaint.setColor((!mEnabled)?mColorDisabled:color);
        invalidate();
    }
}
