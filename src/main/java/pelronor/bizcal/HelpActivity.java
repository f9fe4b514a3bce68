/*
 * Shows the help screen and, on the app's first start, acts as the entry point into setup.
 * onCreate fills a version footer and reuses the layout's two buttons: one continues through
 * letsgonow, and the other opens widget selection or is hidden with its explanation. While
 * Settings reports a first start, hideSomeWidgets disables most widget providers and records them
 * as off. On a first start, letsgonow clears the flag and moves on to calendar selection,
 * sometimes after asking about reminders; on later visits it just closes.
 */
package pelronor.bizcal;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import pelronor.bizcal.themes.ThemeActivity;

public class HelpActivity extends ThemeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before any content view is set, so this comes before
		// super.onCreate, which is given the layout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState, R.layout.help_activity, 0);
		
		initSaveCancelButtons();

		TextView tv_footer = (TextView)findViewById(R.id.help_footer);
		String v = this.getString(R.string.version);
		try 
		{
			// If the package lookup throws, the exception is swallowed and the footer shows only
			// the version label, with no number.
			v = v + " " + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} 
		catch (Exception ex) { }
		
		tv_footer.setText(v);
		
		// The layout's cancel_button serves as the continue button, relabelled letsgo; save_button
		// below becomes the widgets button.
		Button save = (Button)findViewById(R.id.cancel_button);
		save.setText(R.string.letsgo);
		save.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				letsgonow();
			}});
		
		Button cancel = (Button)findViewById(R.id.save_button);

		if (MenuActions.isAmazonDevice())
		{
			//on Amazon devices hide the widgets button and its explanation
			View ll = findViewById(R.id.save_button_layout);
			ll.setVisibility(View.GONE);
			View div = findViewById(R.id.divider);
			div.setVisibility(View.GONE);
			View tv = findViewById(R.id.widgets_textview);
			tv.setVisibility(View.GONE);
		}
		else
		{
			cancel.setText(R.string.available_widgets);
			cancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) 
				{
					MenuActions.startWidgetsSelectionActivity(HelpActivity.this);
				}});
		}
		
		// This runs on every creation while the first-start flag is still set, so a recreation
		// before letsgonow clears it repeats the same writes.
		if (Settings.getInstance(getApplicationContext()).getFirstStart())
			hideSomeWidgets();
	}
	
	private void letsgonow()
	{
		if (Settings.getInstance(getApplicationContext()).getFirstStart())
		{
			// The flag is cleared before any dialog or activity starts, so coming back here later
			// takes the finish branch.
			Settings.getInstance(getApplicationContext()).setFirstStart(false);
			if (!Settings.getAdMode())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
			    builder.setMessage(HelpActivity.this.getString(R.string.enable_reminders_question));
			    // Not cancelable, so the dialog closes only through Yes or No; both go on to
			    // calendar selection, and only Yes enables reminders first.
			    builder.setCancelable(false);
			    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   Settings.getInstance(HelpActivity.this.getApplicationContext()).enableReminders();
			        	   MenuActions.startCalendarSelectionActivity(HelpActivity.this, true, true);
			                dialog.dismiss();
			           }
			       });
			    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   MenuActions.startCalendarSelectionActivity(HelpActivity.this, true, true);
			                dialog.dismiss();
			           }
			       });
			    AlertDialog alert = builder.create();
			    alert.show();
			}
			else
				MenuActions.startCalendarSelectionActivity(this, true, true);
		}
		else
			finish();
	}
	
	private void hideSomeWidgets()
	{
		//disable unwanted widgets
		Class[] classes = new Class[] { WidgetProvider1x1.class, WidgetProvider2x1.class, WidgetProvider3x1.class, WidgetProvider4x1.class,
										WidgetProvider2x2.class, WidgetProvider3x2.class, WidgetProvider4x2.class,
										WidgetProvider2x3.class, WidgetProvider3x3.class, WidgetProvider4x3.class,
										WidgetProvider2x4.class, WidgetProvider3x4.class, WidgetProvider4x4.class, WidgetProvider5x5.class };
		String[] prefs_names = new String[] { "widget_1x1", "widget_2x1", "widget_3x1", "widget_4x1", 
											  "widget_2x2", "widget_3x2", "widget_4x2", 
											  "widget_2x3", "widget_3x3", "widget_4x3", 
											  "widget_2x4", "widget_3x4", "widget_4x4", "widget_5x5" };
		// The three arrays are parallel by index: entry i of show_widget decides the prefs key and
		// provider class at the same position. By default only index 0 (1x1) and index 12 (4x4)
		// stay enabled.
		boolean show_widget[] = new boolean[] { true, false, false, false,
												false, false, false, 
												false, false, false,
												false, false, true, false };
		// When this device check is true, the 4x4 entry is switched off and the 5x5 entry (index
		// 13) is kept instead.
		if (MenuActions.is_Galaxy_Note())
		{
			show_widget[12] = false;
			show_widget[13] = true;
		}
		
		SharedPreferences.Editor ed = this.getSharedPreferences("WidgetsSelections", Context.MODE_PRIVATE).edit();
		
		// Only disabled entries are written, as false; enabled ones keep whatever the preferences
		// already hold.
		for (int i=0; i<classes.length; i++)
			if (show_widget[i] == false)
				ed.putBoolean(prefs_names[i], show_widget[i]);
		
		ed.commit();
		
		for (int i=0; i<classes.length; i++)
		{
			if (!show_widget[i])
			{
				ComponentName cn = new ComponentName(getApplicationContext(), classes[i]);
				// For example, index 5 disables WidgetProvider3x2; DONT_KILL_APP keeps the running
				// process alive while the component state changes.
				getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
	}

	@Override
	public boolean onMenuOptionSelected(int action) 
	{
		return false;
	}

	@Override
	public void onStart() 
	{
		super.onStart();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}

	@Override
	public int getInitialIconForActionButton(int action) {
		return 0;
	}

	@Override
	public String getActivityName() {
		return "HelpActivity";
	}
	
}
