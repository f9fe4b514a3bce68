/*
 * Configures the month widget by naming its provider and its three settings sections, then leaves
 * building the screen to the shared base activity.
 */
package pelronor.bizcal.appwidget.holo.month;

import android.annotation.TargetApi;
import android.os.Bundle;

import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureActivity;
import pelronor.bizcal.appwidget.holo.MonthWidgetProvider;

@TargetApi(14)
public class MonthWidgetConfigureActivity extends BaseWidgetConfigureActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mProviderClass = MonthWidgetProvider.class;
		SECTION_FRAGMENTS = new Class[] {
				MonthWidgetConfigureFeaturesFragment.class,
				MonthWidgetConfigureAppearanceFragment.class,
				MonthWidgetConfigureAdvancedFragment.class
			};
		
		// Runs last so the provider class and section list above are already set while the base
		// class builds the screen.
		super.onCreate(savedInstanceState);
	}

}
