package pelronor.bizcal.appwidget.holo.configuration;

import android.annotation.TargetApi;
import android.os.Bundle;

import pelronor.bizcal.appwidget.holo.DayWidgetProvider;

/**
 * This class is the activity for the day item widget configuration. It defines which fragments are availalble to be configured.
 */
@TargetApi(14)
public class DayWidgetConfigureActivity extends BaseWidgetConfigureActivity {

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate, so they are in place while the base
        // activity's onCreate runs.
        mProviderClass = DayWidgetProvider.class;
        // Three sections for the day widget: features, then actions, then design.
        SECTION_FRAGMENTS = new Class[] {
                DayWidgetConfigureFeaturesFragment.class,
                DayWidgetConfigureActionsFragment.class,
                DayWidgetConfigureDesignFragment.class };

        super.onCreate(savedInstanceState);
    }

}
