/*
 * Builds the appearance section of the agenda widget settings: a theme chooser, six color pickers
 * and font size controls, with a live preview. The chooser receives the six color keys in a fixed
 * order together with the theme table. Each picker names the chooser key as its link to the theme.
 * The font size seek bar is tied to the "like app" checkbox.
 */
package pelronor.bizcal.appwidget.holo.agenda;

import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pelronor.bizcal.R;
import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureFragment;
import pelronor.bizcal.appwidget.holo.WidgetPreferenceUtils;
import pelronor.bizcal.appwidget.holo.WidgetPreviewUpdater;

public class AgendaWidgetConfigureAppearanceFragment extends BaseWidgetConfigureFragment {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.pref_widget_holo_agenda_appearance);
		// The key order must match the six-entry order of every theme array: background, buttons,
		// date, day, title, time-and-location. The default "0" selects the first theme in the
		// table.
		mThemeListPreference = addPreference_ThemeChooser("holo_widget_widget_color_theme", "0",
				new String[] { 
						"holo_widget_widget_color_background",
						"holo_widget_widget_color_buttons",
						"holo_widget_widget_color_text_date",
						"holo_widget_widget_color_text_day",
						"holo_widget_widget_color_text_title",
						"holo_widget_widget_color_text_timeandlocation" },
				WidgetPreferenceColorThemesAgenda.HOLO_WIDGET_AGENDA_COLOR_THEMES);
		// Integer.MIN_VALUE is 0x80000000, which equals the dark theme's background entry. All six
		// picker defaults here match the dark theme row, so they agree with the chooser's default
		// "0".
		addPreference_ColorPicker("holo_widget_widget_color_background", Integer.MIN_VALUE, 
				"holo_widget_widget_color_theme", mProVersion, false, null);
		addPreference_ColorPicker("holo_widget_widget_color_buttons", 0xffffffff,
				"holo_widget_widget_color_theme", mProVersion, false, null);
		addPreference_ColorPicker("holo_widget_widget_color_text_date", 0xffffffff, 
				"holo_widget_widget_color_theme", mProVersion, false, null);
		addPreference_ColorPicker("holo_widget_widget_color_text_day", 0x99ffffff, 
				"holo_widget_widget_color_theme", mProVersion, false, null);
		addPreference_ColorPicker("holo_widget_widget_color_text_title", 0xffffffff, 
				"holo_widget_widget_color_theme", mProVersion, false, null);
		addPreference_ColorPicker("holo_widget_widget_color_text_timeandlocation", 0x99ffffff, 
				"holo_widget_widget_color_theme", mProVersion, false, null);
		// Font sizes
		Preference fs = addPreference_ProCheckBox("holo_widget_fontsizes_likeapp", false, mProVersion);
		// The seek bar is linked to the checkbox key "holo_widget_fontsizes_likeapp". The factory
		// reads these per-widget sizes only when that checkbox is off.
		addPreference_SeekBar("holo_widget_fontsizes_seekbar_pref", fs.getKey(), mProVersion, WidgetPreferenceUtils.HOLO_WIDGET_KEYS_FONTSIZES_AGENDA);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.widget_holo_previewsettings_fragment, container, false);

		initAppWidgetPreview(v, WidgetPreviewUpdater.WidgetType.AGENDA, R.id.holo_widget_list);

    return v;
  }
}
