package pelronor.bizcal.CollapsableView;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the height of a view from one value to another, as CollapseListener sets it at once
 * when it does not animate.
 */
public class ExpandAnimation extends Animation {

    private static final int DURATION = 300;

    private final View view;
    private final int fromHeight;
    private final int toHeight;

    public ExpandAnimation(View v, int fromHeight, int toHeight) {
        this.view = v;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
        setDuration(DURATION);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.getLayoutParams().height = fromHeight + (int) ((toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
