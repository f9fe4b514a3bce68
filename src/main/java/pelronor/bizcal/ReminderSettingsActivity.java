/*
 * Edits the reminder preferences. On creation it reads the "reminderSettings" preferences and
 * turns stored vibration-length, repeat and snooze values into spinner positions through the
 * static lookup arrays. On back or home, saveAndFinish turns the positions back into values
 * through the same arrays and passes them to settings.saveReminderSettings. The notification-mode
 * spinner enables or disables every other control, and the vibration and repeat spinners also gate
 * their dependent spinners through shared current-selection fields. The chosen sound is kept in
 * ringtonePath, set from the system ringtone picker or an audio content chooser. Per-calendar
 * ringtones from the "individualRingtones" preferences are relisted on every resume.
 */
package pelronor.bizcal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

public class ReminderSettingsActivity extends ThemeActivity {
	public static final String ACTIVITY_NAME = "ReminderSettingsActivity";
	/**
	 * These values are compared directly with notification_mode_spinner positions, so they must
	 * match the item order of R.array.notification_mode_array.
	 */
	public static final int NOTIFICATION_MODE_ALARM = 0; 
	public static final int NOTIFICATION_MODE_STATUS_BAR_NOTIFICATION = 1; 
	public static final int NOTIFICATION_MODE_OFF = 2; 
	/**
	 * Compared with vibration_spinner positions, so they follow the item order of
	 * R.array.vibration_array.
	 */
	public static final int VIBRATE_ALWAYS = 0; 
	public static final int VIBRATE_ONLY_WHEN_SILENT= 1;
	public static final int VIBRATE_NEVER = 2; 
	/**
	 * Compared with ringtone_filter_spinner positions in selectRingtone, so they follow the item
	 * order of R.array.ringtone_filter_array.
	 */
	private static final int FILTER_ALARM_SOUNDS = 0; 
	private static final int FILTER_NOTIFICATION_SOUNDS = 1;
	private static final int FILTER_PHONE_RINGER_SOUNDS = 2; 
	private static final int FILTER_CUSTOM_SOUNDS = 3;

	/**
	 * Entry i is the stored value for spinner position i, so each array needs one entry per item
	 * of its string-array resource, in the same order; saveAndFinish indexes these arrays by the
	 * selected position.
	 */
	private static int [] vibration_length_array = {0, 300, 500, 750, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 15000, 20000, 25000, 30000, 45000, 100000};
	private static int [] repeat_sound_array = {0, 3, 5, 8, 10, 15, 30, 45, 60, 120, 180, 300, 600, 900, 1200, 1800, 2700, 3600};
	/**
	 * Shared by both snooze spinners, which use the same R.array.snooze_array resource.
	 */
	public static int [] snooze_array = {0, 1, 2, 3, 5, 10, 15, 20, 25, 30, 45, 60, 75, 90, 120, 180, 240, 300, 360, 480, 600, 720, 1080, 1440};
	
	private Spinner vibration_length_spinner; 
	private Spinner vibration_spinner;
	private Spinner ringtone_filter_spinner;
	private Spinner repeat_sound_spinner;
	private Spinner repeat_sound_max_spinner;
	private Spinner snooze_all_spinner;	
	private Spinner snooze_individual_spinner;	
	private LinearLayout individualRingtonesLayout;
	private Spinner notification_mode_spinner;
	private String ringtonePath;
	private Button ringtoneButton;
	/**
	 * Last applied mode. The mode listener reads it to spot a change away from OFF, and the
	 * vibration and repeat listeners read it to decide whether their dependent spinner stays
	 * enabled.
	 */
	private int notification_mode_current_selection;
	private int vibration_current_selection;
	private int repeat_sound_current_selection;	
	private ActionbarHandler actionbar;
	
	private static final int REQUESTCODE_RINGTONE_PICKER = 0;
	private static final int REQUESTCODE_CUSTOM_SOUND_PICKER = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GeneralActionbar.prepareWindowFeatures(this);
		super.onCreate(savedInstanceState,R.layout.reminder_settings_activity, 1);

		actionbar = new ActionbarHandler(this, 7, false);
		actionbar.setTitle(R.string.reminder_settings_headline);

		SharedPreferences pref = context.getSharedPreferences("reminderSettings", Context.MODE_PRIVATE);

		// Defaults to OFF when nothing is stored. It is only applied to the spinner at the end of
		// onCreate, after the mode listener is attached.
		notification_mode_current_selection = pref.getInt("notification_mode", NOTIFICATION_MODE_OFF);

