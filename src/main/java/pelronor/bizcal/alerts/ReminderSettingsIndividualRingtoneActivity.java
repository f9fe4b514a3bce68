/*
 * Lets the user pick a reminder sound for one calendar and stores it in the "individualRingtones"
 * preferences, keyed by calendar ID. Each value is one digit for the filter spinner position
 * followed by the sound URI. onCreate reads any stored value for the calendar named in the "id"
 * extra, fills the calendar and filter spinners, and labels the button with the current sound.
 * selectRingtone opens the system ringtone picker (request code 0) or a chooser for any audio
 * content (request code 1), and onActivityResult updates ringtonePath and the button label from
 * the result. saveAndFinish, reached from the back key and the home button, writes the value.
 */
package pelronor.bizcal.alerts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import pelronor.bizcal.CalendarClass;
import pelronor.bizcal.CalendarEntries;
import pelronor.bizcal.R;
import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

public class ReminderSettingsIndividualRingtoneActivity extends
		ThemeActivity {
	/**
	 * CalendarClass entries from loadCalendar, in the same order as the calendar spinner, so
	 * saveAndFinish can map the selected position back to a calendar ID.
	 */
	private ArrayList calendarArrayList;
	/**
	 * URI string of the chosen sound; null means "Silent" was picked in the ringtone picker, and
	 * it is saved as an empty path.
	 */
	private String ringtonePath;
	private Spinner calendarSpinner;
	private Spinner ringtone_filter_spinner;
	private Button ringtoneButton;
	private ActionbarHandler actionbar;
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GeneralActionbar.prepareWindowFeatures(this);
		int inflateId = R.layout.reminder_settings_individual_ringtone_activity;
		super.onCreate(savedInstanceState, inflateId, 1);
		actionbar = new ActionbarHandler(this, 7, false);
		actionbar.setTitle(R.string.individual_ringtones);
		
		Intent intent = getIntent();
		String calendarId = intent.getStringExtra("id");
		
		// Defaults to position 1, which selectRingtone treats as notification sounds, matching the
		// default notification URI used for a new calendar.
		int ringtone_filter_selection = 1;
		SharedPreferences reminderSounds = context.getSharedPreferences("individualRingtones", MODE_PRIVATE);
		// Unchecked cast: it assumes every stored value is a String.
		Map<String,String> individualRingtones = (Map<String, String>) reminderSounds.getAll();
		
		if(calendarId != null)
		{
			String ringtoneString = individualRingtones.get(calendarId);
			// The stored value's first character is the filter position and the rest is the path,
			// so "1" plus a URI gives filter 1 and that URI; a value of just "1" gives an empty
			// path.
			ringtonePath = ringtoneString.substring(1);
			ringtone_filter_selection = Integer.parseInt(ringtoneString.substring(0,1));
		}else
			ringtonePath = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
		
		
		calendarSpinner = (Spinner) findViewById(R.id.calendar_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		calendarSpinner.setAdapter(adapter);
		calendarArrayList = CalendarEntries.loadCalendar(context, false, false, false);
		// Names are added in list order, so spinner position i names calendarArrayList entry i.
		for(CalendarClass calendar:(ArrayList<CalendarClass>)calendarArrayList)
			adapter.add(calendar.getName());
		if(calendarId != null){
			for(int i = 0;i<calendarArrayList.size();i++)
				if(((CalendarClass)calendarArrayList.get(i)).getID().equals(calendarId)){
					calendarSpinner.setSelection(i);
					break;
			}
			// When editing an existing calendar, the spinner is locked so the preference key
			// cannot change; if no ID matches, the selection stays at position 0.
			calendarSpinner.setEnabled(false);
		}
		
		ringtone_filter_spinner = (Spinner) findViewById(R.id.ringtone_filter_spinner);
		ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(this, R.array.ringtone_filter_array,R.layout.simple_spinner);
		filterAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		ringtone_filter_spinner.setAdapter(filterAdapter);
		// selectRingtone reads positions as 0 alarm, 1 notification, 2 phone ringtone and 3 any
		// audio file.
		ringtone_filter_spinner.setSelection(ringtone_filter_selection);
		
		ringtoneButton = (Button) findViewById(R.id.ringtone_button);
		View.OnClickListener ringtoneClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				selectRingtone();
				
			}
			
		};
		
		ringtoneButton.setOnClickListener(ringtoneClickListener);
		ringtoneButton.setText(ReminderSettingsActivity.getRingtoneString(ringtonePath));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Records this screen as the last activity in the app's Settings singleton.
		pelronor.bizcal.Settings.getInstance(context).setLastActivity("ReminderSettingsIndividualRingtoneActivity");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If code comes from ringtone picker, get the picked ringtone
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// A null picked URI means the user chose Silent, so the path becomes null.
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			ringtonePath = uri != null ? uri.toString() : null;
		}
		
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			if (uri != null) {
				ringtonePath = uri.toString();
			}
			else {
				// With no URI returned, the previous path is kept and only an error toast is
				// shown.
				Toast.makeText(context, getString(R.string.error_custom_sound), Toast.LENGTH_SHORT).show();
			}
		}
		
		// If audio path is null, set ringtone to "Silent". Otherwise, set
		// ringtone to the selected track
		if (ringtonePath == null) {
			// Only a picker result relabels as Silent; a cancelled or failed pick leaves the path
			// unchanged and the button shows it again.
			if (requestCode == 0) {
				ringtoneButton.setText(R.string.silent);
			}
		}
		else {
			ringtoneButton.setText(ReminderSettingsActivity.getRingtoneString(ringtonePath));
		}
	}
	
	// Launches the selected ringtone filter activity
	private void selectRingtone() {
		// Initialize variables
		Intent intent = new Intent();
		int ringtoneSpinnerPos = ringtone_filter_spinner.getSelectedItemPosition();
		String ringtoneTitle = (String) ringtone_filter_spinner.getSelectedItem();
		// Always null, so when no path is set the picker opens with nothing preselected.
		Uri currentRingtone = null;
		// -1 marks that no ringtone picker should open, as for the custom-audio case or a position
		// outside 0 to 3.
		int ringtoneMediaType = -1;
		Uri defaultUri = null;
		
		// Find audio path of selected ringtone
		switch (ringtoneSpinnerPos) {
		case 0:
			// If ringtone is for alarms, get the alarm ringtone
			ringtoneMediaType = RingtoneManager.TYPE_ALARM;
			defaultUri = Settings.System.DEFAULT_ALARM_ALERT_URI;
			break;
		case 1:
			// If ringtone is for notifications, get the notifications ringtone
			ringtoneMediaType = RingtoneManager.TYPE_NOTIFICATION;
			defaultUri = Settings.System.DEFAULT_NOTIFICATION_URI;
			break;
		case 2:
			// If ringtone is for phone calls, get the phone call ringtone
			ringtoneMediaType = RingtoneManager.TYPE_RINGTONE;
			defaultUri = Settings.System.DEFAULT_RINGTONE_URI;
			break;
		case 3:
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("audio/*");
			// Opens a chooser for any audio content; the result comes back with request code 1,
			// and ringtoneMediaType stays -1 so the picker block below is skipped.
			startActivityForResult(Intent.createChooser(intent, ringtoneTitle), 1);
			break;
		}
		
		if (ringtoneMediaType != -1) {
			// Show ringtone picker
			intent.setAction(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneMediaType);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, ringtoneTitle);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri);
			// Passing the current path preselects it in the picker.
			if (ringtonePath != null)
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtonePath));
			else {
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
			}
			// Request code 0 tells onActivityResult to read EXTRA_RINGTONE_PICKED_URI.
			startActivityForResult(intent, 0);
		}
	}
	
	@Override
	public void saveAndFinish() {
		super.saveAndFinish();
		
		// A silent choice is stored as the filter digit alone, for example "0".
		if(ringtonePath == null)
			ringtonePath = "";
		
		SharedPreferences reminderSounds = context.getSharedPreferences("individualRingtones", MODE_PRIVATE);
		SharedPreferences.Editor editor = reminderSounds.edit();
		CalendarClass calendar = (CalendarClass) calendarArrayList.get(calendarSpinner.getSelectedItemPosition());
		editor.putString(calendar.getID(), ""+ringtone_filter_spinner.getSelectedItemPosition()+ringtonePath);
		// commit writes synchronously, so the value is saved before the activity finishes.
		editor.commit();
		finish();
	}
	
	@Override
	public String getActivityName() {
		// Same name that onPause records as the last activity.
		return "ReminderSettingsIndividualRingtoneActivity";
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		actionbar.filterMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuOptionSelected(item.getItemId());
	}
	
	@Override
	public boolean onMenuOptionSelected(int item) {
		if(item == R.id.menu_help){
			showHelp();
			return true;
		}else if(item == android.R.id.home){
			saveAndFinish();
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	public int getInitialIconForActionButton(int item) {
		// Only the help item has an action icon; -1 means none.
		if(item == R.id.menu_help)
			return R.attr.icon_action_help;
		return -1;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press saves and consumes the event, so the default back handling does not
		// run; repeats from a held key fall through to it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveAndFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
