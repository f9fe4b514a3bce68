/*
 * Saves the values of an event being edited as a named template, letting the user choose which
 * fields to include. onCreate copies each field from the launching intent into instance fields,
 * fills in the name box, and pre-ticks each checkbox when its value is set or differs from the
 * defaults in Settings. saveAndFinish then writes one template through TemplatesManager, passing
 * null or -1 for unticked fields. duration_days and the template id from the intent, or -1 when
 * that id is absent, are passed whether or not any box is ticked.
 */
package pelronor.bizcal;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import pelronor.bizcal.themes.ThemeActivity;

public class TemplateSaveActivity extends ThemeActivity  {
           
    private CheckBox titleCheckBox, startTimeCheckBox, endTimeCheckBox, allDayCheckBox, locationCheckBox, descriptionCheckBox, calendarCheckBox, reminderCheckBox, guestsCheckBox, showMeAsCheckBox, privacyCheckBox, repetitionCheckBox;
    private EditText templateNameEditText;
    /**
     * Start and end times are compared below in an hour*100+minute form, for example 1200 for
     * 12:00.
     */
    private int start_time, end_time, show_me_as, privacy, duration_days, template_id_to_edit;
    private boolean all_day, calendar_changed;
    private String title, description, location, calendar_name_and_account, reminder, guests, rrule, template_name_to_edit;
            
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState, R.layout.template_save_activity, 0);
		
		initSaveCancelButtons();
              
		Settings settings = Settings.getInstance(this);
		Intent intent = getIntent();
		template_name_to_edit = intent.getStringExtra("template_name");
		template_id_to_edit = intent.getIntExtra("template_id", -1);
		calendar_name_and_account = intent.getStringExtra("calendar_name_and_account");
		title = intent.getStringExtra("title");
		start_time = intent.getIntExtra("start_time", 0);
		end_time = intent.getIntExtra("end_time", 0);
		duration_days = intent.getIntExtra("duration_days", 0);
		all_day = intent.getBooleanExtra("all_day", false);
		location = intent.getStringExtra("location");
		description = intent.getStringExtra("description");
		reminder = intent.getStringExtra("reminder");
		guests = intent.getStringExtra("guests");
		show_me_as = intent.getIntExtra("show_me_as", 0);
		privacy = intent.getIntExtra("privacy", 0);
		rrule = intent.getStringExtra("rrule");
		calendar_changed = intent.getBooleanExtra("calendar_changed", false);
		
		templateNameEditText = (EditText) findViewById(R.id.template_name);
		
		templateNameEditText.setHint(R.string.template_name);
		// When a template name arrives, the name is shown and locked so it cannot be changed;
		// otherwise a new template is offered the event title as its name, with the cursor placed
		// after it.
		if (template_name_to_edit != null && template_name_to_edit.length() > 0) {
			templateNameEditText.setText(template_name_to_edit);
			templateNameEditText.setEnabled(false);
		} else if (title != null && title.length() > 0) {
			templateNameEditText.setText(title);
			templateNameEditText.setSelection(templateNameEditText.getText().length()); // set cursor to end
		}
		
		// initialize and set checkboxes
        titleCheckBox = (CheckBox) findViewById(R.id.title_checkbox);
        startTimeCheckBox = (CheckBox) findViewById(R.id.start_time_checkbox);
        endTimeCheckBox = (CheckBox) findViewById(R.id.end_time_checkbox);
        allDayCheckBox = (CheckBox) findViewById(R.id.all_day_checkbox);
        locationCheckBox = (CheckBox) findViewById(R.id.location_checkbox);
        descriptionCheckBox = (CheckBox) findViewById(R.id.description_checkbox);
        calendarCheckBox = (CheckBox) findViewById(R.id.calendar_checkbox);
        reminderCheckBox = (CheckBox) findViewById(R.id.reminder_checkbox);
        guestsCheckBox = (CheckBox) findViewById(R.id.guests_checkbox);
        showMeAsCheckBox = (CheckBox) findViewById(R.id.show_me_as_checkbox);
        privacyCheckBox = (CheckBox) findViewById(R.id.privacy_checkbox);
        repetitionCheckBox = (CheckBox) findViewById(R.id.repetition_checkbox);
        
        // Each box starts ticked only when its value is worth saving: text that is not empty, or a
        // value that differs from the default.
        titleCheckBox.setChecked(title != null && title.length() > 0);
        
        
        // For all-day events the time boxes keep the state set by the layout.
        if (!all_day) {
	        // A standard time of -1 is treated as the all-day default (see the all-day check
	        // below), so there is no default time to compare against and both time boxes are
	        // ticked.
	        if (settings.getStandardEventTime() == -1) {
	        	startTimeCheckBox.setChecked(true);
	        	endTimeCheckBox.setChecked(true);
	        } else {
		        // The standard time is in milliseconds; for example 5400000 / 1000 / 60 gives 90
		        // minutes.
		        int standard_event_duration_minutes = (int)settings.getStandardEventTime()/1000/60;
		        
		        // check if is default time
		        boolean changed = start_time != 1200 || end_time != 1200 + (standard_event_duration_minutes/60) * 100 + standard_event_duration_minutes % 60;
		        
		        startTimeCheckBox.setChecked(changed);
		        endTimeCheckBox.setChecked(changed);
	        }
        }
        
        // Ticked when the event's all-day flag differs from the default; for example, a standard
        // time of -1 (all-day default) and a timed event give true != false, so the box is ticked.
        allDayCheckBox.setChecked(all_day != (settings.getStandardEventTime() == -1));
        locationCheckBox.setChecked(location != null && location.length() > 0);
        descriptionCheckBox.setChecked(description != null && description.length() > 0);
        calendarCheckBox.setChecked(calendar_changed);
        
        // The reminder is compared as text, and a standard of -1 becomes "". For example, a
        // standard of 15 leaves reminder "15" unticked but ticks "30", and a null reminder never
        // ticks the box.
        String standard_reminder = String.valueOf(settings.getStandardReminderTime());
        if (settings.getStandardReminderTime() == -1) {
        	standard_reminder = "";
        }
        reminderCheckBox.setChecked(reminder != null && !reminder.equals(standard_reminder));
        
        guestsCheckBox.setChecked(guests != null && guests.length() > 0);
        showMeAsCheckBox.setChecked(show_me_as != settings.getStandardShowMeAs());
        privacyCheckBox.setChecked(privacy != settings.getStandardPrivacy());
        repetitionCheckBox.setChecked(rrule != null && rrule.length() > 0);
	}
              
    @Override
    public void saveAndFinish() {
        // Trimming makes a name made only of spaces count as empty.
        String template_name = templateNameEditText.getText().toString().trim();
        if (template_name.length() == 0) {
        	// cancel if no name is set
        	Toast.makeText(this, getString(R.string.no_template_name), Toast.LENGTH_SHORT).show();
        	// Returning here leaves the screen and the user's choices as they were, so a name can
        	// still be entered.
        	return;
        }
        
        TemplatesManager man = new TemplatesManager(this);
        // The database is opened before the insert and closed right after it.
        man.initDB();
        // Unticked text fields go as null and unticked numbers as -1. A ticked all-day box sends 1
        // or 0 for the flag, and an unticked one sends -1.
        man.insertTemplate(template_id_to_edit,
        		template_name, 
        		calendarCheckBox.isChecked() ?		calendar_name_and_account	: null, 
        		titleCheckBox.isChecked() ? 		title 						: null,
        		startTimeCheckBox.isChecked() ? 	start_time 					: -1,
        		endTimeCheckBox.isChecked() ? 		end_time 					: -1,
        		duration_days,		
        		allDayCheckBox.isChecked() ? 		all_day ? 1 : 0 			: -1,
        		locationCheckBox.isChecked() ? 		location 					: null,
        		descriptionCheckBox.isChecked() ?	description 				: null,
        		reminderCheckBox.isChecked() ? 		reminder 					: null,
        		guestsCheckBox.isChecked() ? 		guests 						: null,
        		showMeAsCheckBox.isChecked() ? 		show_me_as 					: -1,
        		privacyCheckBox.isChecked() ? 		privacy 					: -1,
        		repetitionCheckBox.isChecked() ? 	rrule 						: null,
        		true);
        man.closeDB();
    }
	
    @Override
    public boolean onMenuOptionSelected(int menuItem) {
		// nothing here atm
		return false;
	}
    
	@Override
	public String getActivityName() {
		return "TemplateSaveActivity";
	}

	@Override
	public int getInitialIconForActionButton(int position) {
		return 0;
	}
}
