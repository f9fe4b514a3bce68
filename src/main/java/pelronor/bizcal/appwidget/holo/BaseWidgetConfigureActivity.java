/*
 * Base for widget configuration screens. It reads the widget ID from the launch intent and shows a
 * spinner of three sections in a custom action bar. It replaces the fragment in fragment_container
 * with the class at the chosen position in SECTION_FRAGMENTS, passing the widget ID as
 * "appWidgetId". Subclasses supply SECTION_FRAGMENTS and mProviderClass. The spinner position is
 * remembered per widget in this activity's preferences. updateAndSetResult, run by Done and on
 * every stop, refreshes the widget and returns the widget ID.
 */
package pelronor.bizcal.appwidget.holo;

import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import pelronor.bizcal.R;
import pelronor.bizcal.themes.HoloThemeCustomActionBarTransparentActivity;

public abstract class BaseWidgetConfigureActivity extends HoloThemeCustomActionBarTransparentActivity {

	protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	/**
	 * Spinner labels; SECTION_FRAGMENTS must list the fragment class for each label at the same
	 * index.
	 */
	private static final int[] SECTION_LABELS = new int[] {
		R.string.holo_widget_features,
		R.string.holo_widget_appearance,
		R.string.holo_widget_elements
	};
	
	protected Class mProviderClass;
	protected Class [] SECTION_FRAGMENTS;
	private Spinner mSectionSpinner;
	private int mStartFragment = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The result stays cancelled only if no valid widget ID arrives, since updateAndSetResult
		// overwrites it otherwise.
		setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_holo_configuration_activity);
        
        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // Keyed per widget, for example "mStartFragment42" for widget 42; defaults to the first
        // section.
        mStartFragment = getPreferences(MODE_PRIVATE).getInt("mStartFragment"+mAppWidgetId, 0);
        
        // Runs after mAppWidgetId is set because the initial selection builds a fragment that
        // needs the ID.
        setupActionBar();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
	    // mSectionSpinner is created in setupActionBar, so onCreate must have completed it before
	    // this runs.
	    editor.putInt("mStartFragment"+mAppWidgetId, mSectionSpinner.getSelectedItemPosition());
	    editor.commit();
	}
	
	@Override
	public void onStop() {
		// Leaving the screen in any way still pushes the configuration to the widget and sets the
		// result.
		updateAndSetResult();
		super.onStop();
	}
	
	protected void setupActionBar() {
		final LayoutInflater inflater = getLayoutInflater();
		View titleView = inflater.inflate(R.layout.widget_holo_config_actionbar, null);

		titleView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateAndSetResult();
				finish();
			}
		});

		mSectionSpinner = (Spinner) titleView.findViewById(R.id.section_spinner);
		mSectionSpinner.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return SECTION_LABELS.length;
			}

			@Override
			public Object getItem(int position) {
				return SECTION_LABELS[position];
			}

			@Override
			public long getItemId(int position) {
				// IDs are one-based positions.
				return position + 1;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_item_configure_ab_spinner, parent, false);
				}
				
				((TextView) convertView.findViewById(android.R.id.text1)).setText(getString(SECTION_LABELS[position]));
				return convertView;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_item_configure_ab_spinner_dropdown, parent, false);
				}
				
				((TextView) convertView.findViewById(android.R.id.text1)).setText(getString(SECTION_LABELS[position]));
				return convertView;
			}
			
		});
		
		mSectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, final View view, int position, long id) {
				Class fragmentClass = SECTION_FRAGMENTS[position];
				
				final Fragment oldFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
				
				// Reselecting the section already shown keeps the existing fragment and its state.
				if (oldFragment != null && fragmentClass.equals(oldFragment.getClass())) {
					return;
				}
				

				Fragment fragment;
				try {
					// Needs a public no-argument constructor; reflection failures are rethrown as
					// unchecked exceptions.
					fragment = (Fragment) fragmentClass.newInstance();
					Bundle arguments = new Bundle();
					arguments.putInt("appWidgetId", mAppWidgetId);
					fragment.setArguments(arguments);
					// commitAllowingStateLoss lets the swap proceed even if the activity's state
					// has already been saved.
					getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
			}
		});
		// Restoring the saved position fires the listener above, which loads that section's
		// fragment.
		mSectionSpinner.setSelection(mStartFragment);

        getActionBar().setCustomView(titleView);
	}
	
	protected void updateAndSetResult() {
		// Push updates for this widget to the home screen
        BaseWidgetProvider.updateWidget(mContext, mAppWidgetId, mProviderClass);

        // Make sure we pass back the original appWidgetId
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // A valid ID is sent back so the host treats the widget as configured.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
        }
	}

}
