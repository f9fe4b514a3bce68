/*
 * A DialogPreference whose dialog shows one labelled SeekBar for each item in the entries
 * attribute, with values stored for one app widget in shared preferences. The widget id is parsed
 * from the suffix of the preference key, and each value is stored under
 * WidgetPreferenceUtils.getWidgetPreferenceKey(entryId, widgetId). setEntryIDs must supply one id
 * per entry before the dialog opens, or no rows are built and nothing is saved. Progress snaps to
 * multiples of ten and is shown as 50 plus progress percent; values are written only when the
 * dialog closes with a positive result.
 */
package pelronor.bizcal.preference;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import pelronor.bizcal.R;
import pelronor.bizcal.appwidget.holo.WidgetPreferenceUtils;

/**
 * Dialog preference with one SeekBar per entry
 */
public class SeekBarDialogPreference extends DialogPreference {

    private boolean mProVersion;
    private String mOnlyProVersoin;
    private CharSequence[] mEntries;
    private String[] mEntryIDs;
    private SeekBar[] mSeekBars;
    private LayoutInflater mInflater;

    /**
     * Stays INVALID_APPWIDGET_ID until onBindDialogView finds a numeric suffix on the key; saving
     * is skipped while it is invalid.
     */
    protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SeekBarDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The layout must contain dialog_seekbar_layout, the container the rows are added to.
        setDialogLayoutResource(R.layout.seekbar_dialog);
        Resources resources = context.getResources();
        mProVersion = resources.getBoolean(R.bool.isProVersion);
        mOnlyProVersoin = resources.getString(R.string.only_full_version);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarDialogPreference, 0, 0);
        mEntries = a.getTextArray(R.styleable.SeekBarDialogPreference_entries);
        a.recycle();
        // One slot per entry, filled in onBindDialogView and read back in onDialogClosed.
        mSeekBars = new SeekBar[mEntries.length];
    }

    @Override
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

    @Override
    protected void onBindDialogView(View view) {
        // Rows are built only when the entries and ids are both present, not empty and of equal
        // length; onDialogClosed checks the same condition.
        if(mEntries != null && mEntries.length > 0 && mEntryIDs != null
                && mEntries.length == mEntryIDs.length) {
            // For example, the key "holo_widget_fontsizes_seekbar_pref12" leaves "12", giving
            // widget id 12; a key equal to the prefix leaves an empty string, and the id is not
            // changed.
            String appWidgetId = getKey().replace("holo_widget_fontsizes_seekbar_pref", "");
            if(appWidgetId != null && appWidgetId.length() > 0) {
                mAppWidgetId = Integer.parseInt(appWidgetId);
            }
            SharedPreferences mSharedpref = getSharedPreferences();
            LinearLayout dialogSeekbarLayout = (LinearLayout) view
                    .findViewById(R.id.dialog_seekbar_layout);
            for(int i=0; i < mEntries.length; i++) {
                // Inflated without a parent, so the row gets default layout params when it is
                // added.
                LinearLayout dialogSeekbarItem = (LinearLayout) mInflater.
                        inflate(R.layout.seekbar_dialog_item, null);
                mSeekBars[i] = (SeekBar) dialogSeekbarItem.
                        findViewById(R.id.dialog_seekbar_item_layout_seekbar);
                ((TextView) dialogSeekbarItem.findViewById(R.id.dialog_seekbar_item_layout_txt))
                        .setText(mEntries[i]);
                TextView dialog_seekbar_item_layout_txt_value = (TextView) dialogSeekbarItem
                        .findViewById(R.id.dialog_seekbar_item_layout_txt_value);
                mSeekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // When the progress changes
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Rounds down to a multiple of ten, so 37 becomes 30 and is shown as 80%.
                        // The setProgress call re-enters this listener with 30, which rounds to
                        // itself, so the loop stops.
                        progress = (progress / 10) * 10;
                        seekBar.setProgress(progress);
                        dialog_seekbar_item_layout_txt_value.setText(Integer.toString(50 + progress) + "%");
                    }

                    // When the tracking starts...
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // And ends...
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
    			// Stored values are loaded only when the widget id is known; a missing value
    			// defaults to 50, which is shown as 100%.
    			if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
    		        String appWidgetPreference = WidgetPreferenceUtils.getWidgetPreferenceKey(mEntryIDs[i], mAppWidgetId);
    		        mSeekBars[i].setProgress(mSharedpref.getInt(appWidgetPreference, 50));
    			}
                dialogSeekbarLayout.addView(dialogSeekbarItem);
            }
        }
        // Called after the rows are added.
        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // When the user selects "OK", persist the font sizes
        if (positiveResult && mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID
                && mEntries != null && mEntries.length > 0 && mEntryIDs != null
                && mEntries.length == mEntryIDs.length) {
            // The widget id must be valid as well, because it forms part of every key written
            // below.
            SharedPreferences.Editor editor = getEditor();

            for(int i=0; i < mEntries.length; i++) {
                String appWidgetPreference = WidgetPreferenceUtils.getWidgetPreferenceKey(mEntryIDs[i], mAppWidgetId);
                // Stores the raw progress; the 50 percent offset exists only in the displayed
                // text.
                editor.putInt(appWidgetPreference, mSeekBars[i].getProgress());
            }

            // commit writes synchronously before the dialog finishes closing.
            editor.commit();
        }

        super.onDialogClosed(positiveResult);
    }

    /**
     * Ids must match the entries one for one, in the same order, since index i of each array forms
     * one key.
     */
    public void setEntryIDs(String[] entryIDs) {
        mEntryIDs = entryIDs;
    }

}
