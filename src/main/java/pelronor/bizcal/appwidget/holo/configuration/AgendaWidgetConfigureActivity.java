package pelronor.bizcal.appwidget.holo.configuration;

import android.annotation.TargetApi;
import android.os.Bundle;

import pelronor.bizcal.appwidget.holo.AgendaWidgetProvider;

/**
 * This class is the activity for the agenda item widget configuration. It defines which fragments are availalble to be configured.
 */
@TargetApi(14)
public class AgendaWidgetConfigureActivity extends BaseWidgetConfigureActivity {

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Both fields are assigned before super.onCreate, so they are already in place when the
        // base activity's onCreate runs.
        mProviderClass = AgendaWidgetProvider.class;
        // Two configuration sections for the agenda widget: features first, then design.
        SECTION_FRAGMENTS = new Class[] {
                AgendaWidgetConfigureFeaturesFragment.class,
                AgendaWidgetConfigureDesignFragment.class };

        super.onCreate(savedInstanceState);
    }
}
