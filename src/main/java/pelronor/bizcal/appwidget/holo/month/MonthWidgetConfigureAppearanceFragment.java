/*
 * Builds the month widget's appearance page. It adds a theme chooser, color pickers for the
 * background, today, buttons and text, a dim checkbox, a button to a per-weekday color subpage,
 * and font-size controls. Every color picker is tied to the theme key. The chooser's key list
 * lines up by position with the 15 values in each theme row.
 */
package pelronor.bizcal.appwidget.holo.month;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pelronor.bizcal.R;
import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureFragment;
import pelronor.bizcal.appwidget.holo.WidgetPreferenceUtils;
import pelronor.bizcal.appwidget.holo.WidgetPreviewUpdater;

public class MonthWidgetConfigureAppearanceFragment extends BaseWidgetConfigureFragment {

	/**
	 * Read from a boolean resource and passed as the flag argument to the gated pickers, checkbox
	 * and seek bar.
	 */
	private boolean mProVersion;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be read before the preferences below are added, because most of them take it as an
		// argument.
		mProVersion = getResources().getBoolean(R.bool.isProVersion);
		
		addPreferencesFromResource(R.xml.pref_widget_holo_month_appearance);
		
		// The 15 keys pair with each theme row by position. In the dark row, for example, the
		// background gets 0xdd000000, the dim flag gets 0, and the backgrounds-as-default flag
		// gets 1.
		mThemeListPreference = addPreference_ThemeChooser(
				"holo_widget_widget_color_theme",
				"1", 
				new String[] {"holo_widget_widget_color_background"
							, "holo_widget_background_dim_prev_next_BOOL"
							, "holo_widget_backgrouncolors_as_default_BOOL"
							, "holo_widget_widget_color_background_monday"
							, "holo_widget_widget_color_background_tuesday"
							, "holo_widget_widget_color_background_wednesday"
							, "holo_widget_widget_color_background_thursday"
							, "holo_widget_widget_color_background_friday"
							, "holo_widget_widget_color_background_saturday"
							, "holo_widget_widget_color_background_sunday"
							, "holo_widget_widget_color_background_today"
							, "holo_widget_widget_color_buttons"
							, "holo_widget_widget_color_text_date"
							, "holo_widget_widget_color_text_weekdays"
							, "holo_widget_widget_color_text_dayofmonth"
							},
				WidgetPreferenceColorThemesMonth.HOLO_WIDGET_MONTH_COLOR_THEMES);
	
		// This default, and those of the pickers below, equal the light theme's values, for
		// instance 0xddffffff here and 0x55000000 for weekday text. The seven weekday background
		// keys go in as the last argument.
		addPreference_ColorPicker("holo_widget_widget_color_background"
				, 0xddffffff
				, "holo_widget_widget_color_theme"
				, mProVersion //requires pro version
				, false
				, new String[] {"holo_widget_widget_color_background_monday"
				, "holo_widget_widget_color_background_tuesday"
				, "holo_widget_widget_color_background_wednesday"
				, "holo_widget_widget_color_background_thursday"
				, "holo_widget_widget_color_background_friday"
				, "holo_widget_widget_color_background_saturday"
				, "holo_widget_widget_color_background_sunday"
			});
	
	
		addPreference_CheckBox(
				"holo_widget_background_dim_prev_next_BOOL"
					, true
					, null
					, false
					, false
					, "holo_widget_widget_color_theme");
		
		//Subpage for background colors
		addButtonPreference("holo_widget_subscreen_pref_backgroundcolors"
							, MonthWidgetConfigureSubActivity.class
							, true);
		
		// Passes true instead of mProVersion, so this picker's flag is the same in every build;
		// the next four follow the pro flag.
		addPreference_ColorPicker("holo_widget_widget_color_background_today", 0xffffffff , "holo_widget_widget_color_theme", true,false,null);
		addPreference_ColorPicker("holo_widget_widget_color_buttons", 0xff000000 , "holo_widget_widget_color_theme", mProVersion,false,null);
		addPreference_ColorPicker("holo_widget_widget_color_text_date", 0xff000000 , "holo_widget_widget_color_theme", mProVersion,false,null);
		addPreference_ColorPicker("holo_widget_widget_color_text_weekdays", 0x55000000, "holo_widget_widget_color_theme", mProVersion,false,null);
		addPreference_ColorPicker("holo_widget_widget_color_text_dayofmonth", 0xff000000 , "holo_widget_widget_color_theme", mProVersion,false,null);
		
		// Kept in a variable because the seek bar below takes this checkbox's key, so the checkbox
		// must exist first.
		CheckBoxPreference useAppFontSize = addPreference_ProCheckBox(
				"holo_widget_fontsizes_likeapp", false, mProVersion);
		addPreference_SeekBar("holo_widget_fontsizes_seekbar_pref", useAppFontSize.getKey(), mProVersion, WidgetPreferenceUtils.HOLO_WIDGET_KEYS_FONTSIZES_MONTH);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.widget_holo_previewsettings_fragment, container, false);
		initAppWidgetPreview(v, WidgetPreviewUpdater.WidgetType.MONTH, 0);
		
		return v;
	}
	

}
