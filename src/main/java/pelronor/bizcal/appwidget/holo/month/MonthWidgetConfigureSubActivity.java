/*
 * Hosts the per-weekday background color subpage opened from the appearance page. The activity
 * gives its nested fragment to the base sub-activity before creation. That fragment has no theme
 * chooser, so it fills the theme key list and theme table itself. It then adds seven weekday color
 * pickers tied to the theme key and a checkbox over those keys, above a month widget preview.
 */
package pelronor.bizcal.appwidget.holo.month;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pelronor.bizcal.R;
import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureFragment;
import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureSubActivity;
import pelronor.bizcal.appwidget.holo.WidgetPreviewUpdater;

public class MonthWidgetConfigureSubActivity extends
		BaseWidgetConfigureSubActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the fragment is in place when the base class sets up the
		// screen.
		mConfigureFragment = new MonthConfigureSubScreenFragment();
		super.onCreate(savedInstanceState);
	}

	public static class MonthConfigureSubScreenFragment extends BaseWidgetConfigureFragment{
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// The theme fields are filled right after this load and before any picker is added, so
			// pickers tied to the theme key see the same key list and table as the appearance
			// page.
			addPreferencesFromResource(R.xml.pref_widget_holo_month_appearance_backgroundcolors);
			
			//set defaults that are being used
			setThemeDefaults();
			
			// Monday to Friday default to 0xddffffff, the light theme's weekday value, and follow
			// the pro flag. Saturday and Sunday pass true for that flag instead.
			addPreference_ColorPicker("holo_widget_widget_color_background_monday", 0xddffffff , "holo_widget_widget_color_theme", mProVersion, true,null);
			addPreference_ColorPicker("holo_widget_widget_color_background_tuesday", 0xddffffff , "holo_widget_widget_color_theme", mProVersion, true,null);
			addPreference_ColorPicker("holo_widget_widget_color_background_wednesday", 0xddffffff , "holo_widget_widget_color_theme", mProVersion, true,null);
			addPreference_ColorPicker("holo_widget_widget_color_background_thursday", 0xddffffff , "holo_widget_widget_color_theme", mProVersion, true,null);
			addPreference_ColorPicker("holo_widget_widget_color_background_friday", 0xddffffff , "holo_widget_widget_color_theme", mProVersion, true,null);
			addPreference_ColorPicker("holo_widget_widget_color_background_saturday", 0xddffffff , "holo_widget_widget_color_theme", true,true,null);
			addPreference_ColorPicker("holo_widget_widget_color_background_sunday", 0xddffffff , "holo_widget_widget_color_theme", true,true,null);
			// Defaults to true, matching the light theme's backgrounds-as-default value of 1, and
			// lists all seven weekday keys.
			addPreference_CheckBox("holo_widget_backgrouncolors_as_default_BOOL"
					, true
					, new String[] { "holo_widget_widget_color_background_monday"
								,"holo_widget_widget_color_background_tuesday"
								,"holo_widget_widget_color_background_wednesday"
								,"holo_widget_widget_color_background_thursday"
								,"holo_widget_widget_color_background_friday"
								,"holo_widget_widget_color_background_saturday"
								,"holo_widget_widget_color_background_sunday"}
					, true
					, true
					, null);
		}

		@Override
		public View onCreateView(LayoutInflater inflater,
									ViewGroup container,
									Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.widget_holo_previewsettings_fragment, container, false);
			initAppWidgetPreview(v, WidgetPreviewUpdater.WidgetType.MONTH, 0);
			
			return v;
		}

		/**
		 * Same 15-key list the appearance page gives its chooser. The order matches the values in
		 * every theme row; index 10, for example, is today's background.
		 */
		private void setThemeDefaults(){
			mHoloWidgetThemeListColorPreferences = new String[]{"holo_widget_widget_color_background"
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
					, "holo_widget_widget_color_text_dayofmonth"				};
			
			mHoloWidgetThemes = WidgetPreferenceColorThemesMonth.HOLO_WIDGET_MONTH_COLOR_THEMES;
		}
	}
}
