/*
 * A CheckBoxPreference that applies the same summary handling as ProButtonPreference. When the
 * isProVersion boolean resource is false, the summary shows the only_full_version text in red;
 * when it is true, the summary is hidden.
 */
package pelronor.bizcal.preference;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import pelronor.bizcal.R;

/**
 * Check box preference that shows a notice when the full version is required
 */
public class ProCheckBoxPreference extends CheckBoxPreference {

    private boolean mProVersion;
    private String mOnlyProVersoin;

    public ProCheckBoxPreference(Context context) {
        super(context);
        init(context);
    }

    public ProCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        mProVersion = resources.getBoolean(R.bool.isProVersion);
        mOnlyProVersoin = resources.getString(R.string.only_full_version);
    }

    /**
     * Overrides the base onBindView even without the annotation; the checkbox itself is bound by
     * super, and only the summary view is changed afterwards.
     */
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summary = ((TextView) view
                .findViewById(android.R.id.summary));
        if(summary != null) {
            if(!mProVersion) {
                summary.setVisibility(View.VISIBLE);
                summary.setTextColor(Color.RED);
                summary.setText(mOnlyProVersoin);
            } else {
                summary.setVisibility(View.GONE);     
            }
        }
    }

}
