/*
 * A ListPreference whose dialog rows each show a color swatch, the entry text and a radio button.
 * When the isProVersion resource is false, rows from position 2 onward are dimmed, carry a red
 * only_full_version notice and cannot be clicked. onPrepareDialogBuilder works out which row holds
 * the current value, then uses reflection to replace DialogPreference's private mBuilder field
 * with a PrivateBuilder that wraps the prepared builder. PrivateBuilder.create builds the dialog
 * with the wrapped builder and, once the dialog is shown, replaces its list adapter with one that
 * draws the custom rows. Swatch colors are taken from HOLO_WIDGET_AGENDA_COLOR_THEMES by row
 * position.
 */
package pelronor.bizcal.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;

import pelronor.bizcal.R;
import pelronor.bizcal.appwidget.holo.agenda.WidgetPreferenceColorThemesAgenda;
import pelronor.bizcal.colorpicker.AlphaPatternDrawable;

/**
 * Extends ListPreference so that a disabled item appear.
 */
public class ThemeListPreference extends ListPreference {
    private boolean mProVersion;
    private String mOnlyProVersoin;
    /**
     * Index of the row shown as checked; -1 means no row is checked.
     */
    private int mActivePosition = -1;
    private Context mContext;
    private float mDensity;

    public ThemeListPreference(Context context) {
        super(context);
        init(context);
    }