		vibration_length_spinner = (Spinner) findViewById(R.id.vibration_length_spinner);
		ArrayAdapter<CharSequence> vibrationLengthAdapter = ArrayAdapter.createFromResource(
			this, R.array.vibration_length_array, R.layout.simple_spinner);
		vibrationLengthAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		vibration_length_spinner.setAdapter(vibrationLengthAdapter);
		// A stored 500 maps to position 2; a value not in vibration_length_array maps to position
		// 0.
		vibration_length_spinner.setSelection(getVibrationLengthPosition(pref.getInt("vibration_length", 0)));

		vibration_spinner = (Spinner) findViewById(R.id.vibration_spinner);
		ArrayAdapter<CharSequence> vibrationAdapter = ArrayAdapter.createFromResource(
			this, R.array.vibration_array, R.layout.simple_spinner);
		vibrationAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		vibration_spinner.setAdapter(vibrationAdapter);
		// Read before any listener runs so the mode listener can combine it with the mode when
		// enabling the length spinner.
		vibration_current_selection = pref.getInt("vibration", ReminderSettingsActivity.VIBRATE_NEVER);
		vibration_spinner.setSelection(vibration_current_selection);
		vibration_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The length spinner needs both a vibrate setting other than never and a mode
                // other than OFF; the mode listener checks the same two conditions from the other
                // side.
                vibration_length_spinner.setEnabled(pos != ReminderSettingsActivity.VIBRATE_NEVER && notification_mode_current_selection != NOTIFICATION_MODE_OFF);
                vibration_current_selection = pos;
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		repeat_sound_max_spinner = (Spinner) findViewById(R.id.repeat_sound_max_spinner);
		ArrayAdapter<String> repeatSoundMaxAdapter = new ArrayAdapter<String>(
			this, R.layout.simple_spinner);
		repeatSoundMaxAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		final String times = getString(R.string.repeat_times);
		// Builds the entries "1" to "50", so position = count - 1.
		for(int i = 1; i <= 50; i++)
		{
		    // A count of 1 uses the singular R.string.repeat_time label.
		    if(i == 1)
		        repeatSoundMaxAdapter.add(String.valueOf(i) + " " + getString(R.string.repeat_time));
		    else
		        repeatSoundMaxAdapter.add(String.valueOf(i) + " " + times);
		}
		repeat_sound_max_spinner.setAdapter(repeatSoundMaxAdapter);		
		// Stored counts are 1-based. The default 1 selects position 0, and saveAndFinish adds 1
		// back.
		repeat_sound_max_spinner.setSelection(pref.getInt("repeat_sound_max", 1) - 1);
		
		repeat_sound_spinner = (Spinner) findViewById(R.id.repeat_sound_spinner);
		ArrayAdapter<CharSequence> repeatSoundAdapter = ArrayAdapter.createFromResource(
			this, R.array.repeat_sound_array, R.layout.simple_spinner);
		repeatSoundAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		repeat_sound_spinner.setAdapter(repeatSoundAdapter);
		// A stored 30 maps to position 6 of repeat_sound_array; unknown values map to 0.
		repeat_sound_current_selection = getRepeatSoundPosition(pref.getInt("repeat_sound", 0));
		repeat_sound_spinner.setSelection(repeat_sound_current_selection);
		repeat_sound_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 maps to a repeat value of 0, and the maximum-count spinner is only
                // enabled for the other positions.
                repeat_sound_max_spinner.setEnabled(pos != 0 && notification_mode_current_selection != NOTIFICATION_MODE_OFF);
                repeat_sound_current_selection = pos;
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		ringtone_filter_spinner = (Spinner) findViewById(R.id.ringtone_filter_spinner);
		ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(
			this, R.array.ringtone_filter_array, R.layout.simple_spinner);
		filterAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		ringtone_filter_spinner.setAdapter(filterAdapter);
		// The filter is stored as a spinner position, not through a lookup array; the default is
		// notification sounds.
		ringtone_filter_spinner.setSelection(pref.getInt("ringtone_filter", FILTER_NOTIFICATION_SOUNDS));
		
