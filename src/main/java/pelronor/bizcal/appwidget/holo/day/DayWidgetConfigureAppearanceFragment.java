/*
 * Builds the appearance page of the day widget configuration. A theme chooser is linked to four
 * color pickers, and a font-size seek bar is linked to a pro checkbox; the same day-widget preview
 * is shown as on the other pages.
 */
package pelronor.bizcal.appwidget.holo.day;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pelronor.bizcal.R;
import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureFragment;
import pelronor.bizcal.appwidget.holo.WidgetPreferenceUtils;
import pelronor.bizcal.appwidget.holo.WidgetPreviewUpdater;

public class DayWidgetConfigureAppearanceFragment extends BaseWidgetConfigureFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_widget_holo_day_appearance);
		
		// The four color keys follow the entry order of each theme array: background, date, title,
		// time and location. The chooser is kept in the inherited mThemeListPreference field.
		mThemeListPreference = addPreference_ThemeChooser("holo_widget_widget_color_theme", "0", new String[]{
				"holo_widget_widget_color_background",
				"holo_widget_widget_color_text_date",
				"holo_widget_widget_color_text_title",
				"holo_widget_widget_color_text_timeandlocation"
				}, WidgetPreferenceColorThemesDay.HOLO_WIDGET_DAY_COLOR_THEMES);
		// Each picker names the theme key as its third argument. Its default equals the matching
		// entry of the dark theme, which is the first theme; for example, the background default
		// is 0x80000000.
		addPreference_ColorPicker("holo_widget_widget_color_background", 0x80000000, "holo_widget_widget_color_theme", mProVersion, false, null);
		addPreference_ColorPicker("holo_widget_widget_color_text_date", Color.WHITE, "holo_widget_widget_color_theme", mProVersion, false, null);
		addPreference_ColorPicker("holo_widget_widget_color_text_title", Color.WHITE, "holo_widget_widget_color_theme", mProVersion, false, null);
		// Unlike the title and date pickers, this default is a translucent white rather than
		// opaque white.
		addPreference_ColorPicker("holo_widget_widget_color_text_timeandlocation", 0x99ffffff, "holo_widget_widget_color_theme", mProVersion, false, null);

		// The pro checkbox is created inline, and only its key is passed on, so the seek bar is
		// tied to that checkbox; the day font-size keys tell the seek bar which sizes it edits.
		addPreference_SeekBar("holo_widget_fontsizes_seekbar_pref",
				addPreference_ProCheckBox("holo_widget_fontsizes_likeapp", false, mProVersion).getKey(),
				mProVersion, WidgetPreferenceUtils.HOLO_WIDGET_KEYS_FONTSIZES_DAY);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.widget_holo_previewsettings_fragment, container, false);
		initAppWidgetPreview(v, WidgetPreviewUpdater.WidgetType.DAY, R.id.holo_widget_list);
		return v;
	}
}
