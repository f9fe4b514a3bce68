/*
 * Builds the advanced settings page of the day widget configuration. It loads its preference XML,
 * registers checkbox and list preferences with their default values, and inflates a layout that
 * holds a live preview of the day widget.
 */
package pelronor.bizcal.appwidget.holo.day;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pelronor.bizcal.R;
import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureFragment;
import pelronor.bizcal.appwidget.holo.WidgetPreviewUpdater;

public class DayWidgetConfigureAdvancedFragment extends BaseWidgetConfigureFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_widget_holo_day_advanced);
		
		addSimplePreference_CheckBox("holo_widget_show_end_time", true);
		addSimplePreference_CheckBox("holo_widget_show_location", true);
		// The location-button checkbox is registered first, and the preference it returns is
		// passed to the list-layout preference, whose default is "1".
		addPreference_List("holo_widget_list_layout", "1", 
				addSimplePreference_CheckBox("holo_widget_show_location_btn", true));
		addPreference_List("holo_widget_day_dateformat", "0", null);
		addSimplePreference_CheckBox("holo_widget_agenda_widget_show_date", true);
		

	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.widget_holo_previewsettings_fragment, container, false);
		// The preview is bound as a DAY widget to the holo_widget_list view inside the inflated
		// layout.
		initAppWidgetPreview(v, WidgetPreviewUpdater.WidgetType.DAY, R.id.holo_widget_list);
		return v;
	}
}
