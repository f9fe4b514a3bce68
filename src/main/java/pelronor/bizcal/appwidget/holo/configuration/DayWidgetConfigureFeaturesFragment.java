/*
 * Builds the features page of the day widget configuration. Once the placeholder XML is loaded, it
 * gives four lists, two checkboxes and a calendar-selection button keys scoped to this widget, and
 * shows each stored value or its default.
 */
package pelronor.bizcal.appwidget.holo.configuration;

import android.os.Bundle;

import pelronor.bizcal.R;
import pelronor.bizcal.WidgetCalendarSelectionActivity;

/**
 * This class is the fragment handling the features of the day item widget configuration.
 */
public class DayWidgetConfigureFeaturesFragment extends BaseWidgetConfigureFragment {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_widget_holo_day_features);

        // No resource setter is passed, so the entries stay as loaded and the summary is the label
        // at the stored value's index in the value array.
        addPreference_List("holo_widget_day_widget_shows",
                "holo_widget_day_widget_shows",
                R.array.day_widget_shows_array,
                R.array.day_widget_shows_array_values,
                "3",
                null);
        addPreference_CheckBox("holo_widget_day_show_end_time",
                "holo_widget_show_end_time",
                true,
                true);
        addPreference_CheckBox("holo_widget_day_show_locataion",
                "holo_widget_show_location",
                true,
                true);

        addPreference_List("holo_widget_day_dateformat",
                "holo_widget_day_dateformat",
                R.array.day_widget_dateformat,
                R.array.day_widget_dateformat_values,
                "0",
                null);

        addPreference_List("holo_widget_day_hide_events",
                "holo_widget_hide_events_when",
                R.array.hide_events_array,
                R.array.hide_events_array_values,
                "1",
                null);

        // This is the same hide-all-day list as on the agenda page, with the times filled into
        // entries 2 to 8.
        addPreference_List("holo_widget_day_hide_all_day",
                "holo_widget_hide_all_day",
                R.array.hide_all_day,
                R.array.hide_all_day_values,
                "0",
                RESOURCE_SETTER.HIDE_ALL_DAY);

        // This receives false rather than a pro flag, so the calendar-selection button is always
        // disabled on this page.
        addPreference_ProButton("holo_widget_day_widget_calendars",
                "holo_widget_widget_calendars",
                WidgetCalendarSelectionActivity.class,
                false);
    }

}
