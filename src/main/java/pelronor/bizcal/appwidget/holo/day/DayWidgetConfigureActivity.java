/*
 * Sets up the configuration screen for the day widget. It gives the base configure activity the
 * day provider class and three section fragments: features, appearance and advanced.
 */
package pelronor.bizcal.appwidget.holo.day;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import pelronor.bizcal.appwidget.holo.BaseWidgetConfigureActivity;
import pelronor.bizcal.appwidget.holo.DayWidgetProvider;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class DayWidgetConfigureActivity extends BaseWidgetConfigureActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mProviderClass = DayWidgetProvider.class;
		SECTION_FRAGMENTS = new Class[]{
				DayWidgetConfigureFeaturesFragment.class, 
				DayWidgetConfigureAppearanceFragment.class,
				DayWidgetConfigureAdvancedFragment.class				
		};
		// Both fields are assigned before this call, so they are already set when the base
		// onCreate runs.
		super.onCreate(savedInstanceState);
	}


}
