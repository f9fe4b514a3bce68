/*
 * Builds the month widget's features page from XML, with a list bound to the date-start key
 * (default "4") and a button that opens calendar selection, gated by the pro flag.
 */
package pelronor.bizcal.appwidget.holo.month;

import android.os.Bundle;

import pelronor.bizcal.R;
import pelronor.bizcal.WidgetCalendarSelectionActivity;
import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureFragment;

public class MonthWidgetConfigureFeaturesFragment extends BaseWidgetConfigureFragment {

	private boolean mProVersion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mProVersion = getResources().getBoolean(R.bool.isProVersion);

		addPreferencesFromResource(R.xml.pref_widget_holo_month_features);

		// Passes null where the advanced page passes its start-time checkbox.
		addPreference_List("holo_widget_agenda_widget_date_starts", "4", null);

		addButtonPreference("holo_widget_widget_calendars", WidgetCalendarSelectionActivity.class, mProVersion); 
	}

	
}
