/*
 * Shows the app's settings screen and writes the user's choices back to the shared settings
 * object. onCreate reads each stored value into spinners, checkboxes and two hour buttons, and
 * wires the buttons that open other settings activities. Most choices stay in the widgets until
 * save(), which turns spinner positions back into stored values through paired helpers and passes
 * everything in one settings.save call. The six color spinners are the exception: their listeners
 * store each pick at once. onActivityResult handles replies from the custom-reminder, color and
 * birthday-reminder screens. The back key and home-up save and close the screen; a language change
 * or the theme button saves without closing.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.welmerel.biztasks.plugin.BizTasksUtil;

import java.util.ArrayList;

import pelronor.bizcal.actionbar.ActionButtonListener;
import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.navigation.NavigationListener;
import pelronor.bizcal.actionbar.navigation.SettingsNavigationAdapter;
import pelronor.bizcal.themes.ThemeActivity;

/**
 * Acts as its own NavigationListener, so navigate() receives the section picks from the action
 * bar's settings navigation. It is also the ActionButtonListener, so it receives menu ids through
 * onMenuOptionSelected.
 */
public class SettingsActivity extends ThemeActivity implements NavigationListener, ActionButtonListener {

	/**
	 * Created in onCreate. onCreateOptionsMenu also uses it to filter the menu, so onCreate must
	 * run before the menu is built.
	 */
	ActionbarHandler actionbar;
	/**
	 * Index i matches position i of agenda_search_range_spinner, and save() reads
	 * SEARCH_RANGE_IN_MONTHS[position]. This array and the spinner's string array must therefore
	 * keep the same order and length. For example, position 4 saves 24 months.
	 */
	public static final int[] SEARCH_RANGE_IN_MONTHS = {1, 3, 6, 12, 24, 36, 60, 120};
	/**
	 * Parallel to the positions of tasks_with_exact_time_spinner, which save() indexes directly.
	 * For example, position 3 saves 60 minutes and position 0 saves -1.
	 */
	public static final int[] TASKS_WITH_EXACT_TIME_MINUTES = {-1, 15, 30, 60, 120, 180, 240, 360, 480};
	/**
	 * Holds reminder minutes that are not in NewEditEventActivity.REMINDER_MINUTES. Entry i
	 * appears in reminder_spinner at position REMINDER_MINUTES.length + i. Because of this, each
	 * value must be appended here and to the spinner adapter at the same time. The list stays null
	 * until the first custom value is added.
	 */
	private ArrayList individualReminderMinutes;
	/**
	 * Built at the end of onCreate with the birthday wait message and made non-cancelable. It is
	 * static, so it holds the dialog of the most recently created instance.
	 */
	public static ProgressDialog dialog;

	/**
	 * Kept as fields so the listeners can turn a stored color into a spinner position with getPos.
	 * onActivityResult replaces them when colors come back modified.
	 */
	private ColorAdapter adapter_mont_bg_sat, adapter_mont_bg_sun, adapter_mont_bg_last_next;
	private ColorAdapter adapter_week_bg_sat, adapter_week_bg_sun, adapter_week_bg_today;
	/**
	 * Each item in these adapters is an Integer color. Listeners, the theme button and save() cast
	 * getSelectedItem() to Integer.
	 */
	private Spinner month_bg_sat, month_bg_sun, month_bg_last_next;
	private Spinner week_bg_sat, week_bg_sun, week_bg_today;
	/**
	 * These spinners are only read in save(). There, each position is either stored as is or
	 * converted back through a helper or a lookup array.
	 */
	private Spinner week_start_day_spinner, start_view_spinner, popup_action_spinner, reminder_spinner;
	private Spinner event_time_spinner, standard_privacy_spinner, standard_show_me_as_spinner, standard_calendar_spinner;
	private Spinner back_button_spinner, tasks_with_exact_time_spinner;
	private Spinner week_startup_days_spinner, week_starts_at_spinner, week_view_all_day_lines_spinner, month_view_all_day_lines_spinner;
	private Spinner agenda_search_range_spinner, agenda_show_description_spinner, day_view_show_description_spinner;
	private Spinner show_keyboard_spinner, link_contact_fill_in_spinner, tap_on_contact_name_spinner, scroll_mode_event_spinner;
	private Spinner expandable_descriptions_spinner, when_adding_new_event_spinner, language_spinner, year_view_tap_on_day_spinner;
	/**
	 * Checkbox states are set from settings in onCreate and read back only in save().
	 */
	private CheckBox show_week_numbers_checkbox, week_show_week_numbers_checkbox;
	private CheckBox month_show_saturday_checkbox, month_show_sunday_checkbox;
	private CheckBox auto_complete_titel_checkbox, auto_complete_location_checkbox, auto_capitalize_checkbox;
	private CheckBox agenda_return_to_today, agenda_highlight_header, hide_declined_events_checkbox;
	private CheckBox show_overdue_tasks_today_checkbox, hide_completed_tasks_checkbox;
	private CheckBox year_view_only_show_upcoming_checkbox;

	@Override
	public void onResume() {
		super.onResume();
		// theme_restarted comes from ThemeActivity. When it is set, preferences are loaded again
		// and the flag is cleared, so this reload happens once per restart.
		if (theme_restarted) {
			settings.initPreferences();
			theme_restarted = false;
		}
	}
	
	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Android requires window features to be requested before content is added, so this has to
	    // come before super.onCreate installs the layout.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // Every findViewById call below needs the views from this layout, so this call must come
        // first.
        super.onCreate(savedInstanceState, R.layout.settings_activity, 1);
	    
	    actionbar = new ActionbarHandler(this, 7, true);
	    // Passing this as the listener routes every navigation pick to navigate(index).
	    actionbar.initNavigation(new SettingsNavigationAdapter(this), this, 2, true);
	    actionbar.setTitle(R.string.menu_settings);
	    actionbar.showHomeAsUpIndicator();
	    
	    // Cleared so that the first selection callback on when_adding_new_event_spinner, which
	    // fires for the initial setSelection, does not show the template warning.
	    whenAddingNewEventSpinnerSet = false;

		// Fill in the current settings   
		start_time = settings.getDayStartsAt();
		end_time = settings.getDayEndsAt();
		
