/*
 * Edits the reminder preferences, reading each from the "reminderSettings" shared preferences and
 * saving them all through settings.saveReminderSettings. The preferences cover notification mode,
 * vibration and its length, ringtone and picker filter, sound repeats, the two snooze times and
 * the LED. onCreate fills each spinner and selects the stored value, turning stored numbers into
 * spinner positions through the static value arrays; saveAndFinish turns positions back into
 * values through the same arrays. Spinner listeners enable or disable dependent controls, and
 * setting the mode to off disables all of them. Per-calendar ringtones, kept as keys of the
 * "individualRingtones" preferences, are listed again on every resume and edited in
 * ReminderSettingsIndividualRingtoneActivity.
 */
package pelronor.bizcal.alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

import pelronor.bizcal.CalendarClass;
import pelronor.bizcal.CalendarEntries;
import pelronor.bizcal.R;
import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

public class ReminderSettingsActivity extends ThemeActivity {
	
	private ActionbarHandler actionbar;

	/**
	 * Holds one inflated row per individual-ringtone key; addIndividualRingtoneItems empties and
	 * refills it.
	 */
	private LinearLayout individualRingtonesLayout;
	
    private Button ringtoneButton;
    /**
     * The chosen sound as a URI string, or null for silent; a stored empty string is read as null,
     * and null is saved back as an empty string.
     */
    private String ringtonePath;
	
    private Spinner notification_mode_spinner;
    /**
     * Mode last seen by the mode listener (0 alarm, 1 status bar, 2 off); the vibration and repeat
     * listeners read it for their enabled states, and the mode listener compares against it to
     * spot a switch from off to on.
     */
    private int notification_mode_current_selection;

    private Spinner vibration_spinner;
    /**
     * Last vibration position; position 2 means no vibration, which disables the length spinner.
     */
    private int vibration_current_selection;

    private Spinner vibration_length_spinner;
    
    private CheckBox use_led_checkbox;
    
    private Spinner ringtone_filter_spinner;
    
    private Spinner repeat_sound_spinner;
    /**
     * Last repeat-interval position; position 0 holds the value 0, which arms no repeats, so it
     * disables the repeat-count spinner.
     */
    private int repeat_sound_current_selection;
    
    private Spinner repeat_sound_max_spinner;

    
    private Spinner snooze_all_spinner;
    
    private Spinner snooze_individual_spinner;

    /**
     * Vibration lengths in milliseconds, indexed by position in the vibration_length_array
     * resource; 0 makes ReminderService use its short default pattern instead of one long buzz.
     */
    private static int vibration_length_array[] = {0, 300, 500, 750, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 15000, 20000, 25000, 30000, 45000, 100000};
    
    /**
     * Repeat intervals in seconds (ReminderRepeatSoundReceiver multiplies by 1000), indexed by
     * position in the repeat_sound_array resource; 0 arms no repeat.
     */
    private static int repeat_sound_array[] = {0, 3, 5, 8, 10, 15, 30, 45, 60, 120, 180, 300, 600, 900, 1200, 1800, 2700, 3600};
    
    /**
     * Snooze values by position in the snooze_array resource; 0 makes the snooze action open a
     * time chooser instead of snoozing at once. ReminderService matches the stored snooze_all
     * value against it to label its action.
     */
    public static int  snooze_array[] = {0, 1, 2, 3, 5, 10, 15, 20, 25, 30, 45, 60, 75, 90, 120, 180, 240, 300, 360, 480, 600, 720, 1080, 1440};
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GeneralActionbar.prepareWindowFeatures(this);
		super.onCreate(savedInstanceState, R.layout.reminder_settings_activity, 1);

		// create actionbar manager
		actionbar = new ActionbarHandler(this, 7, false);
		actionbar.setTitle(R.string.reminder_settings_headline);

		// Each control starts from the stored value, using the same defaults ReminderService falls
		// back to: mode 2, vibration 2, snooze_all 5, repeat_sound 0, repeat count 1, LED on.
		SharedPreferences preferences = context.getSharedPreferences("reminderSettings", Context.MODE_PRIVATE);

		// get notification mode
        notification_mode_current_selection = preferences.getInt("notification_mode", 2);
		
