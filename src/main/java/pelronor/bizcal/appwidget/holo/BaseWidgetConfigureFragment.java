/*
 * Builds a settings screen for one home-screen widget. Subclass code calls the add* helpers, and
 * each helper finds a preference already in the hierarchy by its base key, renames it to a key for
 * this widget id, loads its stored value and attaches change listeners. Stored changes reach
 * onSharedPreferenceChanged while the fragment is resumed, and each one redraws the live preview
 * made by initAppWidgetPreview. Picking a theme copies one row of mHoloWidgetThemes onto the keys
 * in mHoloWidgetThemeListColorPreferences, and setting one colour that differs from the picked
 * theme blanks the theme list. mDoNotRefreshWidgetPreviewUntillThisKey is the shared state that
 * holds back redraws during such bulk writes.
 */
package pelronor.bizcal.appwidget.holo;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import pelronor.bizcal.R;
import pelronor.bizcal.preference.ColorPickerPreference;
import pelronor.bizcal.preference.ProCheckBoxPreference;
import pelronor.bizcal.preference.SeekBarDialogPreference;
import pelronor.bizcal.preference.ThemeListPreference;

public abstract class BaseWidgetConfigureFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected Activity mActivity;
	protected int mAppWidgetId;
	protected ThemeListPreference mThemeListPreference;
    /**
     * One row per theme, in the order of the theme list's values; column i holds the value for
     * mHoloWidgetThemeListColorPreferences[i]. addPreference_ThemeChooser sets both arrays.
     */
    protected int[][] mHoloWidgetThemes;
	protected String[] mHoloWidgetThemeListColorPreferences;
	private ListPreference mCBoxThemeListPreference;
	private Preference[] mCBoxDependentPreferences;
	protected boolean mProVersion;
	private String[] mThemeListValues;
	private WidgetPreviewUpdater mWidgetPreviewUpdater;
	/**
	 * While non-null, stored changes to other keys do not redraw the preview; the first change to
	 * this exact key clears it and redraws once.
	 */
	private String mDoNotRefreshWidgetPreviewUntillThisKey = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = getActivity();

		// Find the widget id from the arguments and save it. 
		Bundle extras = getArguments();
		// Every add* helper builds per-widget keys from this id, so it must be set before any of
		// them runs.
		mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		mProVersion = getResources().getBoolean(R.bool.isProVersion);
		// Maps a stored theme value to its row in mHoloWidgetThemes inside the colour picker
		// listener.
		mThemeListValues = getResources().getStringArray(R.array.holo_widget_array_color_themes);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initAppWidgetPreview looks up widget_agenda_design_view in this layout.
		return inflater.inflate(R.layout.widget_holo_previewsettings_fragment, container, false);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 324234111 is the request code that addButtonPreference uses. On RESULT_OK the theme
		// choice is blanked and the preview redrawn.
		if ((requestCode == 324234111) && (resultCode == Activity.RESULT_OK)) {
			// If the return-code is OK then reset the ThemeListPreference
			if (mThemeListPreference != null) {
				mThemeListPreference.setValue("");
				mThemeListPreference.setSummary("");
			}
			refreshAppWidgetPreview();
		}
	}
	@Override
	public void onResume() {
	    super.onResume();
	    // Listening only while resumed; onPause removes the listener, so a paused fragment gets no
	    // refresh callbacks.
	    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Example: the theme chooser sets the pending key K, then writes colour keys A and B. The
		// changes to A and B are ignored, and when K arrives the pending key is cleared and a
		// single redraw runs.
		if (mDoNotRefreshWidgetPreviewUntillThisKey != null) {
			if (key.equals(mDoNotRefreshWidgetPreviewUntillThisKey)) {
				mDoNotRefreshWidgetPreviewUntillThisKey = null; // reset the value
				refreshAppWidgetPreview();
			}
		}
		else {
			refreshAppWidgetPreview();
		}
	}
	
	/**
	 * Refresh the App-Widget Dummy to-see the changes in the preferences again.
	 */
	protected void refreshAppWidgetPreview() {
		// Until initAppWidgetPreview has run, a refresh does nothing.
		if (mWidgetPreviewUpdater != null) {
			mWidgetPreviewUpdater.updatePreview();
		}
	}
	
	protected void initAppWidgetPreview(View view, WidgetPreviewUpdater.WidgetType widgetType, int widgetLayout) {
		UntouchableLinearLayout previewRoot = (UntouchableLinearLayout) view.findViewById(R.id.widget_agenda_design_view);
		previewRoot.setVisibility(View.VISIBLE);
		mWidgetPreviewUpdater = new WidgetPreviewUpdater(mActivity, widgetType, previewRoot, mAppWidgetId, widgetLayout);
	}

	
	/**
	 * findPreference takes the base key, and after setKey the preference answers only to the
	 * per-widget key. Each base key can therefore go through here once, and later lookups use
	 * getWidgetPreferenceKey. prefDependency is passed on unchanged.
	 */
	private Preference addPreference(String prefKey, String prefDependency) {
		Preference pref = findPreference(prefKey);
		pref.setKey(WidgetPreferenceUtils.getWidgetPreferenceKey(prefKey, mAppWidgetId));
		if (prefDependency != null) {
			pref.setDependency(prefDependency);
		}
		return pref;
	}
	
	/**
	 * This will add a preference category at the-given place.
	 * @param prefKey
	 */
	protected PreferenceCategory addPreferenceCategory(String prefKey) {
		Preference pref = addPreference(prefKey, null);
		// Gives null when the key names a preference that is not a category.
		if (pref instanceof PreferenceCategory) {
			return (PreferenceCategory) pref;
		}
		return null;
	}

	/**
	 * This will add a simple button in the settings view.<br />
	 * When the button will be clicked a new activity of the given class appears.
	 * 
	 * @param prefKey
	 * @param classname
	 * @param isEnabled
	 */
	protected void addButtonPreference(String prefKey, final Class classname, boolean isEnabled) {
		Preference pref = addPreference(prefKey, null);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override public boolean onPreferenceClick(Preference preference) {
				// The widget id goes along so the started screen edits the same widget's keys. Its
				// result comes back to onActivityResult under this request code.
				Intent intent = new Intent(mActivity, classname);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				startActivityForResult(intent, 324234111);
				return true;
			}
		});
		pref.setEnabled(isEnabled);
	}

	/**
	 * This will add a master CheckBoxPreference which enables or disables the dependent preferences.
	 * A change of the master resets the ListPreference for the themes.
	 * 
	 * @param prefKeyMaster
	 * @param defaultValue
	 * @param prefKeySingleColoredBackground
	 * @param reverseDependency
	 * @param setActivityResult
	 * @param ThemeListPrefKey
	 */
	protected CheckBoxPreference addPreference_CheckBox(String prefKeyMaster, boolean defaultValue, final String[] prefKeySingleColoredBackground, final boolean reverseDependency, final boolean setActivityResult, final String ThemeListPrefKey) {
		// Dependent keys are looked up in their per-widget form, so those preferences must already
		// have been added through a helper.
		CheckBoxPreference pref = addSimplePreference_CheckBox(prefKeyMaster, defaultValue);
		
        boolean isChecked = pref.isChecked();
        
		// A dependent is enabled when the master is checked, or the reverse when reverseDependency
		// is set. Example: reverseDependency true with the master checked disables every
		// dependent.
		if ((prefKeySingleColoredBackground != null) && (prefKeySingleColoredBackground.length > 0)) {
			final int size = prefKeySingleColoredBackground.length;
			if (size > 0) {
				mCBoxDependentPreferences = new Preference[size];
				String depPrefKey;
				for (int i=0; i < size; i++) {
					depPrefKey = prefKeySingleColoredBackground[i];
					mCBoxDependentPreferences[i] = findPreference(WidgetPreferenceUtils.getWidgetPreferenceKey(depPrefKey, mAppWidgetId));
 if ((i >= 5) || mProVersion) // the first five need the pro version
					mCBoxDependentPreferences[i].setEnabled(reverseDependency ? !isChecked : isChecked);
 else
					mCBoxDependentPreferences[i].setEnabled(false);
				}
			}
		}
		if (ThemeListPrefKey != null) {
			final String widgetSpecificThemeListPrefKey = WidgetPreferenceUtils.getWidgetPreferenceKey(ThemeListPrefKey, mAppWidgetId);
			mCBoxThemeListPreference = (ListPreference) findPreference(widgetSpecificThemeListPrefKey);
		}
 
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Unlike the setup above, a change also sets the checked state of checkbox
				// dependents to the same boolean.
				if (mCBoxDependentPreferences != null) {
					for (int i=0; i < prefKeySingleColoredBackground.length; i++) {
 if ((i < 5) && !mProVersion)
						mCBoxDependentPreferences[i].setEnabled(false);
 else {
							boolean newValueBool = reverseDependency ? !((Boolean) newValue) : (Boolean) newValue;
							mCBoxDependentPreferences[i].setEnabled(newValueBool);
							if (mCBoxDependentPreferences[i] instanceof android.preference.CheckBoxPreference) { // We have to change the state in addition!
								((android.preference.CheckBoxPreference) mCBoxDependentPreferences[i]).setChecked(newValueBool);
							}
 }
					}
				}
				if (ThemeListPrefKey != null) {
					if (mCBoxThemeListPreference != null) {
						mCBoxThemeListPreference.setValue("");
						mCBoxThemeListPreference.setSummary("");
					}
				}
				// Lets an activity that started this one for a result see RESULT_OK.
				if (setActivityResult) {
					mActivity.setResult(Activity.RESULT_OK);
				}
				return true;
			}
		});
		return pref;
	}
	
	/**
	 * This will add a normal simple CheckBoxPreference.
	 * 
	 * @param preferenceKey
	 * @param defaultValue
	 */
	protected CheckBoxPreference addSimplePreference_CheckBox(String preferenceKey, boolean defaultValue) {
		CheckBoxPreference pref = (CheckBoxPreference) addPreference(preferenceKey, null);
		setClearTitle(pref);
		
		// Values are read by base key plus widget id, the same pairing the setters use.
		pref.setChecked(WidgetPreferenceUtils.getBooleanPreferenceValue(mActivity, preferenceKey, mAppWidgetId, defaultValue));
		return pref;
	}

	/**
	 * This will add a special ProCheckBoxPreference.
	 * 
	 * @param preferenceKey
	 * @param defaultValue
	 * @param isEnabled
	 */
	protected ProCheckBoxPreference addPreference_ProCheckBox(String preferenceKey, boolean defaultValue, boolean isEnabled) {
		ProCheckBoxPreference pref = (ProCheckBoxPreference) addPreference(preferenceKey, null);
		setClearTitle(pref);
		pref.setChecked(WidgetPreferenceUtils.getBooleanPreferenceValue(mActivity, preferenceKey, mAppWidgetId, defaultValue));
		pref.setEnabled(isEnabled);
		return pref;
	}

	/**
	 * This will add the color-picker.
	 *  
	 * @param prefKey
	 * @param defaultValue
	 * @param ThemeListPrefKey
	 * @param enabledWithoutPurchase
	 * @param setActivityResult
	 * @param prefKeysToOverride
	 */
	protected void addPreference_ColorPicker(final String prefKey, int defaultValue, final String ThemeListPrefKey, boolean enabledWithoutPurchase, final boolean setActivityResult, final String[] prefKeysToOverride) {
		ColorPickerPreference pref = ((ColorPickerPreference) addPreference(prefKey, null));
		pref.setColorValue(WidgetPreferenceUtils.getColorPickerPreferenceValue(mActivity, prefKey, mAppWidgetId, defaultValue));
		pref.setIsOnlyProVersionEnabled(enabledWithoutPurchase);

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A null or empty value is accepted with no side effects.
				if (newValue == null) { return true; }
				if (newValue.toString().equals("")) { return true; }
				
				if ((prefKeysToOverride != null) && (prefKeysToOverride.length > 0)) {

					// The flag defaults to true when never stored. The new colour is then also
					// written to every key in prefKeysToOverride, and redraws are held until this
					// picker's own per-widget key is stored.
					if (WidgetPreferenceUtils.getBooleanPreferenceValue(mActivity, "holo_widget_backgrouncolors_as_default_BOOL", mAppWidgetId, true)) {
						mDoNotRefreshWidgetPreviewUntillThisKey = WidgetPreferenceUtils.getWidgetPreferenceKey(prefKey, mAppWidgetId);
						
						for (String prefKey : prefKeysToOverride) {
							WidgetPreferenceUtils.setIntegerPreferenceValue(mActivity, prefKey, mAppWidgetId, Integer.valueOf(newValue.toString()));
						}
					}
				}
				
				if (ThemeListPrefKey != null) {
					final String mThemeListPrefKey = ThemeListPrefKey;
					final String widgetSpecificThemeListPrefKey = ThemeListPrefKey;
					
					// "0" is the default theme value, and "" means no theme is picked.
					String value = WidgetPreferenceUtils.getListPreferenceValue(mActivity, widgetSpecificThemeListPrefKey, mAppWidgetId, "0");
					if (value != null) {
 if (mHoloWidgetThemes != null) {

						if (mHoloWidgetThemeListColorPreferences != null) {
							if (!"".equals(value)) {
								// getStringArrayPos falls back to 0, so an unknown stored theme
								// value uses row 0, and a picker key missing from the colour list
								// uses column 0.
								int[] singleTheme = mHoloWidgetThemes[getStringArrayPos(mThemeListValues, value)];
								int prefPos = getStringArrayPos(mHoloWidgetThemeListColorPreferences, prefKey);
								// Example: if this key sits at column 2 and the picked theme's
								// column 2 differs from the new colour, the theme choice is
								// blanked, because the colours no longer match that theme.
								if (Integer.valueOf(newValue.toString()) != singleTheme[prefPos]) {
									// When the theme list is not on screen, the stored theme value
									// is blanked directly.
									ListPreference themeListPreference = (ListPreference) findPreference(WidgetPreferenceUtils.getWidgetPreferenceKey(mThemeListPrefKey, mAppWidgetId));
									if (themeListPreference != null) {
										themeListPreference.setValue("");
										themeListPreference.setSummary("");
									}
									else
										WidgetPreferenceUtils.setListPreferenceValue(mActivity, mThemeListPrefKey, mAppWidgetId, "");

									if (setActivityResult) {
										mActivity.setResult(Activity.RESULT_OK);
									}
									
								}
							}
							else {
								// With no theme picked, any colour change only sets the result.
								if (setActivityResult) {
									mActivity.setResult(Activity.RESULT_OK);
								}
							}
						}
 }
					}
				}
				return true;
			}
		});
		// Enabled state is applied after the listener is attached.
		pref.setEnabled(enabledWithoutPurchase);
	}

	/**
	 * The enabled state comes from mIsPurchased, and prefDependency is set unchanged.
	 */
	protected void addPreference_SeekBar(String prefKey, String prefDependency, boolean mIsPurchased, String[] prefKeyName) {
		SeekBarDialogPreference pref = (SeekBarDialogPreference) addPreference(prefKey, prefDependency);
		pref.setEnabled(mIsPurchased);
		pref.setEntryIDs(prefKeyName);
	}

	/**
	 * This is a normal ListPreference-Method to create a new ListPreference.
	 * 
	 * @param prefKey
	 * @param defaultValue
	 * @param dependantPreference
	 * @return the ListPreference
	 */
	protected ListPreference addPreference_List(final String prefKey, String defaultValue, final Preference dependantPreference) {
		final ListPreference pref = (ListPreference) addPreference(prefKey, null);

		setClearTitle(pref);
		
		// Both arrays are null when the preference has none, and their indexes line up.
		final ArrayList<String> entries = convertCharSequenceToStringList(pref.getEntries());
		final String[] listValues = convertCharSequenceToStringArray(pref.getEntryValues());
		
		// For this list, entries 2 to 8 are format templates filled with the prefix and a time.
		// The hour starts at 8 and rises by 2 each time, covering hours 8 to 20. The list needs at
		// least nine entries.
		if (prefKey.equals("holo_widget_hide_all_day")) {
			String hideAfterPrefix = mActivity.getResources().getString(R.string.hide_after);
			final Time mMyTime = new Time();
			final boolean is24HourFormat = DateFormat.is24HourFormat(mActivity);
			int startArrayPos=2;
			mMyTime.hour = 8;
			String sAddTime;
		   for (int i=startArrayPos; i<startArrayPos+7; i++) {
			   if (is24HourFormat)
				   sAddTime = mMyTime.format("%H:%M");
			   else
				   sAddTime = mMyTime.format("%I:%M%P");

				entries.set(i, String.format(entries.get(i),hideAfterPrefix,sAddTime));
				mMyTime.hour += 2;
		   }
		   pref.setEntries(entries.toArray(new String[entries.size()]));
		}
		
		String value = WidgetPreferenceUtils.getListPreferenceValue(mActivity, prefKey, mAppWidgetId, defaultValue);
		pref.setValue(value);
		if (entries != null) {
			// An unknown stored value shows the first entry's text. The dependant is switched by
			// comparing the shown text, not the value.
			String entryValue = entries.get(getStringArrayPos(listValues, value));
			pref.setSummary(entryValue);
			
			if (dependantPreference != null) {
				if (entryValue.equals(getString(R.string.holo_widget_settings_single_line))
					|| entryValue.equals(getString(R.string.holo_widget_month_mode_bars))) {
					dependantPreference.setEnabled(false);
				}
				else {
					dependantPreference.setEnabled(true);
				}
			}
		}
		pref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object value) {
				if (value != null) {
					if (entries != null) {
						String stringValue = value.toString();
						String entryValue = entries.get(getStringArrayPos(listValues, stringValue));
						pref.setSummary(entryValue);
						
						if (dependantPreference != null) {
							if (entryValue.equals(getString(R.string.holo_widget_settings_single_line))
								|| entryValue.equals(getString(R.string.holo_widget_month_mode_bars))) {
								// Only the single-line choice also unchecks the dependant, which
								// must then be a CheckBoxPreference.
								if (entryValue.equals(getString(R.string.holo_widget_settings_single_line)))
									((android.preference.CheckBoxPreference) dependantPreference).setChecked(false);
								dependantPreference.setEnabled(false);
							}
							else {
								if (entryValue.equals(getString(R.string.holo_widget_settings_single_line)))
									((android.preference.CheckBoxPreference) dependantPreference).setChecked(true);
								dependantPreference.setEnabled(true);
							}
						}
					}
				}
				return true;
			}});
		return pref;
	}
	
	/**
	 * This will add the ThemeListChooser to the given Preference-Category.
	 * 
	 * @param prefKey
	 * @param defaultValue
	 * @param mHoloWidgetThemeListColorPreferences
	 * @param mHoloWidgetThemes (each theme length must be same to ColorPreferences)
	 */
	protected ThemeListPreference addPreference_ThemeChooser(final String prefKey, String defaultValue, String[] mHoloWidgetThemeListColorPreferences, int[][] mHoloWidgetThemes) {
		// Stored in the fields before the lookup, so the colour picker listeners read the same
		// arrays.
		this.mHoloWidgetThemeListColorPreferences = mHoloWidgetThemeListColorPreferences;
		this.mHoloWidgetThemes = mHoloWidgetThemes;
		ThemeListPreference pref = (ThemeListPreference) addPreference(prefKey, null);
		
		setClearTitle(pref);
	    
		final ArrayList<String> entries = convertCharSequenceToStringList(pref.getEntries());
		final String[] listValues = convertCharSequenceToStringArray(pref.getEntryValues());
		String value = WidgetPreferenceUtils.getListPreferenceValue(mActivity, prefKey, mAppWidgetId, defaultValue);
		pref.setValue(value);
		// An empty stored value leaves the summary empty.
		if (!"".equals(value)) {
			if (entries != null) {
				pref.setSummary(entries.get(getStringArrayPos(listValues, value)));
			}
		}
		else pref.setSummary("");
		
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Selecting a theme writes many colour keys. When the value changes, refreshing is
				// held back until this list's own per-widget key is stored, which happens after
				// this listener returns true.
				if (newValue == null || !newValue.toString().equals(((ListPreference) preference).getValue()))
					mDoNotRefreshWidgetPreviewUntillThisKey = WidgetPreferenceUtils.getWidgetPreferenceKey(prefKey, mAppWidgetId);
				
				// pickedArrayKey indexes both the entries and the theme rows, so the rows must
				// follow the list order. Values are copied only when the theme count equals the
				// entry count and the picked row is as long as the colour key list. Example: 3
				// entries, 3 rows of 5 values and 5 colour keys.
				if (newValue != null && entries != null) {
					String pickedValue = newValue.toString();
					int pickedArrayKey = getStringArrayPos(listValues, pickedValue);
					
					preference.setSummary(entries.get(pickedArrayKey));
					
					if (BaseWidgetConfigureFragment.this.mHoloWidgetThemeListColorPreferences!=null && BaseWidgetConfigureFragment.this.mHoloWidgetThemeListColorPreferences.length>0 
							&& BaseWidgetConfigureFragment.this.mHoloWidgetThemes != null
							&& BaseWidgetConfigureFragment.this.mHoloWidgetThemes.length == entries.size() && BaseWidgetConfigureFragment.this.mHoloWidgetThemes[pickedArrayKey].length == BaseWidgetConfigureFragment.this.mHoloWidgetThemeListColorPreferences.length) {
						String pref;
						android.preference.Preference tempPref;
						for (int i=0; i < BaseWidgetConfigureFragment.this.mHoloWidgetThemeListColorPreferences.length; i++) {
							pref = BaseWidgetConfigureFragment.this.mHoloWidgetThemeListColorPreferences[i];
							tempPref = findPreference(WidgetPreferenceUtils.getWidgetPreferenceKey(pref, mAppWidgetId));
							if (tempPref != null) {
								if (tempPref instanceof ColorPickerPreference)
									((ColorPickerPreference) tempPref).setColorValueWithoutListener(BaseWidgetConfigureFragment.this.mHoloWidgetThemes[pickedArrayKey][i]);
								else if (tempPref instanceof android.preference.CheckBoxPreference) {
									// Only keys ending in _BOOL are set; the box is checked when
									// the theme value is 1.
									if (pref.endsWith("_BOOL"))
										((android.preference.CheckBoxPreference) tempPref).setChecked(BaseWidgetConfigureFragment.this.mHoloWidgetThemes[pickedArrayKey][i]==1);
								}
							}
							else {
								// The preference is not shown, so store the theme value directly
								if (pref.endsWith("_BOOL")) {
									// The stored value is true when the theme value is 1, as with
									// the on-screen checkbox.
									WidgetPreferenceUtils.setBooleanPreferenceValue(mActivity, pref, mAppWidgetId, BaseWidgetConfigureFragment.this.mHoloWidgetThemes[pickedArrayKey][i]==1);
								}
								else
									WidgetPreferenceUtils.setIntegerPreferenceValue(mActivity, pref, mAppWidgetId, BaseWidgetConfigureFragment.this.mHoloWidgetThemes[pickedArrayKey][i]);
							}
								
						}
					}
				}
				
				return true;
			}
		});
		return pref;
	}

	/**
	 * Linear search by equals. It gives 0 both for a match at index 0 and for a null array or no
	 * match, and callers use it straight as an index.
	 */
	private int getStringArrayPos(String[] array, String searchFor) {
		if (array != null) {
			for (int i=0; i<array.length; i++) {
				if (array[i].equals(searchFor)) {
					return i;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Strips one trailing colon from the title and from the dialog title, e.g. "Theme:" becomes
	 * "Theme"; other titles are left as they are.
	 */
	private void setClearTitle(Preference pref) {
		String tempTitle = pref.getTitle().toString();
		if (tempTitle.endsWith(":")) {
			tempTitle = tempTitle.substring(0,tempTitle.length()-1);
			pref.setTitle(tempTitle);
			if (pref instanceof DialogPreference) {
				((DialogPreference) pref).setDialogTitle(tempTitle);
			}
		}
	}
	/**
	 * Gives null for a null array, which callers check before indexing.
	 */
	private ArrayList<String> convertCharSequenceToStringList(CharSequence[] array) {
		ArrayList<String> entries = null;
		if (array != null) {
			entries = new ArrayList<String>();
			for (int i=0; i<array.length; i++)
				entries.add(array[i].toString());
		}
		return entries;
	}
	private String[] convertCharSequenceToStringArray(CharSequence[] array) {
		String[] listValues = null;
		if (array != null) {
			listValues = new String[array.length];
			for (int i=0; i<array.length; i++)
				listValues[i] = array[i].toString();
		}
		return listValues;
	}
}
