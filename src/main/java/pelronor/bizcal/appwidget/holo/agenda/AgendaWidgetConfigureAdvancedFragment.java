/*
 * Builds the advanced settings section of the agenda widget configuration and shows a live widget
 * preview beside it. The options are the end time, location text and location button, list layout,
 * date display, and the task, event and config buttons. Each option is added from the preference
 * XML with its default value.
 */
package pelronor.bizcal.appwidget.holo.agenda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pelronor.bizcal.R;
import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureFragment;
import pelronor.bizcal.appwidget.holo.WidgetPreviewUpdater;

public class AgendaWidgetConfigureAdvancedFragment extends BaseWidgetConfigureFragment {

	private boolean mProVersion;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
		// The pro flag decides whether the task-button option below can be used.
		mProVersion = getResources().getBoolean(R.bool.isProVersion);
    addPreferencesFromResource(R.xml.pref_widget_holo_agenda_advanced);
		addSimplePreference_CheckBox("holo_widget_show_end_time", true);
		addSimplePreference_CheckBox("holo_widget_show_location", true);
		// The location-button checkbox is created first, and its result is passed as the third
		// argument of the list-layout preference.
		addPreference_List("holo_widget_list_layout", "1", addSimplePreference_CheckBox("holo_widget_show_location_btn", true));
		addSimplePreference_CheckBox("holo_widget_agenda_widget_show_date", true);
		// Unlike the plain checkboxes beside it, this one takes the pro flag and defaults to
		// false.
		addPreference_ProCheckBox("holo_widget_agenda_widget_button_task", false, mProVersion);
		addSimplePreference_CheckBox("holo_widget_agenda_widget_button_event", true);
		addSimplePreference_CheckBox("holo_widget_agenda_widget_button_config", true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.widget_holo_previewsettings_fragment, container, false);

		// The preview is drawn as an agenda widget into the list view of the inflated layout.
		initAppWidgetPreview(v, WidgetPreviewUpdater.WidgetType.AGENDA, R.id.holo_widget_list);

    return v;
  }
}
