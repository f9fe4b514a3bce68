/*
 * Registers the agenda widget's provider class and its three settings sections (features,
 * appearance, advanced) before handing control to the shared widget configuration screen.
 */
package pelronor.bizcal.appwidget.holo.agenda;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import pelronor.bizcal.appwidget.holo.AgendaWidgetProvider;
import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureActivity;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AgendaWidgetConfigureActivity extends BaseWidgetConfigureActivity {

	@Override
  public void onCreate(Bundle savedInstanceState) {
		mProviderClass = AgendaWidgetProvider.class;
		SECTION_FRAGMENTS = new Class[] {
				AgendaWidgetConfigureFeaturesFragment.class,
				AgendaWidgetConfigureAppearanceFragment.class,
				AgendaWidgetConfigureAdvancedFragment.class};
    // Both fields are assigned before this call, so they are already set when the base class's
    // onCreate runs.
    super.onCreate(savedInstanceState);
  }
}
