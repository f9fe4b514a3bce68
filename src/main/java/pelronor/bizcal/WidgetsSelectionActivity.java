/*
 * Lets the user choose which home-screen widget sizes the app offers. The adapter loads fourteen
 * on/off flags from the shared "WidgetsSelections" preferences and shows one checkbox row per
 * size. Each row's listener writes straight into that same array. When the user leaves with Back
 * or the home button, saveAndFinish stores the flags and enables or disables the matching widget
 * provider components. Index i means the same size in the names array, the preference keys and the
 * provider class array, so all three must keep the same order and length.
 */
package pelronor.bizcal;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

public class WidgetsSelectionActivity extends ThemeActivity {
	
	ActionbarHandler actionbar;
	private WidgetsAdapter adapter;
	protected int appWidgetId;
	protected int widgetType;
	protected SharedPreferences shaPref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GeneralActionbar.prepareWindowFeatures(this);
		super.onCreate(savedInstanceState, R.layout.widgets_selection_activity, 1);
		actionbar = new ActionbarHandler(this, 7, false);
		actionbar.setTitle(R.string.available_widgets);
		
		Intent mIntent = getIntent();
		// Without the standard extra, the id falls back to INVALID_APPWIDGET_ID, and the
		// preferences file below is then named after that value.
		appWidgetId = mIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		widgetType = getIntent().getIntExtra("widget_type", 0);
		shaPref = context.getSharedPreferences("Widget" + appWidgetId, Context.MODE_PRIVATE);
		
		TextView hintText = (TextView)findViewById(R.id.hint_widget_selection_text);
		hintText.setText(R.string.hint_widget_selection_ics);
		
