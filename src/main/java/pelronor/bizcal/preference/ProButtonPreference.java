/*
 * A plain Preference whose summary line is replaced by a red notice, the only_full_version string,
 * when the isProVersion boolean resource is false, and hidden entirely when it is true. Both
 * values are read once from resources when the preference is constructed and applied on every
 * bind.
 */
package pelronor.bizcal.preference;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import pelronor.bizcal.R;

public class ProButtonPreference extends Preference {

    private boolean mProVersion;
    private String mOnlyProVersoin;

    public ProButtonPreference(Context context) {
        super(context);
        init(context);
    }

    public ProButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources resources = context.getResources();
        mProVersion = resources.getBoolean(R.bool.isProVersion);
        mOnlyProVersoin = resources.getString(R.string.only_full_version);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The lookup can return null in a layout without a summary view, and then the row is left
        // as it is. Whatever the result, any summary set in XML is never shown, because it is
        // either overwritten or hidden.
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