		// handle vibration length spinner
        vibration_length_spinner = (Spinner) findViewById(R.id.vibration_length_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.vibration_length_array, R.layout.simple_spinner);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		
		vibration_length_spinner.setAdapter(adapter);
        // A stored length missing from the array selects position 0.
        vibration_length_spinner.setSelection(getVibrationLengthPosition(preferences.getInt("vibration_length", 0)));
		
		// handle vibration spinner
        vibration_spinner = (Spinner) findViewById(R.id.vibration_spinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.vibration_array, R.layout.simple_spinner);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		
		vibration_spinner.setAdapter(adapter);
        vibration_current_selection = preferences.getInt("vibration", 2);
        // The stored vibration setting is used directly as the position: 0 always, 1 only when the
        // ringer is silent or on vibrate, 2 never.
        vibration_spinner.setSelection(vibration_current_selection);
        vibration_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
            public void onItemSelected(AdapterView parentView, View childView, int position, long id) {
                // A length only matters when vibration is on and reminders are not off.
                vibration_length_spinner.setEnabled(position != 2 && notification_mode_current_selection != 2);
                vibration_current_selection = position;
            }

            @Override
            public void onNothingSelected(AdapterView arg0) {
            }
        });
		
        // handle repeat sound max spinner
        repeat_sound_max_spinner = (Spinner) findViewById(R.id.repeat_sound_max_spinner);
        adapter = new ArrayAdapter<CharSequence>(this, R.layout.simple_spinner);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		
    	String times = getString(R.string.repeat_times);
		// Builds 50 items, where position p stands for p+1 repeats; a stored 3 therefore selects
		// position 2, and saveAndFinish adds the one back.
		for (int i=1; i<=50; i++) {
			if (i == 1) adapter.add(String.valueOf(i) + " " + getString(R.string.repeat_time));
			else adapter.add(String.valueOf(i) + " " + times);
		}
		repeat_sound_max_spinner.setAdapter(adapter);
		repeat_sound_max_spinner.setSelection(preferences.getInt("repeat_sound_max", 1) - 1);

		// handle repeat sound spinner
        repeat_sound_spinner = (Spinner) findViewById(R.id.repeat_sound_spinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.repeat_sound_array, R.layout.simple_spinner);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		
		repeat_sound_spinner.setAdapter(adapter);
        repeat_sound_current_selection = getRepeatSoundPosition(preferences.getInt("repeat_sound", 0));             
        repeat_sound_spinner.setSelection(repeat_sound_current_selection);
        repeat_sound_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
            public void onItemSelected(AdapterView parentView, View childView, int position, long id) {
                // The repeat count only matters when an interval other than 0 is chosen and
                // reminders are not off.
                repeat_sound_max_spinner.setEnabled(position != 0 && notification_mode_current_selection != 2);
                repeat_sound_current_selection = position;
            }

            @Override
            public void onNothingSelected(AdapterView arg0) {
            }
        });

		// handle LED checkbox
        use_led_checkbox = (CheckBox) findViewById(R.id.use_led_checkbox);
        use_led_checkbox.setChecked(preferences.getBoolean("use_led", true));
		
		// handle ringtone filter spinner
        ringtone_filter_spinner = (Spinner) findViewById(R.id.ringtone_filter_spinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.ringtone_filter_array, R.layout.simple_spinner);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		
		ringtone_filter_spinner.setAdapter(adapter);
		// The stored filter is used directly as the position, which selectRingtone reads as the
		// kind of picker to open.
		ringtone_filter_spinner.setSelection(preferences.getInt("ringtone_filter", 1));

		// handle ringtone selection button
		ringtoneButton = (Button) findViewById(R.id.ringtone_button);
		ringtoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectRingtone();
			}
		});
		
		// get saved ringtone
		ringtonePath = preferences.getString("ringtone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		// An empty stored string marks silent, shown on the button as such.
		if (ringtonePath.length() == 0) ringtonePath = null;

		// set button text
		if (ringtonePath == null) ringtoneButton.setText(R.string.silent);
		else ringtoneButton.setText(getRingtoneString(ringtonePath));

		// handle snooze all spinner
        snooze_all_spinner = (Spinner) findViewById(R.id.snooze_all_spinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.snooze_array, R.layout.simple_spinner);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		
		snooze_all_spinner.setAdapter(adapter);
		snooze_all_spinner.setSelection(getSnoozePosition(preferences.getInt("snooze_all", 5)));

		// handle snooze individual spinner
        snooze_individual_spinner = (Spinner) findViewById(R.id.snooze_individual_spinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.snooze_array, R.layout.simple_spinner);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		
		snooze_individual_spinner.setAdapter(adapter);
		// Individual snooze defaults to 0, the choose-the-time entry; snooze all defaults to 5.
		snooze_individual_spinner.setSelection(getSnoozePosition(preferences.getInt("snooze_individual", 0)));

		// handle individual ringtones
		individualRingtonesLayout = (LinearLayout) findViewById(R.id.individual_ringtones_layout);
		
		// handle add individual ringtone button
		Button addIndividualRingtoneButton = (Button) findViewById(R.id.add_ringtone_button);
		// The add and edit buttons open the same editor, which without an "id" extra starts a new
		// entry.
		addIndividualRingtoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addRingtone();
			}
		});
		
		// handle notification mode spinner
        notification_mode_spinner = (Spinner) findViewById(R.id.notification_mode_spinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.notification_mode_array, R.layout.simple_spinner);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		
		notification_mode_spinner.setAdapter(adapter);
        notification_mode_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
            public void onItemSelected(AdapterView parentView, View childView, int position, long id) {
                // Every control is disabled while the mode is off; the length and count spinners
                // also depend on the vibration and repeat selections.
                vibration_length_spinner.setEnabled(position != 2 && vibration_current_selection != 2);
                vibration_spinner.setEnabled(position != 2);
                repeat_sound_spinner.setEnabled(position != 2);
                repeat_sound_max_spinner.setEnabled(position != 2 && repeat_sound_current_selection != 0);
                use_led_checkbox.setEnabled(position != 2);
                ringtone_filter_spinner.setEnabled(position != 2);
                ringtoneButton.setEnabled(position != 2);
                snooze_all_spinner.setEnabled(position != 2);
                snooze_individual_spinner.setEnabled(position != 2);
                addIndividualRingtoneButton.setEnabled(position != 2);
                
                // Only a change from off to another mode shows the notice; the first selection
                // equals the stored mode, so opening the screen shows nothing.
                if (notification_mode_current_selection == 2 && position != 2) {
	        		AlertDialog.Builder dialog = new AlertDialog.Builder(ReminderSettingsActivity.this);
	        		dialog.setInverseBackgroundForced(true);
	        		dialog.setMessage(context.getString(R.string.notifications_enabled_message));
	        		dialog.setNeutralButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) {
	        				dialog.cancel();
	        			}
	        		});
	        		AlertDialog alert = dialog.create();
	        		alert.show();
                }

                // Updated only after the comparison above, which needs the previous mode.
                notification_mode_current_selection = position;
            }

            @Override
            public void onNothingSelected(AdapterView arg0) {
            }
        });
        // Selected only after the listener is attached, so the listener sets the enabled states
        // for the stored mode.
        notification_mode_spinner.setSelection(notification_mode_current_selection);
	}

	private void addIndividualRingtoneItems() {
		// Rows are rebuilt from scratch each time, so a deleted key or a change made in the editor
		// never leaves a stale row.
		individualRingtonesLayout.removeAllViews();
		
		SharedPreferences preferences = context.getSharedPreferences("individualRingtones", Context.MODE_PRIVATE);
		// Each key is a calendar id; only the keys are read here.
		final Set<String> keys = preferences.getAll().keySet();
		if (!keys.isEmpty()) {
			// load calendar list
	        ArrayList<CalendarClass> displayList =  CalendarEntries.loadCalendar(context, false, false, false);
			
	        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        for (final String key : keys) {
	        	
	        	String name = "";
				for (CalendarClass cal : displayList) {
					if (cal.getID().equals(key)) {
						name = cal.getName();
						break;
					}
				}
				// A key that matches no loaded calendar still gets a row, labelled as not found,
				// so it can still be deleted.
				if (name.length() == 0) name = context.getString(R.string.calendar_not_found);
	        	
	    		// inflate layout
		        View view = inflater.inflate(R.layout.individual_ringtone_item, null);

		        // set calendar name
	    		TextView titleTextview = (TextView) view.findViewById(R.id.ringtone_item_calendar_name);
	    		titleTextview.setText(name);
	    		
	    		// handle delete button
	    		Button deleteButton = (Button) view.findViewById(R.id.delete);
	    		deleteButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View arg0) {
	    				// delete key
	    				SharedPreferences preferences = context.getSharedPreferences("individualRingtones", Context.MODE_PRIVATE);
	    				SharedPreferences.Editor editor = preferences.edit();
	    				editor.remove(key);
	    				// commit writes before returning, so the rebuild below no longer sees the
	    				// removed key.
	    				editor.commit();

	    				addIndividualRingtoneItems();
	    			}
	    		});
	    		
	    		// handle edit button
	    		Button editButton = (Button) view.findViewById(R.id.edit);
	    		editButton.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View arg0) {
	    				Intent intent = new Intent(ReminderSettingsActivity.this, ReminderSettingsIndividualRingtoneActivity.class);
	    				// Passes the calendar id so the editor opens that calendar's entry.
	    				intent.putExtra("id", key);
	    				startActivity(intent);
	    			}
	    		});

	    		// add view
		        individualRingtonesLayout.addView(view);
	        }
		}
		
		// scroll to the bottom when returning from the individual ringtone settings
		if (settings.getLastActivity().equals("ReminderSettingsIndividualRingtoneActivity")) {
			// Scrolls only when the last recorded activity is the ringtone editor; posting waits
			// until the new rows are laid out, so the scroll reaches the real bottom.
			final ScrollView scrollView = (ScrollView) findViewById(R.id.reminder_settings_scrollview);
			scrollView.post(new Runnable() { 
				public void run() { 
					scrollView.fullScroll(View.FOCUS_DOWN);
					} 
				}); 
		}
}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so entries added or edited in the editor show when the user comes
		// back.
		addIndividualRingtoneItems();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// get settings
		pelronor.bizcal.Settings settings = pelronor.bizcal.Settings.getInstance(context);
		// Stores this screen's name; addIndividualRingtoneItems checks the same setting before
		// scrolling.
		settings.setLastActivity("ReminderSettingsActivity");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri uri = null;
		// Request 0 is the system ringtone picker; a null picked URI means silent was chosen.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) this.ringtonePath = uri.toString();
            else this.ringtonePath = null;
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
        	// Request 1 is the audio file chooser; without a URI the previous sound is kept and an
        	// error toast is shown.
        	if (data != null) uri = data.getData();
        	if (uri != null) this.ringtonePath = uri.toString();
            else Toast.makeText(context, getString(R.string.error_custom_sound), Toast.LENGTH_SHORT).show();
        }
		
		// set button text
		if (this.ringtonePath == null) {
			// Shows silent only after the picker; after a failed file choice the button keeps its
			// text.
			if (requestCode == 0) ringtoneButton.setText(R.string.silent);
		} else ringtoneButton.setText(getRingtoneString(this.ringtonePath));
	}
	
	public static String getRingtoneString(String ringtonePath) {
		String result = ringtonePath;
		
		int pos = result.indexOf("/");
		for (int i = 0; i < 3 && pos != -1; ++i) {
			int inc = 1;
			if (result.length() > pos + inc) {
				result = result.substring(pos + inc);
				pos = result.indexOf("/");
			} else break;
		}
		
		// A remainder under 10 characters is too short to tell sounds apart, so the full path is
		// shown instead.
		if (result.length() < 10) result = ringtonePath;
		return result;
	}
	
	private void addRingtone() {
		Intent intent = new Intent(this, ReminderSettingsIndividualRingtoneActivity.class);
		startActivity(intent);
	}
	
	private void selectRingtone() {
		Intent intent = new Intent();

		// Filter positions: 0 alarm sounds, 1 notification sounds, 2 ringtones, 3 any audio file;
		// the item's text becomes the chooser title.
		int position = ringtone_filter_spinner.getSelectedItemPosition();
		String title = (String) ringtone_filter_spinner.getSelectedItem();
		
		Uri defaultURI = null;
		int type = -1;
        if (position == 3) {
        	// A generic content chooser is used for arbitrary audio files, with request code 1 so
        	// onActivityResult tells it from the picker.
        	intent = new Intent(Intent.ACTION_GET_CONTENT);
        	intent.setType("audio/*");
        	startActivityForResult(Intent.createChooser(intent, title) , 1);
        } else {
	        if (position == 0) {
	        	type = RingtoneManager.TYPE_ALARM;
	        	defaultURI = Settings.System.DEFAULT_ALARM_ALERT_URI;
	        } else if (position == 1) {
	        	type = RingtoneManager.TYPE_NOTIFICATION;
	        	defaultURI = Settings.System.DEFAULT_NOTIFICATION_URI;
	        } else if (position == 2) {
	        	type = RingtoneManager.TYPE_RINGTONE;
	        	defaultURI = Settings.System.DEFAULT_RINGTONE_URI;
	        }
	
	        // Any position outside 0 to 3 opens nothing.
	        if (type != -1) {
	        	intent.setAction(RingtoneManager.ACTION_RINGTONE_PICKER);
	        	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type);
	        	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
	        	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultURI);
	        	// Passing the current sound lets the picker mark it; null when silent.
	        	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, this.ringtonePath != null ? Uri.parse(this.ringtonePath) : null);
	        	startActivityForResult(intent, 0);
	        }
        }
	}
	
	/**
	 * Linear search; a value missing from the array, such as one saved with another list, selects
	 * position 0. The two helpers below work the same way on their arrays.
	 */
	private int getVibrationLengthPosition(int value) {
		for (int i = 0; i < vibration_length_array.length; ++i) {
			if (vibration_length_array[i] == value) return i;
		}

		return 0;
	}
	
	private int getRepeatSoundPosition(int value) {
		for (int i = 0; i < repeat_sound_array.length; ++i) {
			if (repeat_sound_array[i] == value) return i;
		}

		return 0;
	}
	
	private int getSnoozePosition(int value) {
		for (int i = 0; i < snooze_array.length; ++i) {
			if (snooze_array[i] == value) return i;
		}

		return 0;
	}
	
	@Override
	public void saveAndFinish() {
		super.saveAndFinish();
		// Null is saved as an empty string, which both onCreate and ReminderService read as
		// silent.
		if (this.ringtonePath == null) this.ringtonePath = "";
		// Positions become values again through the same arrays used in onCreate; the repeat count
		// is the position plus one.
		settings.saveReminderSettings(
				notification_mode_spinner.getSelectedItemPosition(),
				vibration_spinner.getSelectedItemPosition(), 
				vibration_length_array[vibration_length_spinner.getSelectedItemPosition()], 
				this.ringtonePath, 
				ringtone_filter_spinner.getSelectedItemPosition(), 
				repeat_sound_array[repeat_sound_spinner.getSelectedItemPosition()], 
				repeat_sound_max_spinner.getSelectedItemPosition() + 1, 
				snooze_array[snooze_all_spinner.getSelectedItemPosition()], 
				snooze_array[snooze_individual_spinner.getSelectedItemPosition()], 
				use_led_checkbox.isChecked());
		finish();
	}

	@Override
	public String getActivityName() {
		// The same name onPause stores through setLastActivity.
		return "ReminderSettingsActivity";
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
    
        actionbar.filterMenu(menu);
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuOptionSelected(item.getItemId());
	}

	@Override
	public boolean onMenuOptionSelected(int id) {
		// Help is handled here; the home button saves and closes like back.
		if (id == R.id.menu_help) {
			showHelp();
			return true;
		} else if (id == android.R.id.home) {
			// go back in actionbar
			saveAndFinish();
			finish();
			return true;
		}

		return false;
	}

	@Override
	public int getInitialIconForActionButton(int buttonId) {
		// Only the help item gets an icon attribute; -1 for any other button.
		if (buttonId == R.id.menu_help) return R.attr.icon_action_help;
		else return -1;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back key event saves and closes; repeated events from holding the key go
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveAndFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	
}
