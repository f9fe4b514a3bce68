package pelronor.bizcal.appwidget.holo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Consumes all touch events so that its children never receive them.
 *
 */
public class UntouchableLinearLayout extends LinearLayout {

    public UntouchableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
      // Returning true reports every event as handled without dispatching it, so children and
      // their click handlers never see touches.
      return true;
    }
}
