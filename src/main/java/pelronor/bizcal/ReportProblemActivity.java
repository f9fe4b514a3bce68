/*
 * Collects a problem description and hands it as a plain-text report to an app the user picks from
 * the system share chooser. onCreate reads "event_data" and "title" from the launching intent,
 * adds the title to the heading, and wires the help, send and cancel buttons. getReportEventText
 * builds the body from the typed text plus the sections whose checkboxes are ticked, and
 * sendReport passes that body to the chooser and closes the screen. The checkboxes are read only
 * when send is pressed, so their state at that moment decides what the body holds.
 */
package pelronor.bizcal;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

public class ReportProblemActivity extends ThemeActivity {
	
	private ActionbarHandler actionbarHandler;
	
	private EditText descriptionEditText;
	
	/**
	 * Assigned at the end of onCreate and read only in getReportEventText, where each one adds one
	 * optional section.
	 */
	private CheckBox cb_event_info, cb_version_number, cb_device_specs;
	/**
	 * Preformatted event details from the caller, appended unchanged after a separator when the
	 * event-info box is ticked; null when the extra is absent.
	 */
	private String event_data;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GeneralActionbar.prepareWindowFeatures(this);
		super.onCreate(savedInstanceState, R.layout.report_problem_activity, 2);
		
		event_data = getIntent().getStringExtra("event_data"); 
		String title = getIntent().getStringExtra("title");
		
		TextView tv = (TextView) findViewById(R.id.entryTitle);
		// Appends ": " and the passed title to the layout's heading text, so a heading X and a
		// title Y show as "X: Y".
		tv.setText(tv.getText() + ": " + title);
		
		(actionbarHandler = new ActionbarHandler(this, 8, false)).setTitle(R.string.report_problem);
		
		Button helpButton = (Button) findViewById(R.id.help_report_problem_button);
		helpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelp();
			}
		});
	
		descriptionEditText = (EditText) findViewById(R.id.description_problem_edit_text);
		// keep keyboard hidden when screen opens
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Button saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setText(R.string.send_report);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendReport();
			}
		});
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();				
			}
		});
		
		cb_version_number = (CheckBox) findViewById(R.id.cb_version_number);
		cb_device_specs = (CheckBox) findViewById(R.id.cb_device_specs);
		cb_event_info = (CheckBox) findViewById(R.id.cb_eventinfo);
		
	}

	private String getReportEventText() {
		// Stays empty if the package lookup throws, so the version section is still written but
		// with no value after the label.
		String appversion = "";
		try {
			appversion = getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			// do nothing
		}
		// The body starts with the user's text; each ticked section follows in a fixed order
		// (device specs, app version, event data), and each is preceded by a dashed separator
		// line.
		String template = descriptionEditText.getText().toString() + "\n";
		if (cb_device_specs.isChecked()) {
			template += "--------------------\n";
			template += "Device Specs: \n";
			template += "Timezone: " +  Calendar.getInstance().getTimeZone().getDisplayName() + "\n";
			template += "24-hour format: " + DateFormat.is24HourFormat(this) + "\n";
			template += "Api-Level: " + Build.VERSION.SDK_INT + "\n";
			// The trailing blank line ends the device block before any following separator.
			template += "Device: " + Build.MODEL + " (" + Build.PRODUCT + ", " + Build.MANUFACTURER + ")\n\n";
		}
		if (cb_version_number.isChecked()) {
			template += "--------------------\n";
			template += "Business Calendar Version: " + appversion + "\n";
		}
		if (cb_event_info.isChecked()) {
			template += "--------------------\n";
			template += event_data;
		}
		return template;
	}

	private void sendReport() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_subject));
		sendIntent.putExtra(Intent.EXTRA_TEXT, getReportEventText());
		// EXTRA_EMAIL takes an array of recipient addresses, even for a single recipient.
		sendIntent.putExtra(Intent.EXTRA_EMAIL , new String[] {"report@feedback.example"});
		sendIntent.setType("plain/text");
		// finish runs straight after the chooser is started, without waiting for a result, so the
		// typed description is not kept on this screen.
		startActivity(Intent.createChooser(sendIntent, getString(R.string.send_report)));
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onMenuOptionSelected(int menuItem) {
        // Only the Up button (android.R.id.home) is handled; returning false for anything else
        // leaves the item to default handling.
        switch (menuItem) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Routes framework menu selections through onMenuOptionSelected so both entry points share
		// one switch.
		return onMenuOptionSelected(item.getItemId());
	}

	@Override
	public String getActivityName() {
		return "ReportProblemActivity";
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public int getInitialIconForActionButton(int position) {
		return 0;
	}
}
