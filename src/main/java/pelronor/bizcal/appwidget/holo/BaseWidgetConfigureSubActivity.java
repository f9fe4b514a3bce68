/*
 * Hosts a BaseWidgetConfigureFragment for one widget. It reads the widget id from the launching
 * intent, passes the id in the fragment's arguments and adds the fragment on first creation. A
 * subclass must assign mConfigureFragment before this onCreate runs, or no fragment is added.
 */
package pelronor.bizcal.appwidget.holo;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.MenuItem;

import pelronor.bizcal.R;
import pelronor.bizcal.themes.HoloThemeTransparentActivity;

public abstract class BaseWidgetConfigureSubActivity extends HoloThemeTransparentActivity {
	
	public BaseWidgetConfigureFragment mConfigureFragment;

	/**
	 * Stays invalid when the intent carries no extras.
	 */
	protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_holo_configuration_activity);

		// Find the widget id from the intent and save it. 
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the arguments are not rebuilt; the restored fragment keeps its own.
		if (mConfigureFragment != null && savedInstanceState == null) {

			Bundle bundle = new Bundle();
			bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			mConfigureFragment.setArguments(bundle);
			
			getFragmentManager().beginTransaction().add(R.id.fragment_container, mConfigureFragment).commitAllowingStateLoss();
		} else if (mConfigureFragment != null) {
			// The fragment manager has already restored the earlier fragment; use that one.
			mConfigureFragment = (BaseWidgetConfigureFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button closes this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
