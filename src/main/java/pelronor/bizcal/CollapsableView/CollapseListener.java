package pelronor.bizcal.CollapsableView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;

import pelronor.bizcal.R;

/**
 * CollapsedListener handles the collapse/expand action
 * it takes parameters to specify the size of expanding
 */
public class CollapseListener implements View.OnClickListener {

    ViewGroup view2Expand;
    TextView tv;
    int collapsedHeight;
    View colBtn;
    View expBtn;
    View fadingEdge;

    /**
     * cretaes a CollapseListener object
     * @param view2Expand - the view to expand
     * @param tv - textview containing the real content
     * @param collapsedHeight - collapsed height to apply
     * @param parent - view containing both the view to expand and the button to interact with
     * @param expandNow - set if to expand (true) or to collapse (false) at first
     */
    CollapseListener(ViewGroup view2Expand, TextView tv, int collapsedHeight, ViewGroup parent, boolean expandNow){
        this.view2Expand = view2Expand;
        this.tv = tv;
        this.collapsedHeight = collapsedHeight;

        // parent must contain collapseBtn and expandBtn, and view2Expand must contain
        // myFadingEdge. Otherwise these are null and the visibility calls throw.
        this.colBtn = parent.findViewById(R.id.collapseBtn);
        this.expBtn = parent.findViewById(R.id.expandBtn);
        this.fadingEdge = this.view2Expand.findViewById(R.id.myFadingEdge);
        // expandNow runs one toggle without animation, so a view taller than collapsedHeight ends
        // up at collapsedHeight.
        if (expandNow) {
            expandOrCollapse((View) view2Expand, tv, collapsedHeight, false);
        } else {
            colBtn.setVisibility(View.VISIBLE);
            expBtn.setVisibility(View.GONE);
            fadingEdge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        expandOrCollapse(view2Expand, tv, collapsedHeight, true);
    }

    /**
     * The expandOrCollapse() method expands the given view if it is collapsed, otherwise collapses it.
     * @param v: The view to be expanded or collapsed
     * @param tv: The view with content.
     * @param colHight: The height of the collapsed view.
     * @param animate: whether to animate the change
     */
    private void expandOrCollapse(View v, View tv, int colHight, boolean animate) {
        // views smaller than the collapsed height are left as they are
        if (v.getHeight() < colHight) {
            return;
        }
        // Setting up max height of expanded view.
        int newHeight = measureViewHeight(v, tv);
        // Mandatory to have the initial collapsed size
        newHeight = newHeight < colHight ? colHight : newHeight;
        int currentHeight = v.getHeight();
        // Target height
        newHeight = currentHeight > colHight ? colHight : newHeight;
        // Set the Visibility of collapse and expand button
        if (currentHeight < newHeight) {
            colBtn.setVisibility(View.VISIBLE);
            expBtn.setVisibility(View.GONE);
            fadingEdge.setVisibility(View.GONE);
        } else {
            colBtn.setVisibility(View.GONE);
            expBtn.setVisibility(View.VISIBLE);
            fadingEdge.setVisibility(View.VISIBLE);
        }
        if (animate) {
            // Setting up expand animation.
            ExpandAnimation expandAni = new ExpandAnimation(v, currentHeight, newHeight);
            // Start collapse-expand animation
            v.startAnimation(expandAni);
        } else {
            // Without animation the height is set directly and a layout pass is requested to apply
            // it.
            v.getLayoutParams().height = newHeight;
            v.requestLayout();// request to re-layout.
        }
    }

    private int measureViewHeight(View v, View tv) {
        try {
            // getDeclaredMethod only finds onMeasure if it is declared on tv's own runtime class.
            // For a subclass that doesn't declare it, this throws and -1 is returned.
            Method m = tv.getClass().getDeclaredMethod("onMeasure", new Class[]{int.class,
                    int.class});
            m.setAccessible(true);
            // Width is capped at the container width and height is unbounded, so the measured
            // height is the full wrapped text height.
            m.invoke(tv, View.MeasureSpec.makeMeasureSpec((
                    (View) v).getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(
                    0, View.MeasureSpec.UNSPECIFIED));
        } catch (Exception e) {
            return -1;
        }
        return tv.getMeasuredHeight();
    }
}
