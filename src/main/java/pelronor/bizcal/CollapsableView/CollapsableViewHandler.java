package pelronor.bizcal.CollapsableView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import pelronor.bizcal.R;

public abstract class CollapsableViewHandler {
    /**
     * used to apply the listener to the view
     *
     * @param view2Expand - the view to expand
     * @param tv - textview containing the real content
     * @param collapsedHeight - collapsed height to apply
     * @param parent - view containing both the view to expand and the button to interact with
     * @param expandNow - set if to expand (true) or to collapse (false) at first
     */
    public static void applyCollapseListener(ViewGroup view2Expand, TextView tv, int collapsedHeight, ViewGroup parent, boolean expandNow) {
        // add Collapse listener to body
        CollapseListener collapseListener = new CollapseListener(view2Expand, tv, collapsedHeight, parent, expandNow);
        // Both the parent and the body share one listener, so tapping either toggles the same
        // state.
        parent.setOnClickListener(collapseListener);
        view2Expand.setOnClickListener(collapseListener);
    }

    /**
     * this method does the calculation if it makes sense to add an collapse / expand listener to have the check executed once only
     * (savings some resources every time the entry is displayed otherwise))
     * @return collapsed size in pixel or -1 if this does not need to be expandable
     */
    public static int isCollapseSensefull(TextView tv, ScrollView bodyScrollView, View bodyLayout) {
        // a consistent height of 7 lines is used as the minimum collapsed height
        int lineExtent = (int) tv.getPaint().getFontSpacing();
        // Seven lines plus 5 px. For example, a 20 px font spacing gives 145 px.
        int collapsedHeight = lineExtent * 7 + 5;
        // if (subject/location/etc. are more than 7 lines, make body collapsable
        if (tv.getHeight() > collapsedHeight) {
            int eventBodySum = 0;
            // Sums the heights of visible siblings other than the description, going one level
            // into appointment_view_body.
            for (int i = 0; i < ((ViewGroup) bodyLayout).getChildCount(); i++) {
                View v = (((ViewGroup) bodyLayout)).getChildAt(i);
                if (v.getId() == R.id.appointment_view_body) {
                    for (int j = 0; j < ((ViewGroup)v).getChildCount(); j++) {
                        View vv = (((ViewGroup) v)).getChildAt(j);
                        if(vv.getId() != R.id.entryDescriptionLayout) {
                            if(vv.getVisibility() == View.VISIBLE)
                                eventBodySum = eventBodySum + vv.getHeight();
                        }
                    }
                    continue;
                }
                if(v.getId() != R.id.entryDescriptionLayout) {
                    if(v.getVisibility() == View.VISIBLE)
                        eventBodySum = eventBodySum + v.getHeight();
                }
            }
            int tempNewHeight = bodyScrollView.getHeight()
                    - eventBodySum
                    - 30; //scrollview padding
            // The collapsed height uses the space left in the scroll view, but is never less than
            // seven lines.
            int newCollapsedHeight = tempNewHeight < collapsedHeight ? collapsedHeight : tempNewHeight;
            if (bodyLayout != null) {
                // For example, a 300 px text with a 145 px collapsed height and 20 px lines cuts
                // 155 px, which is more than 60, so 145 is returned.
                if (tv.getHeight() - newCollapsedHeight > lineExtent*3) { // extremely hardcoded, but: If no more than 3 lines get visually cut off, do not implement the listener
                    // add Collapse listener to body
                    return newCollapsedHeight;
                }
            }
        }
        return -1;
    }
}
