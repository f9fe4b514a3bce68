/*
 * Builds the features page of the agenda widget configuration. After loading the placeholder XML,
 * it gives three lists and a calendar-selection button keys scoped to this widget and shows their
 * stored or default choices.
 */
package pelronor.bizcal.appwidget.holo.configuration;

import android.os.Bundle;

import pelronor.bizcal.R;
import pelronor.bizcal.WidgetCalendarSelectionActivity;

/**
 * This class is the fragment handling the features of the agenda widget configuration.
 */
public class AgendaWidgetConfigureFeaturesFragment extends BaseWidgetConfigureFragment {

    private boolean mProVersion;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProVersion = getResources().getBoolean(R.bool.isProVersion);

        addPreferencesFromResource(R.xml.pref_widget_holo_agenda_features);

        addPreference_List("holo_widget_day_hide_events",
                "holo_widget_hide_events_when",
                R.array.hide_events_array,
                R.array.hide_events_array_values,
                "1",
                null);

        // HIDE_ALL_DAY fills entries 2 to 8 with the hide text and a time that starts at 8:00 and
        // rises two hours per step, so entry 8 shows 20:00 or its 12-hour form.
        addPreference_List("holo_widget_day_hide_all_day",
                "holo_widget_hide_all_day",
                R.array.hide_all_day,
                R.array.hide_all_day_values,
                "0",
                RESOURCE_SETTER.HIDE_ALL_DAY);

        // Labels come from start_view_array with a default-view entry inserted at index 4, while
        // the values come from the agenda value array.
        addPreference_List("holo_widget_agenda_date_start_view",
                "holo_widget_agenda_widget_date_starts",
                R.array.start_view_array,
                R.array.start_agenda_view_array_values,
                "4",
                RESOURCE_SETTER.START_AGENDA_VIEW);

        addPreference_ProButton("holo_widget_day_widget_calendars",
                "holo_widget_widget_calendars",
                WidgetCalendarSelectionActivity.class,
                mProVersion);
    }
}
