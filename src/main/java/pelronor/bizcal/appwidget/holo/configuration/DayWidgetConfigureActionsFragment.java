/*
 * Builds the actions page of the day widget configuration. It gives two start-view lists keys
 * scoped to this widget once the placeholder XML is loaded.
 */
package pelronor.bizcal.appwidget.holo.configuration;

import android.os.Bundle;

import pelronor.bizcal.R;

/**
 * This class is the fragment handling the required actions of the day item widget configuration.
 */
public class DayWidgetConfigureActionsFragment extends BaseWidgetConfigureFragment {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_widget_holo_day_actions);

        // Both lists use START_VIEW, which inserts a default-view label at index 4. A stored value
        // missing from the value array makes the summary fall back to the first label.
        addPreference_List("holo_widget_day_start_view",
                "holo_widget_day_widget_item_starts",
                R.array.start_view_array,
                R.array.start_view_array_values,
                "5",
                RESOURCE_SETTER.START_VIEW);

        addPreference_List("holo_widget_day_start_view_date",
                "holo_widget_day_widget_date_starts",
                R.array.start_view_array,
                R.array.start_view_array_values,
                "5",
                RESOURCE_SETTER.START_VIEW);
    }

}