		ListView lv = (ListView) findViewById(R.id.widgetsListview);
		adapter = new WidgetsAdapter();
		lv.setAdapter(adapter);
		lv.setScrollbarFadingEnabled(false);
	}
	
	@Override
	public void saveAndFinish() {
		super.saveAndFinish();
		// This is the adapter's own array, not a copy, so it already holds every checkbox change
		// made in the list.
		Boolean[] widgetSelections = adapter.getWidgetsSelections();
		SharedPreferences sharedPref = context.getSharedPreferences("WidgetsSelections", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		
		// Keys are written in index order, the same order the adapter constructor reads them; for
		// example, index 4 is the 2x2 size in both places.
		editor.putBoolean("widget_1x1", widgetSelections[0]);
		editor.putBoolean("widget_2x1", widgetSelections[1]);
		editor.putBoolean("widget_3x1", widgetSelections[2]);
		editor.putBoolean("widget_4x1", widgetSelections[3]);
		editor.putBoolean("widget_2x2", widgetSelections[4]);
		editor.putBoolean("widget_3x2", widgetSelections[5]);	
		editor.putBoolean("widget_4x2", widgetSelections[6]);
		editor.putBoolean("widget_2x3", widgetSelections[7]);
		editor.putBoolean("widget_3x3", widgetSelections[8]);
		editor.putBoolean("widget_4x3", widgetSelections[9]);
		editor.putBoolean("widget_2x4", widgetSelections[10]);
		editor.putBoolean("widget_3x4", widgetSelections[11]);
		editor.putBoolean("widget_4x4", widgetSelections[12]);
		editor.putBoolean("widget_5x5", widgetSelections[13]);
		
		// commit writes synchronously, so the flags are stored before the components are switched
		// and the activity finishes.
		editor.commit();
		
		// Must stay in the same order as the keys above, because the loop below uses one index i
		// for both this array and widgetSelections.
		Class[] widgetClasses = new Class[] {
				WidgetProvider1x1.class, WidgetProvider2x1.class, WidgetProvider3x1.class, WidgetProvider4x1.class,
				WidgetProvider2x2.class, WidgetProvider3x2.class, WidgetProvider4x2.class, WidgetProvider2x3.class,
				WidgetProvider3x3.class, WidgetProvider4x3.class, WidgetProvider2x4.class, WidgetProvider3x4.class,
				WidgetProvider4x4.class, WidgetProvider5x5.class};
		for (int i = 0; i < widgetSelections.length; i++) {
			int enabledValue = 0;
			// A checked size maps to ENABLED and an unchecked one to DISABLED, so no provider is
			// ever left in its manifest default state after saving.
			if (widgetSelections[i]) {
				enabledValue = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
			} else {
				enabledValue = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			}

			ComponentName provider = new ComponentName(getApplicationContext(), widgetClasses[i]);
			PackageManager pm = getPackageManager();
			// DONT_KILL_APP keeps the app process running while each component state changes, so
			// the loop and the finish() call can complete.
			pm.setComponentEnabledSetting(provider, enabledValue, 
					PackageManager.DONT_KILL_APP);
		}
		
		finish();
	}
	
	@Override
	public String getActivityName() {
		return "WidgetsSelectionActivity";
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_settings, menu);
		return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
		// Shares the item-id dispatch in onMenuOptionSelected.
		return onMenuOptionSelected(itemId);
    }
    
    @Override
	public boolean onMenuOptionSelected(int itemId) {
		if (itemId == R.id.menu_help) {
			showHelp();
			return true;
		} else if (itemId == android.R.id.home) {
			saveAndFinish();
			finish();
			return true;
		} 
		return false;
	}
	
	@Override 
	public int getInitialIconForActionButton(int actionButtonId) {
		if (actionButtonId == R.id.menu_help)
			return R.attr.icon_action_help;
		// -1 means this activity has no initial icon for the given button.
		return -1;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first press saves; auto-repeat events from a held key go to the default
    	// handling.
    	if (keyCode == KeyEvent.KEYCODE_BACK
    			&& event.getRepeatCount() == 0) {
			saveAndFinish();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    //////////////// Adapters ////////////////
    
    private class WidgetsAdapter extends BaseAdapter {
		
		/**
		 * One flag per size, indexed like widgetsNames; the activity reads it through
		 * getWidgetsSelections when saving.
		 */
		private Boolean[] widgetsSelections;
		
		private String[] widgetsNames = {
				getString(R.string.widget_1x1),
				getString(R.string.widget_2x1),
				getString(R.string.widget_3x1),
				getString(R.string.widget_4x1),
				getString(R.string.widget_2x2),
				getString(R.string.widget_3x2),
				getString(R.string.widget_4x2),
				getString(R.string.widget_2x3),
				getString(R.string.widget_3x3),
				getString(R.string.widget_4x3),
				getString(R.string.widget_2x4),
				getString(R.string.widget_3x4),
				getString(R.string.widget_4x4),
				getString(R.string.widget_5x5)
		};
		
		public WidgetsAdapter() {
			SharedPreferences sharedPref = context.getSharedPreferences("WidgetsSelections", Context.MODE_PRIVATE);
			// A size that was never saved defaults to true, so on first use every size is shown as
			// checked.
			widgetsSelections = new Boolean[14];
			widgetsSelections[0] = sharedPref.getBoolean("widget_1x1", true);
			widgetsSelections[1] = sharedPref.getBoolean("widget_2x1", true);
			widgetsSelections[2] = sharedPref.getBoolean("widget_3x1", true);
			widgetsSelections[3] = sharedPref.getBoolean("widget_4x1", true);
			widgetsSelections[4] = sharedPref.getBoolean("widget_2x2", true);
			widgetsSelections[5] = sharedPref.getBoolean("widget_3x2", true);
			widgetsSelections[6] = sharedPref.getBoolean("widget_4x2", true);
			widgetsSelections[7] = sharedPref.getBoolean("widget_2x3", true);
			widgetsSelections[8] = sharedPref.getBoolean("widget_3x3", true);
			widgetsSelections[9] = sharedPref.getBoolean("widget_4x3", true);
			widgetsSelections[10] = sharedPref.getBoolean("widget_2x4", true);
			widgetsSelections[11] = sharedPref.getBoolean("widget_3x4", true);
			widgetsSelections[12] = sharedPref.getBoolean("widget_4x4", true);
			widgetsSelections[13] = sharedPref.getBoolean("widget_5x5", true);
		}
		
		public int getCount() {
			return widgetsNames.length;
		}
		
		@Override
		public Object getItem(int position) {
			return widgetsNames[position];
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public Boolean[] getWidgetsSelections(){
			return widgetsSelections;
		}
		
		@Override
		public View getView(final int pos, View inView, ViewGroup parent) {
			// Get layout inflater
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflate simple item 
			View item = inflater.inflate(R.layout.widget_list_item, null);
			
			// Get text view and set widget name
			TextView txt = (TextView)item.findViewById(R.id.widgetName);
			// Strips a fixed prefix from the stored name so the row shows only the size label.
			txt.setText(widgetsNames[pos].replace("Business Cal ", ""));
			
			// Get text view and set widget hint
			TextView txtHint = (TextView)item.findViewById(R.id.widgetHint);
			// Position 0 (1x1) gets the first hint, positions 1–3 (the other single-row sizes) get
			// the second, and every larger size gets the third.
			if (pos == 0) {
				txtHint.setText(getString(R.string.widget_hint_1));
			} else if (pos < 4) {
				txtHint.setText(getString(R.string.widget_hint_2));
			} else {
				txtHint.setText(getString(R.string.widget_hint_3));
			}
			
			// Get check box and set checked value
			android.widget.CompoundButton.OnCheckedChangeListener listener =  new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// pos is captured per row, so each listener updates only its own slot in the
					// shared array.
					widgetsSelections[pos] = isChecked;
				}
			};
			CheckBox checkBox = (CheckBox)item.findViewById(R.id.widgetSelected);
			checkBox.setChecked(widgetsSelections[pos]);
			// The listener is attached after setChecked, so filling in the initial state does not
			// trigger a write back into the array.
			checkBox.setOnCheckedChangeListener(listener);
			
			return item;
		}
	}
}
