/*
 * Builds the features page of the day widget configuration. It sets which entries are shown, when
 * events are hidden and how all-day events are handled, and it adds a button that opens calendar
 * selection.
 */
package pelronor.bizcal.appwidget.holo.day;

import android.os.Bundle;

import pelronor.bizcal.R;
import pelronor.bizcal.WidgetCalendarSelectionActivity;
import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureFragment;

public class DayWidgetConfigureFeaturesFragment extends BaseWidgetConfigureFragment {
	
	/**
	 * Read from the isProVersion boolean resource in onCreate and passed to the calendar-selection
	 * button.
	 */
	private boolean mProVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mProVersion = getResources().getBoolean(R.bool.isProVersion);
		addPreferencesFromResource(R.xml.pref_widget_holo_day_features);
		
		addPreference_List("holo_widget_day_widget_shows", "3", null);
		addPreference_List("holo_widget_day_widget_date_starts", "7", null);
		addPreference_List("holo_widget_hide_events_when", "1", null);
		addPreference_List("holo_widget_hide_all_day", "0", null);
		// The button launches WidgetCalendarSelectionActivity; the pro flag is passed along with
		// it.
		addButtonPreference("holo_widget_widget_calendars", WidgetCalendarSelectionActivity.class, mProVersion);

	}

}