		start_time_button = (Button)findViewById(R.id.start_time_button);
		start_time_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Managed dialogs are created by onCreateDialog only the first time an id is
				// shown. After that, the same picker is reused with its last value.
				showDialog(0);
			}
		});
		// Shows start_time in the current time format; see updateButton.
		updateButton(0);
		
		end_time_button = (Button)findViewById(R.id.end_time_button);
		end_time_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(1);
			}
		});
		updateButton(1);
		
		// Day of Week
		ArrayAdapter<CharSequence> week_day_array = new ArrayAdapter<CharSequence>(this, R.layout.simple_spinner);

		// Days 1 to 7 follow the Calendar constants, Sunday through Saturday, so the adapter
		// position is the day number minus one.
		week_day_array.add(DateUtils.getDayOfWeekString(1, DateUtils.LENGTH_LONG));
		week_day_array.add(DateUtils.getDayOfWeekString(2, DateUtils.LENGTH_LONG));
		week_day_array.add(DateUtils.getDayOfWeekString(3, DateUtils.LENGTH_LONG));
		week_day_array.add(DateUtils.getDayOfWeekString(4, DateUtils.LENGTH_LONG));
		week_day_array.add(DateUtils.getDayOfWeekString(5, DateUtils.LENGTH_LONG));
		week_day_array.add(DateUtils.getDayOfWeekString(6, DateUtils.LENGTH_LONG));
		week_day_array.add(DateUtils.getDayOfWeekString(7, DateUtils.LENGTH_LONG));
		
		week_start_day_spinner = createSpinnerSetting(R.id.week_start_day_spinner, week_day_array);
		
		// The stored day is 1-based and the position is 0-based. For example, Monday (2) selects
		// position 1, and save() adds the 1 back.
		week_start_day_spinner.setSelection(settings.getWeekStartDay()-1);
		
		//Start View  
		start_view_spinner = createSpinnerSetting(R.id.start_view_spinner, R.array.start_view_array);
		
		// Start view, privacy, show-me-as and several other settings are stored as the spinner
		// position itself.
		start_view_spinner.setSelection(settings.getStartView());
		
		//Popup Action  
		popup_action_spinner = createSpinnerSetting(R.id.popup_action_spinner, R.array.popup_action_array);
				
		// true maps to position 1; save() stores position == 1 as the boolean.
		if (settings.getPopupOpensWeekView()) {
			popup_action_spinner.setSelection(1);
		} else {
			popup_action_spinner.setSelection(0);
		}
		
		//Standard Reminder
		ArrayAdapter<CharSequence> rem_array = new ArrayAdapter<CharSequence>(this, R.layout.simple_spinner);
		// The first entries come from reminder_array. Their positions are looked up against
		// NewEditEventActivity.REMINDER_MINUTES in getReminderPosition and getMinutesFromPosition.
		String[] values = getResources().getStringArray(R.array.reminder_array);
		for (String value : values) rem_array.add(value);
		// A stored time other than -1 that getReminderPosition maps to 0 is added as a custom
		// entry, both as minutes in the list and as text in the adapter. After that,
		// getReminderPosition finds it at REMINDER_MINUTES.length plus its list index.
		if (settings.getStandardReminderTime() != -1) {
			if (getReminderPosition(settings.getStandardReminderTime()) == 0) {
				if (individualReminderMinutes == null) individualReminderMinutes = new ArrayList();
				individualReminderMinutes.add(settings.getStandardReminderTime());
				rem_array.add(CalendarUtils.getMinutesAsString(settings.getStandardReminderTime(), this));
			}
		} 
		
		reminder_spinner = createSpinnerSetting(R.id.reminder_spinner, rem_array);
		// Uses the lookup again after the possible append, so a custom stored value selects its
		// new entry.
		reminder_spinner.setSelection(getReminderPosition(settings.getStandardReminderTime()));
		reminder_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@SuppressWarnings("unused")
			public void onItemSelected(AdapterView<?> parent,
					View view, int pos, long id) {
				// Position 1 opens IndividualReminderActivity with request code 7. The chosen
				// minutes come back in onActivityResult, which appends or selects the matching
				// entry.
				if (pos == 1) {
					Intent i = new Intent(SettingsActivity.this, IndividualReminderActivity.class);
					startActivityForResult(i, 7);
				}
			}
			public void onNothingSelected(AdapterView<?> parent){}
		});
		
		// Standard event time
		event_time_spinner = createSpinnerSetting(R.id.event_time_spinner, R.array.event_duration);
		
		// Selects the index of the stored duration in NewEditEventActivity.EVENT_TIMES, or 0 if it
		// is not found. save() reads EVENT_TIMES[position].
		event_time_spinner.setSelection(getEventTimePosition(settings.getStandardEventTime()));
		
		// Standard privacy
		standard_privacy_spinner = createSpinnerSetting(R.id.standard_privacy_spinner, R.array.privacy_array);
		
		standard_privacy_spinner.setSelection(settings.getStandardPrivacy());
		
		// Standard show me as
		standard_show_me_as_spinner = createSpinnerSetting(R.id.standard_show_me_as_spinner, R.array.transparency_array);
		
		standard_show_me_as_spinner.setSelection(settings.getStandardShowMeAs());

		// Standard calendar
		ArrayAdapter<CharSequence> calendar_array = new ArrayAdapter<CharSequence>(this, R.layout.simple_spinner);
		// Position 0 is the "last used" entry, so calendar i in calendarArrayList sits at spinner
		// position i + 1. getCalendarPosition and getKalenderId both rely on this offset.
		calendarArrayList = CalendarEntries.loadCalendar(this, true, false, true);
		calendar_array.add(getString(R.string.last_used));
		for (CalendarClass cc : (ArrayList<CalendarClass>)calendarArrayList) calendar_array.add(cc.getName());

		standard_calendar_spinner = createSpinnerSetting(R.id.standard_calendar_spinner, calendar_array);
		// A stored id that matches no loaded calendar selects "last used".
		standard_calendar_spinner.setSelection(getCalendarPosition(settings.getStandardCalendar()));		

		// Backbutton mode
		back_button_spinner = createSpinnerSetting(R.id.back_button_spinner, R.array.back_button_mode_array);
		back_button_spinner.setSelection(settings.getBackButtonMode());
		
		//  Show WeekNumber checkbox
		show_week_numbers_checkbox = (CheckBox) findViewById(R.id.show_week_numbers_checkbox);
		show_week_numbers_checkbox.setChecked(settings.getShowWeekNumbers());	

		//  WEEKVIEW - Show WeekNumber checkbox
		week_show_week_numbers_checkbox = (CheckBox) findViewById(R.id.week_show_week_numbers_checkbox);
		week_show_week_numbers_checkbox.setChecked(settings.getWeekShowWeekNumbers());	

		// MonView - Show Saturdaycheckbox
		month_show_saturday_checkbox = (CheckBox) findViewById(R.id.month_show_saturday_checkbox);
		month_show_saturday_checkbox.setChecked(settings.getMonthShowSaturday());	

		// MonView - Show Sundaycheckbox
		month_show_sunday_checkbox = (CheckBox) findViewById(R.id.month_show_sunday_checkbox);
		month_show_sunday_checkbox.setChecked(settings.getMonthShowSunday());	

		// Auto Complete Title
		auto_complete_titel_checkbox = (CheckBox) findViewById(R.id.auto_complete_title_checkbox);
		auto_complete_titel_checkbox.setChecked(settings.getAutoCompleteTitel());	

		// Auto Complete Location
		auto_complete_location_checkbox = (CheckBox) findViewById(R.id.auto_complete_location_checkbox);
		auto_complete_location_checkbox.setChecked(settings.getAutoCompleteLocation());	

		// Auto capitalize
		auto_capitalize_checkbox = (CheckBox) findViewById(R.id.auto_capitalize_checkbox);
		auto_capitalize_checkbox.setChecked(settings.getAutoCapitalize());	
		
		// Always return to today
		agenda_return_to_today = (CheckBox) findViewById(R.id.agenda_return_to_today_checkbox);
		agenda_return_to_today.setChecked(settings.getAgendaAlwaysReturnToToday());	
		
		// Agenda highlight header
		agenda_highlight_header = (CheckBox) findViewById(R.id.agenda_highlight_header_checkbox);
		agenda_highlight_header.setChecked(settings.getAgendaHighlightedHeader());	
		
		// Hide declined events
		hide_declined_events_checkbox = (CheckBox) findViewById(R.id.hide_declined_events_checkbox);
		hide_declined_events_checkbox.setChecked(settings.getHideDeclinedEvents());	
		
		// Show overdue tasks today
		show_overdue_tasks_today_checkbox = (CheckBox) findViewById(R.id.show_overdue_today_checkbox);
		// Both task checkboxes are looked up even when tasks support is off. In that case they are
		// never filled from settings, but save() still writes whatever state they have.
		hide_completed_tasks_checkbox = (CheckBox) findViewById(R.id.hide_completed_tasks_checkbox);
		
		// Tasks with exact time
		tasks_with_exact_time_spinner = createSpinnerSetting(R.id.tasks_with_exact_time_spinner, R.array.tasks_with_exact_time_array);
		
		// The tasks section is made visible and filled only when tasks support is enabled.
		if (settings.getTasksSupportEnabled()) {
			// Show tasks settings
			findViewById(R.id.tasks_layout).setVisibility(View.VISIBLE);
			
			show_overdue_tasks_today_checkbox.setChecked(settings.getTasksShowOverdueToday());	
			hide_completed_tasks_checkbox.setChecked(settings.getTasksHideCompleted());
			// getTasksWithExactTimePosition falls back to 0 for unlisted minutes, and save() would
			// then store -1.
			tasks_with_exact_time_spinner.setSelection(getTasksWithExactTimePosition(settings.getTasksWithExactTimeMinutes()));
		}
		
		// *** COLORS ***
		
		// Month Saturday
		adapter_mont_bg_sat = new ColorAdapter(this, 0, false);
		month_bg_sat = createSpinnerSetting(R.id.month_bg_sat_spinner, adapter_mont_bg_sat);
		
		// getPos turns the stored color into the adapter position that shows it.
		month_bg_sat.setSelection(adapter_mont_bg_sat.getPos(settings.getMonthSaturdayColor()));
		month_bg_sat.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// If the picked item equals 99669942, the spinner jumps back to the stored color,
				// so that value is never stored. Any other item is stored in settings right away,
				// before save() runs.
				int sel = (Integer)month_bg_sat.getSelectedItem();
				if (sel == 99669942) {
					int position = adapter_mont_bg_sat.getPos(settings.getMonthSaturdayColor());
					month_bg_sat.setSelection(position);
				} else {
					settings.setMonthSaturdayColor(sel);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		ImageButton imgBtn = (ImageButton) findViewById(R.id.color_picker_monsat);
		imgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Mode numbers tell the color picker which spinner it serves: 0 month Saturday, 1
				// month Sunday, 2 month last/next, 3 week Saturday, 4 week Sunday, 5 week today.
				pickDayColor(0, (Integer)month_bg_sat.getSelectedItem());
			}
		});

		// Month Sunday
		adapter_mont_bg_sun = new ColorAdapter(this, 0, false);
		month_bg_sun = createSpinnerSetting(R.id.month_bg_sun_spinner, adapter_mont_bg_sun);
		
		month_bg_sun.setSelection(adapter_mont_bg_sun.getPos(settings.getMonthSundayColor()));
		// Same revert-or-store pattern as the Saturday spinner, writing setMonthSundayColor.
		month_bg_sun.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				int sel = (Integer)month_bg_sun.getSelectedItem();
				if (sel == 99669942) {
					int position = adapter_mont_bg_sun.getPos(settings.getMonthSundayColor());
					month_bg_sun.setSelection(position);
				} else {
					settings.setMonthSundayColor(sel);	
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		imgBtn = (ImageButton) findViewById(R.id.color_picker_monsun);
		imgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickDayColor(1, (Integer)month_bg_sun.getSelectedItem());
			}
		});

		// Month Last Next
		adapter_mont_bg_last_next = new ColorAdapter(this, 4, false);
		month_bg_last_next = createSpinnerSetting(R.id.month_bg_last_next_spinner, adapter_mont_bg_last_next);
		month_bg_last_next.setSelection(adapter_mont_bg_last_next.getPos(settings.getMonthLastNextColor()));
		// Same pattern, for the color of days outside the shown month.
		month_bg_last_next.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				int sel = (Integer)month_bg_last_next.getSelectedItem();
				if (sel == 99669942) {
					int position = adapter_mont_bg_last_next.getPos(settings.getMonthLastNextColor());
					month_bg_last_next.setSelection(position);
				} else {
					settings.setMonthLastNextColor(sel);	
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		imgBtn = (ImageButton) findViewById(R.id.color_picker_lastnext);
		imgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickDayColor(2, (Integer)month_bg_last_next.getSelectedItem());
			}
		});

		// Week Saturday
		adapter_week_bg_sat = new ColorAdapter(this, 0, false);
		week_bg_sat = createSpinnerSetting(R.id.week_bg_sat_spinner, adapter_week_bg_sat);
		week_bg_sat.setSelection(adapter_week_bg_sat.getPos(settings.getWeekSaturdayColor()));		
		// Same pattern, for the week view's Saturday color.
		week_bg_sat.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				int sel = (Integer)week_bg_sat.getSelectedItem();
				if (sel == 99669942) {
					int position = adapter_week_bg_sat.getPos(settings.getWeekSaturdayColor());
					week_bg_sat.setSelection(position);
				} else {
					settings.setWeekSaturdayColor(sel);	
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		imgBtn = (ImageButton) findViewById(R.id.color_picker_weeksat);
		imgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickDayColor(3, (Integer)week_bg_sat.getSelectedItem());
			}
		});

		// Week Sunday
		adapter_week_bg_sun = new ColorAdapter(this, 0, false);
		week_bg_sun = createSpinnerSetting(R.id.week_bg_sun_spinner, adapter_week_bg_sun);
		week_bg_sun.setSelection(adapter_week_bg_sun.getPos(settings.getWeekSundayColor()));		
		// Same pattern, for the week view's Sunday color.
		week_bg_sun.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				int sel = (Integer)week_bg_sun.getSelectedItem();
				if (sel == 99669942) {
					int position = adapter_week_bg_sun.getPos(settings.getWeekSundayColor());
					week_bg_sun.setSelection(position);
				} else {
					settings.setWeekSundayColor(sel);	
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		imgBtn = (ImageButton) findViewById(R.id.color_picker_weeksun);
		imgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickDayColor(4, (Integer)week_bg_sun.getSelectedItem());
			}
		});

		// Week Today
		adapter_week_bg_today = new ColorAdapter(this, 1, false);
		week_bg_today = createSpinnerSetting(R.id.week_bg_today_spinner, adapter_week_bg_today);
		week_bg_today.setSelection(adapter_week_bg_today.getPos(settings.getWeekTodayColor()));		
		// Same pattern, for the week view's today color, whose adapter is built with mode 1.
		week_bg_today.setOnItemSelectedListener(new OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				int sel = (Integer)week_bg_today.getSelectedItem();
				if (sel == 99669942) {
					int position = adapter_week_bg_today.getPos(settings.getWeekTodayColor());
					week_bg_today.setSelection(position);
				} else {
					settings.setWeekTodayColor(sel);	
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		imgBtn = (ImageButton) findViewById(R.id.color_picker_today);
		imgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pickDayColor(5, (Integer)week_bg_today.getSelectedItem());
			}
		});
		
		//  startup days;
		ArrayAdapter<CharSequence> startup_days = new ArrayAdapter<CharSequence>(this, R.layout.simple_spinner);
		// Position p stands for p + 1 days, from 1 to 14. For example, 7 stored days select
		// position 6, and save() adds 1 back.
		startup_days.add("1 " + getString(R.string.day));
		for (int i=2; i<=14; i++) {
			startup_days.add(i + " " + getString(R.string.start_with_days));
		}
		week_startup_days_spinner = createSpinnerSetting(R.id.startup_days_spinner, startup_days);
		week_startup_days_spinner.setSelection(settings.getWeekViewStartUpDays() -1);

		//  start week view automatically  at;
		week_starts_at_spinner = createSpinnerSetting(R.id.weekview_starts_at_spinner, R.array.weekview_starts_at_array);
		week_starts_at_spinner.setSelection(settings.getWeekViewStartsAt());
		
		//  week view all day lines
		week_view_all_day_lines_spinner = createSpinnerSetting(R.id.weekview_all_day_lines_spinner, R.array.weekview_all_day_lines_array);
		// The stored line count is halved minus one. For example, 4 lines select position 1, and
		// getAllDayLinesFromPosition(1) gives 4 again. An odd count such as 5 also selects
		// position 1, so it is saved back as 4.
		week_view_all_day_lines_spinner.setSelection(getAllDayLinesPosition(settings.getWeekViewAllDayLines()));
		
		//  month view all day lines
		month_view_all_day_lines_spinner = createSpinnerSetting(R.id.month_view_all_day_lines_spinner, R.array.month_view_all_day_lines_array);
		month_view_all_day_lines_spinner.setSelection(getAllDayLinesPosition(settings.getMonthViewAllDayLines()));
		
		//  Agenda search range
		agenda_search_range_spinner = createSpinnerSetting(R.id.agenda_search_range_spinner, R.array.search_range_array);
		// Unknown month counts fall back to position 4, which saves 24 months.
		agenda_search_range_spinner.setSelection(getAgendaSearchRangePosition(settings.getAgendaSearchRange()));
		
		//  Agenda Show Event Description in Preview
		agenda_show_description_spinner = createSpinnerSetting(R.id.agenda_show_description_spinner, R.array.show_description_array);
		agenda_show_description_spinner.setSelection(settings.getAgendaShowDescription());

		//  Day View Show Event Description in Preview
		day_view_show_description_spinner = createSpinnerSetting(R.id.day_view_show_description_spinner, R.array.show_description_array);
		day_view_show_description_spinner.setSelection(settings.getDayViewShowDescription());
		
		//  Event details show keyboard
		show_keyboard_spinner = createSpinnerSetting(R.id.show_keyboard_spinner, R.array.show_keyboard_array);
		show_keyboard_spinner.setSelection(settings.getShowKeyboard());
		
		//  Auto fill in Attendees 
		link_contact_fill_in_spinner = createSpinnerSetting(R.id.link_contact_fill_in_spinner, R.array.link_contact_fill_in_array);
		link_contact_fill_in_spinner.setSelection(settings.getLinkContactFillIn());

		//  Tap on contact name
		tap_on_contact_name_spinner = createSpinnerSetting(R.id.tap_on_contact_name_spinner, R.array.tap_contact_name);
		tap_on_contact_name_spinner.setSelection(settings.getTapOnContactName());

		//  Event details scroll mode
		scroll_mode_event_spinner = createSpinnerSetting(R.id.scroll_mode_spinner, R.array.scroll_mode_event_array);
		scroll_mode_event_spinner.setSelection(settings.getScrollModeEvent());
		
		//  Expandable Descriptions
		expandable_descriptions_spinner = createSpinnerSetting(R.id.expandable_descriptions_spinner, R.array.expandable_descriptions_array);
		// Collapsed descriptions are position 0; save() stores position == 0 as the collapse flag.
		expandable_descriptions_spinner.setSelection((settings.getCollapseDescription()) ? 0 : 1);
		
		// When adding new Event
		when_adding_new_event_spinner = createSpinnerSetting(R.id.when_adding_new_event_spinner, 
				R.array.when_adding_new_event_array);
		when_adding_new_event_spinner.setSelection(settings.getWhenAddingNewEvent());
		// The first callback comes from the initial selection, while the flag is still false, and
		// only sets the flag. Later picks of position 2 with no default template (-1) show an
		// alert asking the user to choose one; OK just closes it.
		when_adding_new_event_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (whenAddingNewEventSpinnerSet) {
					if (position == 2) {
						if (settings.getDefaultTemplate() == -1) {
							AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
							builder.setMessage(getString(R.string.choose_default_template));
							builder.setNeutralButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									});
							AlertDialog failedAlert = builder.create();
							failedAlert.show();
						}
					}
				}
				whenAddingNewEventSpinnerSet = true;
			}

			public void onNothingSelected(AdapterView<?> parentView) {}
		});
		
		//  Language
		ArrayAdapter<CharSequence> language_array = new ArrayAdapter<CharSequence>(this, R.layout.simple_spinner);
		// Position 0 is the system language, and the entries of languages_array follow it. The two
		// language helpers are identities, so the stored language number equals the position.
		language_array.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		language_array.add(getString(R.string.system_language));
		String[] languages = getResources().getStringArray(R.array.languages_array);
		for (String language : languages) {
			language_array.add(language);
		}
		language_spinner = (Spinner)findViewById(R.id.language_spinner);
		language_spinner.setAdapter(language_array);
		
		language_spinner.setSelection(getPositionForLanguage(settings.getLanguage()));
		language_spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The initial callback matches the stored language and does nothing. A real change
				// saves every setting without finishing, so the new language is stored, then
				// restarts the activity through MenuActions. Picking position 0 also sets
				// Settings.LANGUAGE_CHANGED_TO_DEFAULT.
				if (settings.getLanguage() != getLanguageForPosition(pos)) {
					if (pos == 0) Settings.LANGUAGE_CHANGED_TO_DEFAULT = true;
					save(false);
					MenuActions.restartActivity(SettingsActivity.this);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});


		//  Year view coloring details
		Button btnYearViewColoring = (Button)findViewById(R.id.year_view_coloring_details_button);
		btnYearViewColoring.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				editYearViewColoringDetails();
			}
		});
		
		// Year view tap on day spinner
		year_view_tap_on_day_spinner = createSpinnerSetting(R.id.year_view_tap_on_day_spinner, R.array.year_tap_on_day_array);
		// Month numbers map to positions as 12→0, 6→1, 4→2 and 2→3, and any other number goes to
		// 1. save() reverses this, so a stored 5 comes back as 6.
		year_view_tap_on_day_spinner.setSelection(getPositionForMonthNumber(settings.getYearViewDayCanBeTappedMonthNumber()));
		year_view_only_show_upcoming_checkbox = (CheckBox) findViewById(R.id.year_view_only_upcoming_checkbox);
		year_view_only_show_upcoming_checkbox.setChecked(settings.getYearViewOnlyShowUpcomingMonths());

		// Favorite bar
		Button btnFavoriteBar = (Button)findViewById(R.id.appearance_favorite_bar_button);
		btnFavoriteBar.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
		        configureFavoriteBar();				
			}
		});
		
		//  Calendar Colors 
		Button btn = (Button)findViewById(R.id.change_calendar_colors);
		btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
		        changeCalColors();				
			}
		});

		// In ad mode these sections are hidden and the listeners in the else branch are not
		// attached.
		if (Settings.getAdMode()) {
			findViewById(R.id.font_sizes_layout).setVisibility(View.GONE);
			findViewById(R.id.link_contact_fill_in_layout).setVisibility(View.GONE);
			findViewById(R.id.auto_complete_title_layout).setVisibility(View.GONE);
			findViewById(R.id.auto_complete_location_layout).setVisibility(View.GONE);
			findViewById(R.id.reminder_settings_layout).setVisibility(View.GONE);
			findViewById(R.id.maintenance_layout).setVisibility(View.GONE);
			findViewById(R.id.import_export_layout).setVisibility(View.GONE);
			findViewById(R.id.manage_templates_layout).setVisibility(View.GONE);
			findViewById(R.id.when_adding_new_events_layout).setVisibility(View.GONE);
			findViewById(R.id.theme_selection_layout).setVisibility(View.GONE);
			findViewById(R.id.quick_responses_layout).setVisibility(View.GONE);
		} else {
			Button editFontSizesButton = (Button)findViewById(R.id.edit_font_sizes);
			editFontSizesButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					editFontSizes();
				}
			});
			
			//  Edit Reminder Settings  
			Button reminderSettingsButton = (Button)findViewById(R.id.reminder_settings_button);
			reminderSettingsButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					editReminderSettings();
				}
			});
		
			//  Import/ Export 
			Button importExportButton = (Button)findViewById(R.id.import_export_button);		
			importExportButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					importExport();				
				}
			});
			
			//  Manage Templates
			Button templatesButton = (Button)findViewById(R.id.manage_templates_button);		
			templatesButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					manageTemplates();				
				}
			});

			// Color theme selection
			Button theme_button = (Button)findViewById(R.id.theme_button);
			theme_button.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// Stores the six current colors and all other settings without finishing, then
					// opens theme selection.
					settings.saveColors((Integer)month_bg_sat.getSelectedItem(), (Integer)month_bg_sun.getSelectedItem(), (Integer)month_bg_last_next.getSelectedItem(),
							(Integer)week_bg_sat.getSelectedItem(), (Integer)week_bg_sun.getSelectedItem(), (Integer)week_bg_today.getSelectedItem());
					save(false);
					MenuActions.startThemeSelectionActivity(SettingsActivity.this);
				}
			});
		}
		
		//  Ongoing Notification 
		Button ongoingNotificationSettingsButton = (Button)findViewById(R.id.ongoing_notification_settings_button);
		ongoingNotificationSettingsButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				editOngoingNotificationSettings();
			}
		});

		//  Select widgets to display
		Button chooseWidgetsButton = (Button)findViewById(R.id.choose_widgets_button);
		// When MenuActions' device check is true, the widget chooser row is hidden and its button
		// gets no listener. navigate index 9 shows a message instead.
		if (MenuActions.isAmazonDevice()) {
			findViewById(R.id.choose_widgets_layout).setVisibility(View.GONE);
		} else {
			chooseWidgetsButton.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					chooseWidgets();				
				}
			});
		}
		
		//  Import/ Export 
		Button importExportButton = (Button)findViewById(R.id.import_export_button);		
		importExportButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				importExport();				
			}
		});
		
		//  Manage Templates
		Button templatesButton = (Button)findViewById(R.id.manage_templates_button);		
		templatesButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				manageTemplates();				
			}
		});
		
		// App info
		Button appInfoButton = (Button)findViewById(R.id.about_button);
		appInfoButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				MenuActions.startHelpActivity(SettingsActivity.this);
			}
		});
		
		Button privacyButton = (Button)findViewById(R.id.show_privacy_policy_button);
		privacyButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				MenuActions.showPrivacyPolicy(SettingsActivity.this);
			}
		});
		
		// Tasks settings
		Button tasksSettingsButton = (Button)findViewById(R.id.tasks_settings_button);		
		tasksSettingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the settings screen given by the intent from
				// BizTasksUtil.getOpenSettingsIntent().
				Intent intent = BizTasksUtil.getOpenSettingsIntent();
				SettingsActivity.this.startActivity(intent);
			}
		});
		
		Button quickResponseButton = (Button)findViewById(R.id.edit_quick_responses_button);
		quickResponseButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				editQuickResponses();				
			}
		});

		// Color theme selection
		Button theme_button = (Button)findViewById(R.id.theme_button);
		// Attached in both modes, replacing any listener set in the non-ad-mode branch, with the
		// same save-then-open behavior.
		theme_button.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				settings.saveColors((Integer)month_bg_sat.getSelectedItem(), (Integer)month_bg_sun.getSelectedItem(), (Integer)month_bg_last_next.getSelectedItem(),
						(Integer)week_bg_sat.getSelectedItem(), (Integer)week_bg_sun.getSelectedItem(), (Integer)week_bg_today.getSelectedItem());
				save(false);
				MenuActions.startThemeSelectionActivity(SettingsActivity.this);
			}
		});
	
		// Account for Birthdays
		View btnBirthday = findViewById(R.id.bday_accounts_button);
        btnBirthday.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// birthday is inherited. A calendar id of -2 gets the no-birthday-calendar toast.
				// Otherwise, account selection opens only while neither birthday activity's static
				// isUpdating flag is set; if one is set, the user is asked to wait.
				if (birthday.getCalID() == -2) {
					Toast.makeText(SettingsActivity.this, getString(R.string.no_birthday_calendar), Toast.LENGTH_LONG).show();
				} else if (!BirthdayReminderActivity.isUpdating && !BirthdayAccountSelectionActivity.isUpdating) {
					Intent i = new Intent(SettingsActivity.this, BirthdayAccountSelectionActivity.class);
					SettingsActivity.this.startActivity(i);
				} else Toast.makeText(SettingsActivity.this, getString(R.string.birthday_please_wait), Toast.LENGTH_LONG).show();
			}
        });  
       
		
		//Reminder for Birthdays
		View btnBirthdayReminder = findViewById(R.id.bday_remind_time_button);
        btnBirthdayReminder.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (birthday.getCalID() == -2) {
					Toast.makeText(SettingsActivity.this, getString(R.string.no_birthday_calendar), Toast.LENGTH_LONG).show();
				} else if (!BirthdayReminderActivity.isUpdating && !BirthdayAccountSelectionActivity.isUpdating) {
					Intent i = new Intent(SettingsActivity.this, BirthdayReminderActivity.class);
					i.putExtra("remindTime", settings.getBirthdayRemindTime());
					// The current remind time is passed in. The reply under request code 7000 is
					// stored in onActivityResult.
					startActivityForResult(i, 7000);
				} else Toast.makeText(SettingsActivity.this, getString(R.string.birthday_please_wait), Toast.LENGTH_LONG).show();
			}
        });  
        // Rebuilt on every onCreate so the static field holds a dialog tied to this activity.
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.birthday_please_wait));
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.birthday));                                          
	
	}
	
	/**
	 * Builds an adapter from a string-array resource using the simple_spinner item layout, then
	 * uses the common setup below.
	 */
	private Spinner createSpinnerSetting(int spinnerRes, int arrayRes) {
		return createSpinnerSetting(spinnerRes, ArrayAdapter.createFromResource(this, arrayRes, R.layout.simple_spinner));
	}

	/**
	 * Sets the dropdown layout before attaching the adapter. The spinner is returned so the caller
	 * can select the stored value.
	 */
	private Spinner createSpinnerSetting(int spinnerRes, ArrayAdapter adapter) {
		Spinner spinner = (Spinner)findViewById(spinnerRes);
		adapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		spinner.setAdapter(adapter);
		return spinner;
	}
	
	/**
	 * Color spinners get no dropdown resource here and use the views their ColorAdapter provides.
	 */
	private Spinner createSpinnerSetting(int spinnerRes, ColorAdapter adapter) {
		Spinner spinner = (Spinner)findViewById(spinnerRes);
		spinner.setAdapter(adapter);
		return spinner;
	}

	/*  Import/ Export list*/
	private void importExport() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle( getString(R.string.menu_import_export));
		builder.setCancelable(true);
		
		CharSequence[] menu_import_export = null;
		menu_import_export = new CharSequence[] {
			getString(R.string.ical_import),
			getString(R.string.ical_export)
		};
		
		
		// The item index follows the array order above: 0 imports, 1 exports.
		builder.setItems(menu_import_export, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	switch (item) {
			    	case 0:
			    		// iCal Import
			    		icalImport();
			    		break;
			    	case 1:
			    		// iCal Export
			    		icalExport();
			    		break;
		    	}
		  }});
		
        	AlertDialog alert = builder.create();
        	alert.show();
	}
	
	// Import Ical 
	private void icalImport() {
		MenuActions.startImport(this);
	}
	
	// Export ical
	private void icalExport() {
		MenuActions.startExport(this);
	}

	/**
	 * Indexes 0–7, 10 and 13 scroll to a section. 8 and 9 open other screens instead. Any other
	 * index returns false.
	 */
	@Override
	public boolean navigate(int index) {
		View targetView = null;
		switch (index) {
			case 0: targetView = findViewById(R.id.core_hours_layout); break;
			case 1: targetView = findViewById(R.id.setting_month_view_layout); break;
			case 2: targetView = findViewById(R.id.settings_week_view_layout); break;
			case 3: targetView = findViewById(R.id.settings_agenda_day_view_layout); break;
			case 4: targetView = findViewById(R.id.settings_event_details_view_layout); break;
			case 5: targetView = findViewById(R.id.settings_new_event_layout); break;
			case 6: targetView = findViewById(R.id.settings_year_view_layout); break;
			case 7: targetView = findViewById(R.id.settings_general_layout); break;
			case 8: changeCalColors(); return true;
			case 9: if (MenuActions.isAmazonDevice()) {
						MenuActions.showNotAvailableForAmazonMessage(this);
					} else {
						chooseWidgets();
					}
					return true;
			case 10: targetView = findViewById(R.id.birthday_title); break;
			case 13: targetView = findViewById(R.id.tasks_settings_textview); break;
		}
		
		if (targetView != null) {
			Rect scrollBounds = new Rect();
			// The view's own drawing rect is moved into the scroll view's coordinates, so top
			// becomes the section's offset inside the scrolled content.
			targetView.getDrawingRect(scrollBounds);
        	ScrollView scrollView = (ScrollView) findViewById(R.id.settings_scrollview);  
			scrollView.offsetDescendantRectToMyCoords(targetView, scrollBounds);
        	// Half the fading edge is subtracted so the section title is not drawn under the fade.
        	// For example, a top of 1200 with an edge of 40 scrolls to 1180.
        	int scrollPosition = scrollBounds.top - scrollView.getVerticalFadingEdgeLength()/2;
        	// A computed position of 0 is skipped except for index 0, yet the method still returns
        	// true.
        	if (scrollPosition != 0 || index == 0) scrollView.scrollTo(0, scrollPosition);
        	return true;
		}

		return false;
	}
	
	// Year View coloring details
	private void editYearViewColoringDetails() {
		MenuActions.startYearColoringModeActivity(this);
	}
	
    // Configure the Favorite Bar  
	private void configureFavoriteBar() {
		MenuActions.startFavoriteBarSetupActivity(this);
	}

	//  Change Calendar Colors
	private void changeCalColors() {
		MenuActions.startCalendarColorActivity(this);
	}
	
	// Edit Font Sizes
	private void editFontSizes() {
		MenuActions.startFontSizesActivity(this);
	}

	/**
	 * mode is one of the spinner numbers 0–5 used by the color picker buttons in onCreate; color
	 * is that spinner's current Integer item.
	 */
	private void pickDayColor(int mode, int color) {
		MenuActions.startColorPickerActivity(this, mode, color);
	}

	// Edit Reminder Settings
	private void editReminderSettings() {
		MenuActions.startReminderSettingsActivity(this);
	}

	// Edit Ongoing Notification Settings 
	private void editOngoingNotificationSettings() {
		MenuActions.startOngoingNotificationSettingsActivity(this);
	}
	
	//  Widgets to show 
	private void chooseWidgets() {
		MenuActions.startWidgetsSelectionActivity(this);
	}
	
	private void manageTemplates() {
		// Tells the templates list whether "when adding new event" is at position 2, the same
		// choice that triggers the default-template warning.
		MenuActions.startTemplatesListActivity(this,
				when_adding_new_event_spinner != null && when_adding_new_event_spinner.getSelectedItemPosition() == 2);
	}
	
	// Edit quick responses
	private void editQuickResponses() {
		Intent i = new Intent(this, EmailAnswersActivity.class);
		startActivity(i);
	}
		
	/**
	 * Returns the index of minutes in TASKS_WITH_EXACT_TIME_MINUTES. An unlisted value returns 0,
	 * which is also the index of -1.
	 */
	private int getTasksWithExactTimePosition(int minutes) {
		if (minutes == -1) return 0;
		for (int i = 0; i < TASKS_WITH_EXACT_TIME_MINUTES.length; i++) {
			if (TASKS_WITH_EXACT_TIME_MINUTES[i] == minutes) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Searches the fixed REMINDER_MINUTES first, then the custom list offset by its length. For
	 * example, with 10 fixed entries, a custom 90 at list index 0 gives position 10. If nothing
	 * matches, it returns 0, the same as a match on REMINDER_MINUTES[0].
	 */
	private int getReminderPosition(int time) {
		for (int i=0; i<NewEditEventActivity.REMINDER_MINUTES.length; i++) {
			if (NewEditEventActivity.REMINDER_MINUTES[i] == time) return i;
		}
		if (individualReminderMinutes != null) {
			for (int i=0; i< individualReminderMinutes.size(); i++) {
				if ((Integer)individualReminderMinutes.get(i) == time)
					return NewEditEventActivity.REMINDER_MINUTES.length + i;
			}
		}
		return 0;
	}
	
	/**
	 * Inverse of getReminderPosition. Any exception, such as a null custom list or a position past
	 * its end, yields 0.
	 */
	private int getMinutesFromPosition(int pos) {
		try {
			if (pos < NewEditEventActivity.REMINDER_MINUTES.length) {
				return NewEditEventActivity.REMINDER_MINUTES[pos];
			} else {
				return (Integer)individualReminderMinutes.get(pos - NewEditEventActivity.REMINDER_MINUTES.length);
			}
        } catch (Exception e) {
        	return 0;
        }
	}
	
	/**
	 * Compares against the long durations in NewEditEventActivity.EVENT_TIMES; an unmatched time
	 * selects position 0.
	 */
	private int getEventTimePosition(long time) {
		for (int i=0; i<NewEditEventActivity.EVENT_TIMES.length; i++) {
			if (NewEditEventActivity.EVENT_TIMES[i] == time) return i;
		}
		return 0;
	}

	/**
	 * Example: 2 lines give 0, 6 lines give 2. A value below 2 gives a negative position.
	 */
	private int getAllDayLinesPosition(int lines) {
		return lines / 2 - 1;
	}
	
	/**
	 * Inverse of getAllDayLinesPosition: position 0 gives 2 lines, position 2 gives 6.
	 */
	private int getAllDayLinesFromPosition(int position) {
		return (position + 1) * 2;
	}
	
	private int getLanguageForPosition(int pos) {
		return pos;
	}
	
	private int getPositionForLanguage(int language) {
		return language;
	}
		
	/**
	 * Positions follow the order 12, 6, 4, 2. Any other number falls back to position 1.
	 */
	private int getPositionForMonthNumber(int number) {
		if (number == 12) return 0;
		else if (number == 2) return 3;
		else if (number == 6) return 1;
		else if (number == 4) return 2;
		else return 1;
	}
	/**
	 * Inverse of getPositionForMonthNumber. Unknown positions give 6.
	 */
	private int getMonthNumberFromPosition(int pos) {
		if (pos == 0) return 12;
		else if (pos == 3) return 2;
		else if (pos == 1) return 6;
		else if (pos == 2) return 4;
		else return 6;
	}
	
	private int getAgendaSearchRangePosition(int months) {
		for (int i=0; i<SEARCH_RANGE_IN_MONTHS.length; i++) {
			if (SEARCH_RANGE_IN_MONTHS[i] == months) return i;
		}
		return 4; // default is 24 months
	}
	
	/**
	 * Loaded once in onCreate and shared by getCalendarPosition and getKalenderId, which both
	 * assume position = list index + 1.
	 */
	private ArrayList calendarArrayList;
	/**
	 * False until the first selection callback of when_adding_new_event_spinner has run.
	 */
	private boolean whenAddingNewEventSpinnerSet;
	/**
	 * Each CalendarClass id goes through Integer.valueOf before comparison. A match returns i + 1
	 * because of the "last used" entry; no match returns 0.
	 */
	private int getCalendarPosition(int calId) {
		for (int i=0; i<calendarArrayList.size(); i++) {
			if (Integer.valueOf((((CalendarClass)calendarArrayList.get(i)).getID())) == calId) return (i+1);
		}
		return 0;
	}
	
	/**
	 * start_time ranges from 0 to 23. end_time uses 24 for midnight so it always stays greater
	 * than start_time.
	 */
	private int start_time, end_time;
	private Button start_time_button, end_time_button;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 0:
				// Minutes are always 0 because only whole hours are kept. The boolean time format
				// is passed as the 24-hour flag.
				return new TimePickerDialog(this, startTimeSetListener, settings.getDayStartsAt(), 0, settings.getTimeFormat());
			case 1:
				int n = settings.getDayEndsAt();
				// The stored end hour 24 has no picker value, so it opens as 0.
				if (n == 24) n = 0;
				return new TimePickerDialog(this, endTimeSetListener, n, 0, settings.getTimeFormat());

		}
		return null;
	}
	
	/**
	 * Ignores the minute. After the hour is set, checkStartEndTime may push end_time forward.
	 */
	private TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			start_time = hourOfDay;
			checkStartEndTime();
			updateButton(0);
		}
	};
	
	private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			int n = hourOfDay;
			// A picked 0 means midnight at the end of the day, so it is stored as 24 and sorts
			// after any start hour.
			if (n == 0) n = 24;
			end_time = n;
			checkStartEndTime();
			updateButton(1);
		}
	};
	
	/**
	 * Inverse of getCalendarPosition. Position 0 becomes -1, meaning "last used"; any other
	 * position returns the id of calendar pos - 1.
	 */
	private int getKalenderId() {
		int pos = standard_calendar_spinner.getSelectedItemPosition();
		if (pos == 0) pos = -1;
		else pos = Integer.valueOf((((CalendarClass)calendarArrayList.get(pos-1)).getID()));
		return pos;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The reply from the custom reminder screen. Missing data, a cancelled result or minutes
        // of -1 all reset the spinner to position 0.
        if (requestCode == 7) {
            if (data != null) {
            	if (resultCode == Activity.RESULT_OK) {
             		int minutes = data.getIntExtra("minutes", 0);
	            	if (minutes != -1) {
	            		// If the bdayRemind extra is set, the minutes become the birthday reminder
	            		// time instead of a standard reminder entry.
	            		if (!data.getBooleanExtra("bdayRemind", false)) {
	            			int position = getReminderPosition(minutes);
	            			// A lookup result of 0 means the value is treated as new. It is
	            			// appended to both the custom list and the adapter and selected as the
	            			// last item, keeping the two in step.
	            			if (position == 0) {
	                			if (individualReminderMinutes == null) individualReminderMinutes = new ArrayList();
	            				individualReminderMinutes.add(minutes);
	                			((ArrayAdapter<CharSequence>)reminder_spinner.getAdapter()).add(CalendarUtils.getMinutesAsString(minutes, this));
	                			reminder_spinner.setSelection(reminder_spinner.getCount() -1);
	            			} else reminder_spinner.setSelection(position);
	            		} else {
	            			settings.saveBirthdayRemindTime(minutes);
	    		 			birthday.updateRemindTime(true);
	            		}
	            	} else {
	            		reminder_spinner.setSelection(0);
	            	}
            	} else reminder_spinner.setSelection(0);
            } else reminder_spinner.setSelection(0);
		
        } else if (requestCode == 343523) {
        	// colors modified
        	if (resultCode == 862311) {
        		// On the "colors changed" result code, all six color adapters are rebuilt and each
        		// spinner selects its stored color again. The true flag asks the spinner to
        		// animate the change.
        		adapter_mont_bg_sat = new ColorAdapter(this, 0, false);
        		month_bg_sat.setAdapter(adapter_mont_bg_sat);
        		month_bg_sat.setSelection(adapter_mont_bg_sat.getPos(settings.getMonthSaturdayColor()), true);
        		adapter_mont_bg_sun = new ColorAdapter(this, 0, false);
        		month_bg_sun.setAdapter(adapter_mont_bg_sun);
        		month_bg_sun.setSelection(adapter_mont_bg_sun.getPos(settings.getMonthSundayColor()), true);
        		adapter_mont_bg_last_next = new ColorAdapter(this, 4, false);
        		month_bg_last_next.setAdapter(adapter_mont_bg_last_next);
        		month_bg_last_next.setSelection(adapter_mont_bg_last_next.getPos(settings.getMonthLastNextColor()), true);
        		adapter_week_bg_sat = new ColorAdapter(this, 0, false);
        		week_bg_sat.setAdapter(adapter_week_bg_sat);
        		week_bg_sat.setSelection(adapter_week_bg_sat.getPos(settings.getWeekSaturdayColor()), true);
        		adapter_week_bg_sun = new ColorAdapter(this, 0, false);
        		week_bg_sun.setAdapter(adapter_week_bg_sun);
        		week_bg_sun.setSelection(adapter_week_bg_sun.getPos(settings.getWeekSundayColor()), true);
        		adapter_week_bg_today = new ColorAdapter(this, 1, false);
        		week_bg_today.setAdapter(adapter_week_bg_today);
        		week_bg_today.setSelection(adapter_week_bg_today.getPos(settings.getWeekTodayColor()), true);
        	}
	    } else if (requestCode == 7000) {
        	if (resultCode == Activity.RESULT_OK) {
        		if (data != null) {
        			// Missing minutes default to 0. The value is stored and the birthday remind
        			// times are updated.
        			int minutes = data.getIntExtra("minutes", 0);
        			settings.saveBirthdayRemindTime(minutes);
        			birthday.updateRemindTime(true);
        		}
        	}

        }
	}

	/**
	 * Keeps end after start. For example, start 23 with end 22 sets end to 24, which shows as 12am
	 * in 12-hour mode. Both buttons are refreshed.
	 */
	private void checkStartEndTime() {
		if (start_time >= end_time) {
			end_time = start_time + 1;
			updateButton(0);
			updateButton(1);
		}
	}
	
	/**
	 * In 12-hour mode, 0 shows 12am, 12 shows 12pm, 15 shows 3pm and 9 shows 9am; for the end
	 * hour, 24 shows 12am. In 24-hour mode, a single-digit hour is padded, so 7 shows 07:00 and 24
	 * shows 24:00. The 12-hour strings are always at least 3 characters, so the padding never
	 * touches them.
	 */
	private void updateButton(int id) {
		String timeString;
		switch (id) {
			case 0:
				if (!settings.getTimeFormat()) {
					if (start_time == 0) timeString = "12am";
					else if (start_time == 12) timeString = "12pm";
					else if (start_time > 12) timeString = String.valueOf(start_time-12) + "pm";
					else timeString = String.valueOf(start_time) + "am";
				} else {
					timeString = String.valueOf(start_time);
				}
				
		        if (timeString.length() == 1) timeString = "0" + timeString;
		        if (settings.getTimeFormat()) timeString += ":00";
		        start_time_button.setText(timeString);
		        break;
			case 1:
				if (!settings.getTimeFormat()) {
					if (end_time == 24) timeString = "12am";
					else if (end_time == 12) timeString = "12pm";
					else if (end_time > 12) timeString = String.valueOf(end_time-12) + "pm";
					else timeString = String.valueOf(end_time) + "am";
				} else {
					timeString = String.valueOf(end_time);
				}

		        if (timeString.length() == 1) timeString = "0" + timeString;
		        if (settings.getTimeFormat()) timeString += ":00";
		        end_time_button.setText(timeString);
		        break;
		}
	}
	
	/**
	 * Called by the back key and home-up; saves every setting and closes the screen.
	 */
	@Override
	public void saveAndFinish() {
		save(true);
	}
	
	/**
	 * ThemeActivity's saveAndFinish runs first. Then every widget is read and converted back to a
	 * stored value through the helpers and lookup arrays. The activity finishes only when finish
	 * is true; the language and theme paths pass false.
	 */
	private void save(boolean finish) {
		super.saveAndFinish();
		int startView = start_view_spinner.getSelectedItemPosition();
		settings.save(start_time,
					  end_time,
					  week_start_day_spinner.getSelectedItemPosition()+1,
					  startView,
					  show_week_numbers_checkbox.isChecked(),
					  (Integer)month_bg_sat.getSelectedItem(),
					  (Integer)month_bg_sun.getSelectedItem(),
					  (Integer)week_bg_sat.getSelectedItem(),
					  (Integer)week_bg_sun.getSelectedItem(),
					  (Integer)week_bg_today.getSelectedItem(),
					  (popup_action_spinner.getSelectedItemPosition() == 1) ? true : false,
					  getMinutesFromPosition(reminder_spinner.getSelectedItemPosition()),
					  getKalenderId(),
					  week_startup_days_spinner.getSelectedItemPosition()+1,
					  week_starts_at_spinner.getSelectedItemPosition(),
					  NewEditEventActivity.EVENT_TIMES[event_time_spinner.getSelectedItemPosition()],
					  agenda_show_description_spinner.getSelectedItemPosition(),
					  day_view_show_description_spinner.getSelectedItemPosition(),
					  month_show_saturday_checkbox.isChecked(),
					  month_show_sunday_checkbox.isChecked(),
					  back_button_spinner.getSelectedItemPosition(),
					  week_show_week_numbers_checkbox.isChecked(),
					  show_keyboard_spinner.getSelectedItemPosition(),
					  link_contact_fill_in_spinner.getSelectedItemPosition(),
					  tap_on_contact_name_spinner.getSelectedItemPosition(),
					  auto_complete_titel_checkbox.isChecked(),
					  auto_complete_location_checkbox.isChecked(),
					  (Integer)month_bg_last_next.getSelectedItem(),
					  auto_capitalize_checkbox.isChecked(),
					  standard_privacy_spinner.getSelectedItemPosition(),
					  standard_show_me_as_spinner.getSelectedItemPosition(),
					  when_adding_new_event_spinner.getSelectedItemPosition(),
					  scroll_mode_event_spinner.getSelectedItemPosition(),
					  (expandable_descriptions_spinner.getSelectedItemPosition() == 0),
					  agenda_return_to_today.isChecked(),
					  SEARCH_RANGE_IN_MONTHS[agenda_search_range_spinner.getSelectedItemPosition()],
					  year_view_only_show_upcoming_checkbox.isChecked(),
					  getMonthNumberFromPosition(year_view_tap_on_day_spinner.getSelectedItemPosition()),
					  agenda_highlight_header.isChecked(),
					  getAllDayLinesFromPosition(week_view_all_day_lines_spinner.getSelectedItemPosition()),
					  getAllDayLinesFromPosition(month_view_all_day_lines_spinner.getSelectedItemPosition()),
					  getLanguageForPosition(language_spinner.getSelectedItemPosition()),
					  show_overdue_tasks_today_checkbox.isChecked(),
					  TASKS_WITH_EXACT_TIME_MINUTES[tasks_with_exact_time_spinner.getSelectedItemPosition()],
					  hide_completed_tasks_checkbox.isChecked(),
					  hide_declined_events_checkbox.isChecked());
		// Both the theme and language paths leave the activity open so the next screen or a
		// restart can follow.
		if (finish) finish();
	}


	@Override
	public String getActivityName() {
		return "SettingsActivity";
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        // Uses the action bar handler built in onCreate.
        actionbar.filterMenu(menu);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuOptionSelected(item.getItemId());
    }

	@Override
	public boolean onMenuOptionSelected(int menuId) {
        switch (menuId) {
        	case R.id.menu_help:
        		showHelp();
        		return true;
        	// Home-up saves all settings and closes the screen.
        	case android.R.id.home:
        		saveAndFinish();
        		finish();
        		return true;
        }
        return false;
	}
	@Override
	public int getInitialIconForActionButton(int menuId) {
    	// Only help has an action icon; every other id gets -1.
    	switch (menuId) {
    		case R.id.menu_help:
    			return R.attr.icon_action_help;
    	}
    	return -1;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event saves and finishes. Repeats from a held key go to the default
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

}