		ringtoneButton = (Button) findViewById(R.id.ringtone_button);
        View.OnClickListener ringtoneOnClickListener = new View.OnClickListener(){
          public void onClick(View v) {
              selectRingtone();
          }
        };
		ringtoneButton.setOnClickListener(ringtoneOnClickListener);  	
		// The default is the system default notification URI. An empty stored string is what
		// saveAndFinish writes for a null path, so it is turned back into null and shown as
		// silent.
		ringtonePath = pref.getString("ringtone", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		if(ringtonePath.length() == 0)
			ringtonePath = null;
		if(ringtonePath == null)
			ringtoneButton.setText(R.string.silent);
		else
			ringtoneButton.setText(getRingtoneString(ringtonePath));

		snooze_all_spinner = (Spinner) findViewById(R.id.snooze_all_spinner);
		ArrayAdapter<CharSequence> snoozeAllAdapter = ArrayAdapter.createFromResource(
			this, R.array.snooze_array, R.layout.simple_spinner);
		snoozeAllAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		snooze_all_spinner.setAdapter(snoozeAllAdapter);
		// The default 5 selects position 4 of snooze_array.
		snooze_all_spinner.setSelection(getSnoozePosition(pref.getInt("snooze_all", 5)));
		
		snooze_individual_spinner = (Spinner) findViewById(R.id.snooze_individual_spinner);
		ArrayAdapter<CharSequence> snoozeIndividualAdapter = ArrayAdapter.createFromResource(
			this, R.array.snooze_array, R.layout.simple_spinner);
		snoozeIndividualAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		snooze_individual_spinner.setAdapter(snoozeIndividualAdapter);
		snooze_individual_spinner.setSelection(getSnoozePosition(pref.getInt("snooze_individual", 0)));

		individualRingtonesLayout = (LinearLayout) findViewById(R.id.individual_ringtones_layout);
		final Button addIndividualRingtoneButton = (Button) findViewById(R.id.add_ringtone_button);
		addIndividualRingtoneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
       			addRingtone();
			}
		});
		
		notification_mode_spinner  = (Spinner) findViewById(R.id.notification_mode_spinner);
		ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(
			this, R.array.notification_mode_array, R.layout.simple_spinner);
		modeAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		notification_mode_spinner.setAdapter(modeAdapter);
		notification_mode_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each dependent control is enabled only when the mode is not OFF, and the length
                // and max-count spinners also depend on their parent selections.
                vibration_length_spinner.setEnabled(position != NOTIFICATION_MODE_OFF && vibration_current_selection != VIBRATE_NEVER);
                vibration_spinner.setEnabled(position != NOTIFICATION_MODE_OFF);
                repeat_sound_spinner.setEnabled(position != NOTIFICATION_MODE_OFF);
                repeat_sound_max_spinner.setEnabled(position != NOTIFICATION_MODE_OFF && repeat_sound_current_selection != 0);
                ringtone_filter_spinner.setEnabled(position != NOTIFICATION_MODE_OFF);
                ringtoneButton.setEnabled(position != NOTIFICATION_MODE_OFF);
                snooze_all_spinner.setEnabled(position != NOTIFICATION_MODE_OFF);
                snooze_individual_spinner.setEnabled(position != NOTIFICATION_MODE_OFF);
                addIndividualRingtoneButton.setEnabled(position != NOTIFICATION_MODE_OFF);
                // The dialog appears only when the mode goes from OFF to another mode. The first
                // callback after onCreate gets the stored mode, which equals the field, so it
                // shows nothing.
                if(notification_mode_current_selection == NOTIFICATION_MODE_OFF && position != NOTIFICATION_MODE_OFF)
                {
                	// show info that notifications are enabled again
		            AlertDialog.Builder builder = new AlertDialog.Builder(ReminderSettingsActivity.this);
		            builder.setInverseBackgroundForced(true);
		            builder.setMessage(context.getString(R.string.notifications_enabled_message));
		            builder.setNeutralButton(context.getString(R.string.ok), 
		                  new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                         dialog.cancel();
		                    }
		                });
		            AlertDialog alert = builder.create();
	           		alert.show();
                }
                // Updated after the check so the comparison above sees the previous mode.
                notification_mode_current_selection = position;
		    }

		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
		
		// Set last so the listener applies the enable rules to the stored mode when the screen
		// opens.
		notification_mode_spinner.setSelection(notification_mode_current_selection);
	}

	/**
	 * Rebuilds the list of per-calendar ringtones. Each preference key is a calendar ID, matched
	 * against cal.getID() to show the calendar name. The layout is cleared first, since onResume
	 * calls this on every return to the screen.
	 */
	private void addIndividualRingtoneItems()
	{
		individualRingtonesLayout.removeAllViews();
		SharedPreferences pref = context.getSharedPreferences("individualRingtones", Context.MODE_PRIVATE);
		Map<String,?> individualRingtones = pref.getAll();
		Set<String> keys = (Set<String>)individualRingtones.keySet();
		if(!keys.isEmpty())
		{
			// Loaded only when at least one key exists.
			ArrayList<CalendarClass> calendarArrayList = (ArrayList<CalendarClass>)CalendarEntries.loadCalendar(context, false, false, false);
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (String key : keys)
			{
				String calStr = "";			
				// Linear search for the calendar whose ID equals the key. When no calendar
				// matches, calStr stays empty and the not-found text is shown below.
				for(CalendarClass cal : calendarArrayList)
				{
		    		if(cal.getID().equals(key))
		    		{
		    			calStr = cal.getName();
		    			break;
		    		} 				
				}
      if(calStr.length() == 0)
          calStr = context.getString(R.string.calendar_not_found);
				
				View view = inflater.inflate(R.layout.individual_ringtone_item, null);
				TextView calendarName = (TextView)view.findViewById(R.id.ringtone_item_calendar_name);
				calendarName.setText(calStr);
				Button delete = (Button)view.findViewById(R.id.delete);
				delete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SharedPreferences individualRingtones = context.getSharedPreferences("individualRingtones", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = individualRingtones.edit();
						// Removes this calendar's entry, commits it, then rebuilds the whole list
						// so the row disappears.
						editor.remove(key);
						editor.commit();	       			
				       	addIndividualRingtoneItems();
					}
				});
				Button edit = (Button)view.findViewById(R.id.edit);
				edit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(ReminderSettingsActivity.this, ReminderSettingsIndividualRingtoneActivity.class);
						// Passes the calendar ID as the "id" extra; addRingtone starts the same
						// activity without it.
						intent.putExtra("id" , key);
	    	   			startActivity(intent);
					}
				});

				individualRingtonesLayout.addView(view);
			}		
		}
		// When the last recorded activity is the individual-ringtone editor, scrolls to the end of
		// the list. The scroll is posted so it runs after the new rows are laid out.
		if(settings.getLastActivity().equals("ReminderSettingsIndividualRingtoneActivity"))
		{
			final ScrollView view = (ScrollView) findViewById(R.id.reminder_settings_scrollview);
			view.post(new Runnable() { 
				public void run() { 
					view.fullScroll(View.FOCUS_DOWN);
				} 
			});
		}		
	}

	@Override
    protected void onResume() {
        super.onResume();
        addIndividualRingtoneItems();
    }

	@Override
    protected void onPause() {
        super.onPause();
		// Stores this screen's name as the last activity in Settings; addIndividualRingtoneItems
		// reads the same record.
		Settings.getInstance(context).setLastActivity(ACTIVITY_NAME);
    }

	/**
	 * Picks up the result of either sound picker. Results that are not RESULT_OK leave
	 * ringtonePath unchanged, and the button text is refreshed from it below.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUESTCODE_RINGTONE_PICKER && resultCode == RESULT_OK) {			
			Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null URI from the ringtone picker means silent was chosen, so the path becomes
			// null.
			if (uri != null) {
				ringtonePath = uri.toString();
			}
			else {
				ringtonePath = null;
			}
		}
        else if(requestCode == REQUESTCODE_CUSTOM_SOUND_PICKER && resultCode == RESULT_OK) {
            Uri uri = null;
            if(data != null)
                uri = data.getData();
            // A custom pick with no URI keeps the previous path and shows an error toast instead.
            if(uri != null) {
                ringtonePath = uri.toString();
            }
            else { 
                Toast toast = Toast.makeText(context, getString(R.string.error_custom_sound), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        // Only the ringtone picker can have just set the path to null, so only that case relabels
        // the button as silent.
        if (ringtonePath == null) {
            if(requestCode == REQUESTCODE_RINGTONE_PICKER)
                ringtoneButton.setText(R.string.silent);
        }
		else
			ringtoneButton.setText(getRingtoneString(ringtonePath));
		
	} 

	public static String getRingtoneString(String path) {
		int index = -1;
		int i = 0;
		String temp = path;
		
		for(; i < 3; i++) {
			index = temp.indexOf("/");
			if(index == -1 || temp.length() <= (index+1))
				break;
			temp = temp.substring(index+1);
		}
		if(temp.length() < 10) 
		     temp = path;

		return temp;
    }	
	
	private void addRingtone() {
		Intent intent = new Intent(ReminderSettingsActivity.this, ReminderSettingsIndividualRingtoneActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the picker that matches the selected filter, using the filter's item text as the
	 * picker title.
	 */
	private void selectRingtone() {
		Intent ringIntent = new Intent();
		int selected = ringtone_filter_spinner.getSelectedItemPosition();
		String pickerTitle = (String) ringtone_filter_spinner.getSelectedItem();

		if(selected != FILTER_CUSTOM_SOUNDS) {
            int ringtoneType = -1;
            Uri defaultUri = null;
            
            if(selected == FILTER_ALARM_SOUNDS) {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                defaultUri = android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI;
            }
            else if(selected == FILTER_NOTIFICATION_SOUNDS) {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                defaultUri = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
            }
            else if(selected == FILTER_PHONE_RINGER_SOUNDS) {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                defaultUri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
            }
            
            // Only starts the system picker when the filter position matched one of the three
            // types above.
            if(ringtoneType != -1) {
                ringIntent.setAction(RingtoneManager.ACTION_RINGTONE_PICKER);
                ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
                ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, pickerTitle);
                ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, defaultUri);
                // Passes the current sound so the picker can preselect it; null when silent.
                ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtonePath == null ? null : Uri.parse(ringtonePath));
                startActivityForResult(ringIntent, REQUESTCODE_RINGTONE_PICKER);		
            }
		}
        else {
            // Custom sounds come from any app that can return audio content, chosen through a
            // chooser dialog.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            startActivityForResult(Intent.createChooser(intent, pickerTitle), REQUESTCODE_CUSTOM_SOUND_PICKER);
        }
	}	

	/**
	 * Linear lookup of a stored value. It returns 0 when the value is not found, so an unknown
	 * value shows the first entry and is saved as vibration_length_array[0].
	 */
	private int getVibrationLengthPosition(int min) {
	    int i = 0;
	    
	    for(i = 0; i < vibration_length_array.length; i++) {
	        if(vibration_length_array[i] == min) {
	            return i;
	        }
	    }	    
	    
	    return 0;
	}
	
	/**
	 * Same lookup over repeat_sound_array, also falling back to position 0.
	 */
	private int getRepeatSoundPosition(int seconds) {
        int i = 0;
        
        for(i = 0; i < repeat_sound_array.length; i++) {
            if(repeat_sound_array[i] == seconds) {
                return i;
            }
        }       
        
        return 0;
    }

	/**
	 * Same lookup over snooze_array; both snooze spinners use it.
	 */
	private int getSnoozePosition(int min) {
	    int i = 0;
	    
	    for(i = 0; i < snooze_array.length; i++) {
	        if(snooze_array[i] == min) {
	            return i;
	        }
	    }
	    
	    return 0;
	}
	
	@Override
	public void saveAndFinish()
	{
		super.saveAndFinish();
		
		// Silent is stored as an empty string, which onCreate reads back as null.
		if(ringtonePath == null)
			ringtonePath = "";		
		
		// Spinner positions are turned back into stored values through the same arrays used to
		// load them. Mode, vibrate mode and filter are saved as raw positions, and the repeat
		// count as position + 1.
		settings.saveReminderSettings(  notification_mode_spinner.getSelectedItemPosition(),
									    vibration_spinner.getSelectedItemPosition(), 
									    vibration_length_array[vibration_length_spinner.getSelectedItemPosition()], 
									    ringtonePath,
									    ringtone_filter_spinner.getSelectedItemPosition(),
									    repeat_sound_array[repeat_sound_spinner.getSelectedItemPosition()],
									    repeat_sound_max_spinner.getSelectedItemPosition() + 1,
									    snooze_array[snooze_all_spinner.getSelectedItemPosition()],
									    snooze_array[snooze_individual_spinner.getSelectedItemPosition()]
									    );
			finish();		
	}
	
    public String getActivityName() {
        return ACTIVITY_NAME;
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

    /**
     * Home saves and closes, and help opens the help screen. Any other item returns false, so the
     * caller knows it was not handled.
     */
    public boolean onMenuOptionSelected(int itemId) {
        boolean result = true;
        switch (itemId) {
            case android.R.id.home:
                saveAndFinish();
                finish();
                break;
            case R.id.menu_help:
                showHelp();
                break;
            default:
                result = false;
        }
        return result;
    }

	@Override
	public int getInitialIconForActionButton(int itemId) {
		// Returns the theme attribute for the help icon, or -1 for items with no icon.
		int res = -1;
		switch (itemId) {
			case R.id.menu_help:
				res = R.attr.icon_action_help;
				break;
		}
		return res;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = false;
		// Only the first back-key event saves and is consumed; held-key repeats and other keys go
		// to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			saveAndFinish();		//close the activity
		    result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}		
}
