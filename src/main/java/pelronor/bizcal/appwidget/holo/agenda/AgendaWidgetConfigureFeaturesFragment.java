/*
 * Builds the features section of the agenda widget settings. It adds three list preferences (when
 * to hide events, whether to hide all-day events, and where the date starts) and a button that
 * opens calendar selection.
 */
package pelronor.bizcal.appwidget.holo.agenda;

import android.os.Bundle;

import pelronor.bizcal.R;
import pelronor.bizcal.WidgetCalendarSelectionActivity;
import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureFragment;

public class AgendaWidgetConfigureFeaturesFragment extends BaseWidgetConfigureFragment {

	private boolean mProVersion;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
		mProVersion = getResources().getBoolean(R.bool.isProVersion);

    addPreferencesFromResource(R.xml.pref_widget_holo_agenda_features);
		// The defaults "1" and "0" here match the defaults the factory uses when it parses these
		// two values as integers.
		addPreference_List("holo_widget_hide_events_when", "1", null);
		addPreference_List("holo_widget_hide_all_day", "0", null);
		addPreference_List("holo_widget_agenda_widget_date_starts", "4", null);
		// The button opens the calendar selection activity and is given the pro flag.
		addButtonPreference("holo_widget_widget_calendars", WidgetCalendarSelectionActivity.class, mProVersion);
  }
}