    public ThemeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        Resources resources = context.getResources();
        mDensity = resources.getDisplayMetrics().density;
        mProVersion = resources.getBoolean(R.bool.isProVersion);
        mOnlyProVersoin = resources.getString(R.string.only_full_version);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // super fills the builder with the entries first, and that filled builder is what
        // PrivateBuilder later wraps.
        super.onPrepareDialogBuilder(builder);
        mActivePosition = -1;
        String value = getValue();
        // The value "0" maps straight to row 0; any other value is looked up among the entry
        // values, and when nothing matches mActivePosition stays -1.
        if(!value.equals("0")) {
            CharSequence[] valueStrs = getEntryValues();
            if(valueStrs != null) {
                for(int i=0; i < valueStrs.length; i++) {
                    if(valueStrs[i].toString().equals(value)) {
                        mActivePosition = i;
                        break;
                    }
                }
            }
        } else {
            mActivePosition = 0;
        }
        // Swaps the builder through reflection. If the field cannot be found or set, the
        // exceptions are ignored and the stock dialog is shown without the custom rows.
        try {
            Field f = DialogPreference.class.getDeclaredField("mBuilder");
            f.setAccessible(true);
            f.set(this, new PrivateBuilder(mContext, (AlertDialog.Builder)f.get(this)));
        }
        catch (NoSuchFieldException ex) {}
        catch(IllegalAccessException ex) {}
    }

    /**
     * Only create is redirected to the wrapped builder, which holds everything super configured;
     * this object's own Builder state plays no part in that dialog.
     */
    private class PrivateBuilder extends AlertDialog.Builder {
        private AlertDialog.Builder mBuilder;
        private PrivateBuilder(Context context, AlertDialog.Builder builder) {
            super(context);
            mBuilder  = builder;
        }

        @Override
        public AlertDialog create() {
            AlertDialog alertDialog = mBuilder.create();
            // The adapter is replaced in onShow because the dialog's ListView and its original
            // adapter are reachable only once the dialog exists.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AlertDialog alertDialog = (AlertDialog)dialog;
                    final ListView listView = alertDialog.getListView();
                    ListAdapter originalAdapter = listView.getAdapter();
                    // The wrapper passes every call through to the original adapter except getView
                    // and isEnabled, so counts, ids and observers behave as before.
                    listView.setAdapter(new ListAdapter()
                                {
                                    @Override
                                    public int getCount() { return originalAdapter.getCount();}
                                    @Override
                                    public Object getItem(int id) { return originalAdapter.getItem(id); }
                                    @Override
                                    public long getItemId(int id) { return originalAdapter.getItemId(id); }
                                    @Override
                                    public int getItemViewType(int id) { return originalAdapter.getItemViewType(id); }
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        // The item comes from the original adapter through the
                                        // list view, and it sets the text only when it is a
                                        // String. A new row is inflated on every call, so
                                        // convertView is never reused.
                                        Object mObject = listView.getItemAtPosition(position);
                                        View v = ((LayoutInflater) mContext
                                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                            .inflate(R.layout.simple_list_item_2_colorimage, parent, false);
                                        ImageView colorImage = (ImageView) v.findViewById(R.id.holo_list_item_colorimage);
                                        TextView itemText = (TextView) v.findViewById(R.id.holo_list_item_txt_1);
                                        TextView summaryText = (TextView) v.findViewById(R.id.holo_list_item_txt_2);
                                        RadioButton listRadiobutton = (RadioButton) v.findViewById(R.id.holo_list_item_radio);

                                        if (mObject != null && mObject instanceof String) {
                                            itemText.setText((String) mObject);
                                        }

                                        // Reflects the position computed before the dialog opened;
                                        // nothing here moves the check when another row is tapped.
                                        if(position == mActivePosition) {
                                            listRadiobutton.setChecked(true);
                                        } else {
                                            listRadiobutton.setChecked(false);
                                        }

                                        // Row position indexes the theme table directly, and
                                        // column 0 holds the swatch color, so the table needs at
                                        // least as many rows as the list.
                                        int color = WidgetPreferenceColorThemesAgenda.HOLO_WIDGET_AGENDA_COLOR_THEMES[position][0];
                                        // converting 32dp to pixel
                                        int image_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, mContext.getResources().getDisplayMetrics());
                                        colorImage.setBackground(new AlphaPatternDrawable(mContext, (int) (5 * mDensity)));
                                        colorImage.setImageBitmap(AlphaPatternDrawable.getPreviewBitmap(image_size, color));
                    						
                                    	// When mProVersion is true, none of these changes apply
                                    	// and every row keeps its layout defaults.
                                    	if(!mProVersion) {
                                    		// Rows 0 and 1 are always available; from row 2 on,
                                    		// the text and radio button drop to 30% opacity and
                                    		// the notice is shown.
                                    		if(position >= 2) {
	            								itemText.setAlpha(.3f);
		                   						listRadiobutton.setAlpha(.3f);
                                                summaryText.setVisibility(View.VISIBLE);
                                                summaryText.setTextColor(Color.RED);
                                                summaryText.setText(mOnlyProVersoin);
                                    		} else {
	            								// Sets full opacity and hides the summary explicitly
	            								// for the two available rows.
	            								itemText.setAlpha(1.0f);
		                   						listRadiobutton.setAlpha(1.0f);
                                                summaryText.setVisibility(View.GONE);     
                                    		}
                                    	}
                                    	return v;
                                    }
                                    @Override
                                    public int getViewTypeCount() { return originalAdapter.getViewTypeCount(); }
                                    @Override
                                    public boolean hasStableIds() { return originalAdapter.hasStableIds(); }
                                    @Override
                                    public boolean isEmpty() { return originalAdapter.isEmpty(); }
                                    @Override
                                    public void registerDataSetObserver(DataSetObserver observer) { originalAdapter.registerDataSetObserver(observer); }
                                    @Override
                                    public void unregisterDataSetObserver(DataSetObserver observer) { originalAdapter.unregisterDataSetObserver(observer); }
                                    @Override
                                    public boolean areAllItemsEnabled() { return originalAdapter.areAllItemsEnabled(); }
                                    @Override
                                    public boolean isEnabled(int position) {
                                    	// Rows that return false here ignore taps, so without the
                                    	// full version a row at position 2 or later can never be
                                    	// selected.
                                    	if (mProVersion || position < 2) { // position here is the position in the list of the item clicked.
	                                        return originalAdapter.isEnabled(position);
                                    	} else {
                                    		return false;
                                    	}
                                    }
                                });
                }
            });
            // Returns the dialog built by the wrapped builder, with the adapter swap attached to
            // run when it is shown.
            return alertDialog;
        }
    }
}
