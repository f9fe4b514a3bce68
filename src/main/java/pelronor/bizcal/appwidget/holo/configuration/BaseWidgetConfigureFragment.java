package pelronor.bizcal.appwidget.holo.configuration;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Arrays;

import pelronor.bizcal.R;
import pelronor.bizcal.appwidget.holo.WidgetPreferenceUtils;
import pelronor.bizcal.preference.ColorPickerPreference;
import pelronor.bizcal.preference.ProCheckBoxPreference;
import pelronor.bizcal.preference.SeekBarDialogPreference;
import pelronor.bizcal.preference.ThemeListPreference;
import pelronor.bizcal.themes.HoloThemeActivity;

/**
 * This base class is a fragment containing methods to ease creation of widget configuration fragments.
 */
public abstract class BaseWidgetConfigureFragment extends PreferenceFragment {

    /**
     * The hosting activity must be a HoloThemeActivity, or the cast in onCreate throws
     * ClassCastException.
     */
    protected HoloThemeActivity mActivity;

    /**
     * Widget id, or 0 when the arguments carry none.
     */
    protected int mAppWidgetId;

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (HoloThemeActivity)getActivity();
        // The fragment must be created with an arguments bundle; otherwise getArguments() returns
        // null and this throws.
        mAppWidgetId = getArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

    }

    /**
     * Finds the placeholder preference from XML under its old key and rekeys it to a key derived
     * from newPreferenceKey and mAppWidgetId. A missing placeholder throws at setKey. The
     * dependency key is set unchanged, so callers must pass an already rewritten key.
     */
    private Preference addPreference(final String oldPreferenceKey, final String newPreferenceKey, final String dependencyKey) {
        Preference pref = (Preference)findPreference(oldPreferenceKey);
        pref.setKey(WidgetPreferenceUtils.getWidgetPreferenceKey(newPreferenceKey, mAppWidgetId));
        if (dependencyKey!=null)
            pref.setDependency(dependencyKey);
        return pref;
    }

    /**
     * Helper method used to add a new Pro-Button to open another activity belonging to the widget configuration.
     * 
     * @param oldPreferenceKey to find the preference defined by platzhalter
     * @param newPreferenceKey to define the new key for the menu
     * @param classname the activity to be opened
     * @param setEnabled true to enable, false to disable
     */
    protected void addPreference_ProButton(final String oldPreferenceKey, final String newPreferenceKey, final Class<?> classname, boolean setEnabled) {

        Preference pref = addPreference(oldPreferenceKey, newPreferenceKey, null);

        pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The widget id is passed on so the opened activity acts on this widget. Returning
                // true marks the click as handled.
                Intent intent = new Intent(mActivity, classname);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                startActivity(intent);
                return true;
            }
        });

        // A disabled preference receives no clicks, so the listener above cannot run.
        pref.setEnabled(setEnabled);
    }

    /**
     * Helper method used to add a standard Check Box
     * 
     * @param oldPreferenceKey to find the preference defined by platzhalter
     * @param newPreferenceKey to define the new key for the menu
     * @param defaultValue to set the default boolean value for this check box
     * @param setEnabled true to enable, false to disable
     */
    protected CheckBoxPreference addPreference_CheckBox(final String oldPreferenceKey, final String newPreferenceKey, boolean defaultValue, boolean setEnabled) {

        // The placeholder in XML must be a CheckBoxPreference, or the cast throws.
        CheckBoxPreference cbox = (CheckBoxPreference)addPreference(oldPreferenceKey, newPreferenceKey, null);
        // The trailing colon is stripped before the box is shown.
        setClearTitle(cbox);

        // The stored value is read with the plain newPreferenceKey plus the widget id, not with
        // the preference's rewritten key.
        cbox.setChecked(WidgetPreferenceUtils.getBooleanPreferenceValue(mActivity, newPreferenceKey, mAppWidgetId, defaultValue));
        cbox.setEnabled(setEnabled);

        return cbox;
    }

    /**
     * Helper method used to add a Pro Check Box
     * @param oldPreferenceKey to find the preference defined by platzhalter
     * @param newPreferenceKey to define the new key for the menu
     * @param defaultValue to set the default boolean value for this check box
     * @param setEnabled true to enable, false to disable
     */
    protected ProCheckBoxPreference addPreference_ProCheckBox(final String oldPreferenceKey, final String newPreferenceKey, boolean defaultValue, boolean setEnabled) {

        ProCheckBoxPreference cbox = (ProCheckBoxPreference)addPreference(oldPreferenceKey, newPreferenceKey, null);
        setClearTitle(cbox);

        cbox.setChecked(WidgetPreferenceUtils.getBooleanPreferenceValue(mActivity, newPreferenceKey, mAppWidgetId, defaultValue));
        cbox.setEnabled(setEnabled);

        return cbox;
    }

    /**
     * Helper method to add a Color Picker Preference
     * 
     * @param oldPreferenceKey to find the preference defined by placzhalter
     * @param newPreferenceKey to define the new key for the menu
     * @param defaultValue to set the default color value, if no other color was defined
     * @param themePreference to reference the themepreference in case a list closed dialog changed color
     * @param setEnabled true to enable, false to disable
     */
    protected void addPreference_ColorPicker(final String oldPreferenceKey, final String newPreferenceKey, int defaultValue, final String themePreference, boolean setEnabled) {

        // The placeholder must be a ColorPickerPreference.
        ColorPickerPreference colorPref = (ColorPickerPreference)addPreference(oldPreferenceKey, newPreferenceKey, null);

        colorPref.setColorValue(WidgetPreferenceUtils.getColorPickerPreferenceValue(this.mActivity, newPreferenceKey, mAppWidgetId, defaultValue));

        if (themePreference!=null) {
            // Any manual color change clears the theme list's value and summary, since the colors
            // may no longer match a theme. Returning true still saves the color. The theme list
            // must exist under its rewritten key, or findPreference returns null.
            colorPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference,
                        Object newValue) {

                    ListPreference pref = (ListPreference)findPreference(WidgetPreferenceUtils.getWidgetPreferenceKey(themePreference, mAppWidgetId));
                    // An empty value is what addPreference_ThemeChooser shows as an empty summary.
                    pref.setValue("");
                    pref.setSummary("");
                    return true;
                }
            });
        }

        colorPref.setEnabled(setEnabled);
    }

    /**
     * Helper method to add a Seekbar (DialogPreference).
     * 
     * @param oldPreferenceKey to find the preference defined by placzhalter
     * @param newPreferenceKey to define the new key for the menu
     * @param dependencyKey may be null. Is used to define a dependency for the button enabled state
     * @param setEnabled true to enable, false to disable
     */
    protected void addPreference_SeekBar(final String oldPreferenceKey, final String newPreferenceKey, final String dependencyKey, boolean setEnabled) {

        // dependencyKey goes to setDependency as given, so it must already be the per-widget key.
        SeekBarDialogPreference seekPref = (SeekBarDialogPreference)addPreference(oldPreferenceKey, newPreferenceKey, dependencyKey);
        seekPref.setEnabled(setEnabled);
    }

    /**
     * Helper method to add a ListPreference.
     *
     * @param oldPreferenceKey placzhalter
     * @param newPreferenceKey to define the new key for the menu
     * @param entriesResourceID resource array id for the entries
     * @param valuesResourceID resource array id for the values
     * @param defaultPosition default value in array
     * @param resourceSetter options flag for hide all day, agenda start view or day start view, which adjusts the entries of the array
     */
    protected void addPreference_List(final String oldPreferenceKey, final String newPreferenceKey, int entriesResourceID, int valuesResourceID, String defaultPosition, RESOURCE_SETTER resourceSetter) {

        ListPreference listPref = (ListPreference)addPreference(oldPreferenceKey, newPreferenceKey, null);
        setClearTitle(listPref);

        final String[] listEntries = mActivity.getResources().getStringArray(entriesResourceID);
        final String[] listValues = mActivity.getResources().getStringArray(valuesResourceID);
        // Copied into an ArrayList because Arrays.asList is fixed-size and the insertions below
        // would throw.
        final ArrayList<String> arraylistEntries = new ArrayList<String>(Arrays.asList(listEntries));

        if (resourceSetter != null) {
            switch (resourceSetter) {
                case HIDE_ALL_DAY:
                    // Entries 2 to 8 are format strings taking the "after" text and a time. The
                    // times start at 08:00 and rise by two hours: i=2 gives 08:00, i=3 gives
                    // 10:00, and i=8 gives 20:00. The entries array therefore needs at least nine
                    // items.
                    String after = mActivity.getResources().getString(R.string.hide_after);
                    // A new Time has minute 0, so only the hour is set.
                    Time time = new Time();
                    time.hour = 8;
                    for (int i = 2; i < 9; i++) {
                        String timeStr;
                        if (DateFormat.is24HourFormat(mActivity))
                            timeStr = time.format("%H:%M"); //$NON-NLS-1$
                        else
                            timeStr = time.format("%I:%M%P"); //$NON-NLS-1$
                        arraylistEntries.set(i, String.format(arraylistEntries.get(i), after, timeStr));
                        time.hour+=2;
                    }
                    break;
                case START_VIEW:
                    // Inserting at index 4 shifts later entries down by one. The values array must
                    // already hold a value for that slot.
                    arraylistEntries.add(4, (String)mActivity.getResources().getString(R.string.default_view));
                    break;
                case START_AGENDA_VIEW:
                    arraylistEntries.add(4, (String)mActivity.getResources().getString(R.string.default_view));
            }
            // Entries are only replaced when a setter ran. Otherwise the preference keeps the
            // entries from XML.
            listPref.setEntries(arraylistEntries.toArray(new String[arraylistEntries.size()]));
        }

        String listValue = WidgetPreferenceUtils.getListPreferenceValue(mActivity, newPreferenceKey, mAppWidgetId, defaultPosition);
        listPref.setValue(listValue);

        if (arraylistEntries!=null) {
            // A value that is not in the values array maps to position 0, so the summary shows the
            // first entry. If the values array is longer than the entries, an index past the end
            // throws.
            listPref.setSummary(arraylistEntries.get(getStringArrayPos(listValues, listValue)));
        }

        listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {
                // A null value leaves the summary unchanged, and the change is still accepted.
                if (newValue != null) {

                    if (arraylistEntries!=null) {
                        String newValueString = newValue.toString();
                        preference.setSummary(arraylistEntries.get(getStringArrayPos(listValues, newValueString)));
                    }

                }
                return true;
            }
        });
    }

    /**
     * Helper method to add a ThemeChooser for handling the themes of the widgets.
     * When the themechooser is triggered it commands to change the given preferences as a theme.
     *
     * @param oldPreferenceKey placzhalter
     * @param newPreferenceKey to define the new key for the menu
     * @param entriesResourceID resource array id for the entries
     * @param valuesResourceID resource array id for the values
     * @param defaultPosition default value in array
     * @param preferencesToChange the array of preferences to change on selection
     * @param widgetThemes the int[] containing the color themes
     */
    protected void addPreference_ThemeChooser(final String oldPreferenceKey, final String newPreferenceKey, int entriesResourceID, int valuesResourceID, String defaultPosition, final String[] preferencesToChange, final int[][] widgetThemes) {

        // The placeholder must be a ThemeListPreference.
        ThemeListPreference listPref = (ThemeListPreference)addPreference(oldPreferenceKey, newPreferenceKey, null);
        setClearTitle(listPref);

        final String[] listEntries = mActivity.getResources().getStringArray(entriesResourceID);
        final String[] listValues = mActivity.getResources().getStringArray(valuesResourceID);
        final ArrayList<String> arraylistEntries = new ArrayList<String>(Arrays.asList(listEntries));

        String listValue = WidgetPreferenceUtils.getListPreferenceValue(mActivity, newPreferenceKey, mAppWidgetId, defaultPosition);
        listPref.setValue(listValue);

        // An empty stored value means no theme is selected, as set by the color picker listener.
        // It shows an empty summary instead of the first entry.
        if (!"".equals(listValue)) {
            if (arraylistEntries!=null) {
                listPref.setSummary(arraylistEntries.get(getStringArrayPos(listValues, listValue)));
            }
        } else {
            listPref.setSummary("");
        }

        listPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference,
                    Object newValue) {

                if (newValue != null) {

                    if (arraylistEntries!=null) {
                        String newValueString = newValue.toString();
                        int pos = getStringArrayPos(listValues, newValueString);
                        preference.setSummary(arraylistEntries.get(pos));

                        // A theme is applied only when there are keys, one theme exists per list
                        // entry, and the chosen theme has one color per key. For the agenda widget
                        // that is 6 entries and 6 themes of 6 colors. Otherwise only the summary
                        // changes.
                        if (preferencesToChange != null && preferencesToChange.length>0 && widgetThemes != null && widgetThemes.length == listEntries.length && widgetThemes[pos].length == preferencesToChange.length) {
                            // change the respective preferences
                            for (int p = 0; p < preferencesToChange.length; p++) {
                                // Every key listed must name a color picker that was already added
                                // under its rewritten key.
                                ColorPickerPreference pref = (ColorPickerPreference)findPreference(WidgetPreferenceUtils.getWidgetPreferenceKey(preferencesToChange[p],mAppWidgetId));
                                // Applying a theme must not reach the listener set in
                                // addPreference_ColorPicker, which would blank this chooser's
                                // value again.
                                pref.setColorValueWithoutListener(widgetThemes[pos][p]);
                            }
                            return true;
                        }
                    }

                }
                /*
                 * return true even if the request was malformed, so that the list preference saves the original selected choice
                 */
                return true;
            }
        });
    }

    /**
     * Returns the first index whose element equals value. It returns 0 when the array is null or
     * nothing matches, including a null value. A null element in the array throws.
     */
    private int getStringArrayPos(String[] array, String value) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i].equals(value)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Removes a single trailing colon from the title, and from the dialog title for dialog
     * preferences. The title must not be null.
     */
    private void setClearTitle(Preference preference) {
        String title = preference.getTitle().toString();
        if (title.endsWith(":")) { //$NON-NLS-1$
            title = title.substring(0, title.length()-1);
            preference.setTitle(title);
            if (preference instanceof DialogPreference)
                ((DialogPreference)preference).setDialogTitle(title);
        }
    }

    /**
     * Resource setter enum used as flag in {@link BaseWidgetConfigureFragment#addPreference_List(String, String, int, int, String, RESOURCE_SETTER)} to adjust the entries of the list.
     */
    protected static enum RESOURCE_SETTER {
        /**
         * Used to fill the hide time and the formatted time into the entries 2 to 8
         */
        HIDE_ALL_DAY,
        /**
         * Used to insert an entry at position 4: "Default View"
         */
        START_VIEW,
        /**
         * Used to insert an entry at position 4: "Default View"
         */
        START_AGENDA_VIEW
    };
}
