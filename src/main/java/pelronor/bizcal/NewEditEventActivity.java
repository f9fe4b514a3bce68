/*
 * Hosts the form that creates, edits or copies a calendar event, or creates and edits an event
 * template, and writes the result to the platform calendar provider. onCreate reads the intent
 * flags and the shared static entry, fills the start and end date fields, the repeat controls, the
 * reminder rows and the availability and privacy spinners, then applies template defaults. Date,
 * time, history, reminder, color, template and contact pickers run as sub-activities. Their
 * results come back through onActivityResult by request code and update the same fields.
 * updateButton and updateDayOverView keep the labels and the day preview in step with those
 * fields, and saveAndFinish turns them into provider rows for the event, its reminders and its
 * attendees.
 */
package pelronor.bizcal;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.UnderlineSpan;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.RecipientEditTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pelronor.bizcal.actionbar.ActionButtonListener;
import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.util.AdsUtil;
import pelronor.bizcal.util.Util;
import pelronor.bizcal.widget.ChipsRecipientAdapter;

/**
 * Action-bar buttons and menu items reach the activity through the ActionButtonListener methods at
 * the end of the class, which route to saving, cancelling, help, contact linking and template
 * actions.
 */
public class NewEditEventActivity extends ThemeActivity implements ActionButtonListener {

    private Button fromDate;
    private Button fromTime;
    private Button untilDate;
    private Button untilTime;
    private CheckBox allDay;
    private ImageButton colorButton;
    private TextView eventDescription;
    private EditText eventLocation;
    private EditText eventTitle;
    private RecipientEditTextView eventGuestsChipsUi;
    private Spinner calendarSpinner;
    private Spinner transparencySpinner;
    private Spinner privacySpinner;
    private Spinner repeatSpinner;
    private Spinner repeatOptionSpinner;
    private CheckBox repeatLastWeekCountCheckBox;
    private CheckBox repeatLastWeekLastCheckBox;
    private TextView repeatLastWeekCountTextView;
    private TextView repeatLastWeekLastTextView;
    private CheckBox endDateCheckBox;
    private CheckBox fixedNumberCheckBox;
    private LinearLayout repeatDetailsLayout;
    private LinearLayout repeatOptionLayout;
    private LinearLayout repeatLayout;
    private LinearLayout repeatLastWeekLayout;
    private LinearLayout repeatFixedNumberLayout;
    private LinearLayout repeatsUntilLayout;
    private TextView repeatOptionText;
    private TextView repeatSummary;
    /**
     * Seven weekday checkboxes ordered Monday to Sunday. Index i stands for Calendar day i+2,
     * except index 6, which stands for Sunday (Calendar day 1); getRrule, setRepeatValues and the
     * start-date handlers all rely on this order.
     */
    private ArrayList weekDayCheckBoxes;
    private Spinner fixedNumberSpinner;
    private Button endDateButton;
    /**
     * When false, the next repeat-spinner or end-condition change does not scroll the form down.
     * repeatSpinnerChanged sets it back to true after one such quiet change, and updateButton
     * clears it before it rebuilds the repeat spinner.
     */
    private boolean scrollDownRepeatLayout;
    private LinearLayout weekDayTextLayout;
    /**
     * Calendars offered in calendarSpinner; a spinner position indexes this list directly, so both
     * must stay in the same order.
     */
    private ArrayList calendarArrayList;
    /**
     * With editMode set, the event row is updated in place. saveAndFinish may switch it off for
     * copy mode, a calendar change, a single-instance edit or a split series, which turns the save
     * into an insert.
     */
    private boolean editMode;
    private boolean copyMode;
    /**
     * Start and end are kept as separate Calendar fields; months are zero-based as in
     * java.util.Calendar, and hours run from 0 to 23.
     */
    private int fromYear;
    private int fromMonth;
    private int fromDay;
    private int fromHours;
    private int fromMinutes;
    private int toYear;
    private int toMonth;
    private int toDay;
    private int toHours;
    private int toMinutes;
    /**
     * Repeat end date for an UNTIL rule. It defaults to the start date and also uses a zero-based
     * month.
     */
    private int repeatEndDateYear;
    private int repeatEndDateMonth;
    private int repeatEndDateDay;
    /**
     * Start time shown when an existing event was loaded; a series save shifts the stored DTSTART
     * by how far the user moved the start away from this value.
     */
    private long old_start_time;
    /**
     * All-day state the form opened with, so a series save can tell whether the old start has to
     * be reread as UTC.
     */
    private boolean old_all_day;
    private NewEditEventDayOverview day_overview;
    private LinearLayout day_overview_layout;
    private LinearLayout bannerAdLayout;
    private boolean bannerAdShowing;
    private LinearLayout bannerBC1;
    private boolean cancel;
    private View bannerSpace;
    /**
     * Bounds for the all-day strip of the day preview; onCreate scales them by the standard text
     * size over 21.
     */
    private int min_all_day_height = 42;
    private int max_all_day_height = 60;
    private int all_day_height;
    /**
     * UNTIL value read from a loaded rule. getRrule reuses it verbatim when the chosen end date
     * has the same yyyyMMdd prefix, so an unchanged end date keeps its stored form.
     */
    private String old_until = "";
    /**
     * Individually chosen event color and its key. A key of -1 means the calendar's own color is
     * used, and no color is written unless an edit clears an older one.
     */
    private int individual_color;
    private int individual_color_key = -1;
    /**
     * Set while an edit is loaded whose color differs from its calendar's color. The first
     * calendar-spinner callback then keeps that color instead of resetting the key, and clears
     * this flag.
     */
    private boolean dont_reset_individual_color = false;
    /**
     * Linked contact id, or -1 for none. The link is stored inside the description text and parsed
     * back by checkLinkToContact.
     */
    private long contact_id;
    private String contact_name;
    private int templateId;
    private String templateName;
    private boolean createTemplate;
    private boolean editTemplate;
    /**
     * Inflated reminder rows, each tagged with an Integer from getNewTagForReminderLayout; the tag
     * lets the individual-reminder result and the remove button find their row.
     */
    private ArrayList reminderLayoutList;
    /**
     * Both adapters are shared by every reminder row, so an individual value appended to
     * reminderAdapter appears in all rows at the same position.
     */
    private ArrayAdapter reminderMethodAdapter;
    private ArrayAdapter reminderAdapter;
    private LinearLayout reminderLayout;
	private Settings settings;
	private Context context;
	/**
	 * Event loaded for editing or copying. It is public and static, so it is either set before the
	 * activity starts or loaded by the ACTION_EDIT branch of onCreate; edit and copy modes finish
	 * at once when it is null.
	 */
	public static CalendarEntry entry;
	/**
	 * -1 when unset. 0 edits the whole series. 1 writes a single changed instance as its own event
	 * linked to the original. 2 ends the original series before this instance and saves the
	 * remainder as a new series, as handled in saveAndFinish.
	 */
	private int repeatedEventEditMode;
	/**
	 * Minutes for each reminder spinner position, so the reminder_array resource has to list the
	 * same 34 choices in the same order. Position 0 stores no reminder and position 1 opens the
	 * individual-reminder screen. Positions from 34 upward belong to individualReminderMinutes.
	 * For example, 1440 sits at position 24.
	 */
	public static final int[] REMINDER_MINUTES = {-1, -2, 0, 5, 10, 15, 20,
		25, 30, 45, 60, 90, 120, 180, 240, 300, 360, 420, 480, 540, 600,
		660, 720, 1080, 1440, 2880, 4320, 5760, 7200, 8640, 10080, 20160,
		30240, 40320};

	public static final long[] EVENT_TIMES = { 0, 300000, 600000,
		900000, 1200000, 1800000, 2700000, 3600000, 4500000, 5400000,
		6300000, 7200000, 8100000, 9000000, 9900000, 10800000, 11700000,
		12600000, 13500000, 14400000, 16200000, 18000000, 19800000,
		21600000, 25200000, 28800000, 30600000, 32400000, 36000000,
		39600000, 43200000, 46800000, 50400000, 54000000, 57600000, -1 };
	/**
	 * Reminder minutes that are not in REMINDER_MINUTES, in the order they were appended to
	 * reminderAdapter; entry k maps to spinner position 34+k.
	 */
	private ArrayList<Integer> individualReminderMinutes;
	/**
	 * When set, saving refreshes the widgets at once and may show an interstitial; otherwise the
	 * widget refresh is left to a static flag read on pause.
	 */
	private boolean startedFromWidget;

	private ActionbarHandler actionbar;


	/**
	 * Receives the repeat end date picked in the dialog opened by showDateTimeDialog(4), then
	 * redraws the end-date label and the rule summary.
	 */
	private OnDateSetListener repeatEndDateSetListener = new OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			repeatEndDateYear = year;
			repeatEndDateMonth = monthOfYear;
			repeatEndDateDay = dayOfMonth;
			updateButton(4);
			updateRepeatSummary();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Window features have to be requested before the content view is set, and the super call
	    // below sets the layout.
	    GeneralActionbar.prepareWindowFeatures(this);
		super.onCreate(savedInstanceState, R.layout.new_edit_event_activity, 3);
		actionbar = new ActionbarHandler(this, 5, false);
		actionbar.setTitle("");
		getActionBar().setDisplayHomeAsUpEnabled(false);

		context = getApplicationContext();
		settings = Settings.getInstance(context);
		Intent intent = getIntent();

		editMode = intent.getBooleanExtra("editMode", false);
		copyMode = intent.getBooleanExtra("copyMode", false);
		createTemplate = intent.getBooleanExtra("create_template", false);
		editTemplate = intent.getBooleanExtra("edit_template", false);
		repeatedEventEditMode = intent.getIntExtra("repeatedEventEditMode", -1);
		startedFromWidget = intent.getBooleanExtra("pelronor.bizcal.start_from_widget", false);

		// Without action-bar support, the layout's own save/cancel bar is shown and wired here;
		// otherwise onCreateOptionsMenu wires the action view.
		if (!GeneralActionbar.hasSDKVersionforActionbar()) {
			findViewById(R.id.save_cancel).setVisibility(View.VISIBLE);
			findViewById(R.id.title).setVisibility(View.GONE);
			addSaveCancelClickListener(null);
		}

		// An ACTION_EDIT intent with a URI names the event id in its last path segment. Instances
		// are searched from ten years before now to ten years after, unless begin and end extras
		// are passed. A recurring event opened this way is edited as a whole series (mode 0).
		// editMode is forced on even if loading failed, and the null check below then closes the
		// activity.
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_EDIT)) {
			Uri uri = intent.getData();
			if (uri!=null && uri.getLastPathSegment() != null){
				Bundle extras = getIntent().getExtras();
				Calendar endTime = Calendar.getInstance();
				endTime.add(Calendar.YEAR, -10);
				long beginTime = endTime.getTimeInMillis();
				endTime.add(Calendar.YEAR, 20);
				long finishTime = endTime.getTimeInMillis();

				if (extras!=null){
					beginTime = extras.getLong(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime);
					finishTime = extras.getLong(CalendarContract.EXTRA_EVENT_END_TIME, finishTime);
				}

				entry = CalendarEntries.loadCompleteEntry(
						uri.getLastPathSegment() , beginTime, finishTime, this);
				if (entry != null) {
					if (entry.getRrule() != null && entry.getRrule().length() > 0) {
						repeatedEventEditMode = 0;
					}
				}
				editMode = true;
			}
		}

		/* auto-expand repeat section if is new event */
		scrollDownRepeatLayout = !editMode;

		// Edit and copy both need the entry. Without it, the activity records itself as the last
		// activity and closes before any view is touched.
		if (
				editMode
				|| copyMode
				) {
			if (entry == null) {
				Settings.getInstance(context).setLastActivity("NewEditEventActivity");
				finish();
				return;
			}
		}

		// The all-day strip bounds follow the text-size setting. At size 21 they stay at 42 and
		// 60; at size 28 the ratio is 1.333 and they become 56 and 80.
		float ratio = Settings.getInstance(context).getStandardTextSize() / 21f;
		min_all_day_height = Math.round(min_all_day_height * ratio);
		max_all_day_height = Math.round(max_all_day_height * ratio);

		Calendar startTime = Calendar.getInstance();
		boolean is_start_of_previous_day = false;

		// For a new event, the start comes from the startTime extra (default now) at the startHour
		// extra (default 12), on the full hour. An hour earlier than the day-start setting marks
		// the event as all-day further down.
		if (!editMode) {
			startTime.setTimeInMillis(getIntent().getLongExtra("startTime", startTime.getTimeInMillis()));
			int startTimeOfDay = getIntent().getIntExtra("startHour", 12);
			if (startTimeOfDay < (Settings.getInstance(context).getDayStartsAt()))
				is_start_of_previous_day = true;
			startTime.set(Calendar.HOUR_OF_DAY, startTimeOfDay);
			startTime.set(Calendar.MINUTE, 0);
		} else {
			// Editing an instance or a single occurrence starts from that occurrence, and editing
			// a series starts from DTSTART. An all-day DTSTART is midnight UTC, so the local
			// offset is subtracted: with an offset of +2 h, 00:00 UTC reads as 02:00 local, and
			// minus 2 h gives local midnight.
			if (repeatedEventEditMode != 0) {
				startTime.setTimeInMillis(entry.getBegin());
			} else {
				if (entry.getAllDayFlag())
					startTime.setTimeInMillis(entry.getDTStart() - startTime.getTimeZone().getOffset(entry.getDTStart()));
				else
					startTime.setTimeInMillis(entry.getDTStart());
			}
			old_start_time = startTime.getTimeInMillis();
		}

		// The title field is either the autocomplete view backed by the title history (type 5) or
		// a plain edit text. Only one of them is made visible, and later code reaches it only
		// through eventTitle.
		if (settings.getAutoCompleteTitel()) {
			AutoCompleteTextView autoTextView = (AutoCompleteTextView) findViewById(R.id.title_autocomplete_view);
			eventTitle = (EditText)autoTextView;
			autoTextView.setAdapter(new HistoryListAdapter(5, context));
		} else {
			eventTitle = (EditText)findViewById(R.id.title_edit_view);
		}
		eventTitle.setVisibility(View.VISIBLE);
		if (settings.getAutoCapitalize())
			eventTitle.setInputType(eventTitle.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		if (editMode) {
			eventTitle.setText(entry.getTitle());
		}
		// In ad mode the history buttons are hidden. Otherwise they open HistoryListActivity, with
		// request code 5 for titles and 6 for locations.
		if (Settings.getAdMode()) {
			findViewById(R.id.title_history).setVisibility(View.GONE);
		} else {
			ImageButton history_button = (ImageButton)findViewById(R.id.title_history);
			history_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openHistoryList(5);
				}
			});
		}
		if (settings.getAutoCompleteLocation()) {
			AutoCompleteTextView autoTextView = (AutoCompleteTextView) findViewById(R.id.location_autocomplete_view);
			eventLocation =  (EditText)autoTextView;
			autoTextView.setAdapter(new HistoryListAdapter(6, context));
		} else {
			eventLocation = (EditText)findViewById(R.id.location_edit_view);
		}
		eventLocation.setVisibility(View.VISIBLE);
		if (settings.getAutoCapitalize())
			eventLocation.setInputType(eventLocation.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		if (editMode && entry.getLocation() != null) {
			eventLocation.setText(entry.getLocation());
		}
		if (Settings.getAdMode()) {
			findViewById(R.id.location_history).setVisibility(View.GONE);
		} else {
			ImageButton history_button = (ImageButton)findViewById(R.id.location_history);
			history_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					openHistoryList(6);
				}
			});
		}

		eventDescription = (TextView)findViewById(R.id.description);
		eventDescription.setContentDescription(getString(R.string.description));
		if (settings.getAutoCapitalize())
			eventDescription.setInputType(eventDescription.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		/* try to read linked to contact from description field */
		contact_id = -1;
		// A stored description may end with the contact-link marker. checkLinkToContact moves it
		// into contact_id and contact_name, and always puts the remaining text into the field.
		if (editMode) {
			if (entry.getDescription() != null) {
				checkLinkToContact(entry.getDescription());
			}
		}

		updateLinkedToLayout();

		// Existing attendees are appended to the chips field by email, but only those with a
		// non-null name. With attendees present, the field is made visible one second later
		// through a Handler; otherwise it is shown at once.
		eventGuestsChipsUi = (RecipientEditTextView) findViewById(R.id.guests_chips_ui);
		eventGuestsChipsUi.setTokenizer(new Rfc822Tokenizer());
		eventGuestsChipsUi.setAdapter(new ChipsRecipientAdapter(this));
		if (editMode) {
			if (entry.getAttendees().size() > 0) {
				for (Attendee attendee: (ArrayList<Attendee>) entry.getAttendees()) {
					if (attendee.getName() != null)
						eventGuestsChipsUi.append(attendee.getEmail());
				}
				final Handler handler_fix_chips = new Handler();
				final Runnable r = new Runnable() {
					public void run() {
						eventGuestsChipsUi.setVisibility(View.VISIBLE);
					}
				};
				handler_fix_chips.postDelayed(r, 1000);
			} else {
				eventGuestsChipsUi.setVisibility(View.VISIBLE);
			}
		} else {
			eventGuestsChipsUi.setVisibility(View.VISIBLE);
		}

		fromDate = (Button)findViewById(R.id.dateFromButton);
		fromDate.setContentDescription(getString(R.string.from));
		fromTime = (Button)findViewById(R.id.timeFromButton);
		fromTime.setContentDescription(getString(R.string.start_time));
		untilDate = (Button)findViewById(R.id.dateTilButton);
		untilDate.setContentDescription(getString(R.string.until));
		untilTime = (Button)findViewById(R.id.timeTilButton);
		untilTime.setContentDescription(getString(R.string.end_time));
		allDay = (CheckBox)findViewById(R.id.allDayCheckBox);
		allDay.setContentDescription(getString(R.string.allday));
		allDay.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				allDayCheckedChanged(isChecked);
			}
		});
		// Templates keep no dates, only times and a day span, so the date buttons are hidden.
		if (createTemplate || editTemplate) {
			fromDate.setVisibility(View.GONE);
			untilDate.setVisibility(View.GONE);
		}

		colorButton = (ImageButton)findViewById(R.id.color_button);

		calendarSpinner = (Spinner) findViewById(R.id.calendarSpinner);
		calendarSpinner.setContentDescription(getString(R.string.calendar));
		// If no writable calendars load, two broader loads choose the message: no calendars at
		// all, only read-only ones, or none selected. The dialog can only be closed by a button.
		// OK cancels the activity, and when there are no calendars at all a second button opens
		// the setup help.
		calendarArrayList = CalendarEntries.loadCalendar(context, true, false, true);
		if (calendarArrayList.size() == 0) {
			// Check for read-only calendars
			ArrayList calendarArrayListAll = CalendarEntries.loadCalendar(context, false, false, false);
			ArrayList calendarArrayListReadOnly = CalendarEntries.loadCalendar(context, true, false, false);
			String message;
			if (calendarArrayListAll.size() == 0)
				message = getString(R.string.no_calendars_at_all);
			else if (calendarArrayListReadOnly.size() > 0)
				message = getString(R.string.no_calendars_selected_except_read_only);
			else
				message = getString(R.string.no_calendars_selected);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setNeutralButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						cancel();
					}
				});
			if (calendarArrayListAll.size() == 0) {
				builder.setPositiveButton(getString(R.string.setup_help),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								MenuActions.showHelp("CalendarSetupInstructions", NewEditEventActivity.this, true, false);
							}
					});
			}
			builder.create().show();
		}
		// The adapter is built even for an empty list. The spinner then reports position -1, which
		// the later checks test for.
		CalendarSpinnerAdapter adapter = new CalendarSpinnerAdapter(calendarArrayList, this, true);

		calendarSpinner.setAdapter(adapter);
		// Each calendar change drops the individual color, unless dont_reset_individual_color was
		// set while loading an edit. In that case the selected row's swatch is recolored once and
		// the flag is cleared. The preview, the availability choices (only on devices matched by
		// is_Galaxy_S_Series), the color button and the reminder method spinners are then matched
		// to the new calendar's account type.
		calendarSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (!dont_reset_individual_color) {
					individual_color_key = -1;
				} else {
					View v = calendarSpinner.getSelectedView();
					((View)v.findViewById(R.id.calColor)).setBackgroundColor(CalendarClass.repairIndividualColor(individual_color));
					dont_reset_individual_color = false;
				}
				updateDayOverView(false);

				if (is_Galaxy_S_Series())
					checkTransparencySpinner();
				checkColorSelection();
				checkReminderMethodsSpinner();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The wanted calendar id is the entry's in edit mode. For a new event it is the standard
		// calendar, or the last selected one when the standard is -1. Exceptions in this lookup
		// are swallowed, and selectedPosition is reset further down if it stays -1.
		int selectedPosition = 0;
		try {
			String selectedCalendarID;
			if (editMode)
				selectedCalendarID = entry.getCalendarId();
			else {
				selectedCalendarID = String.valueOf(settings.getStandardCalendar());
				if (selectedCalendarID.equals("-1"))
					selectedCalendarID = String.valueOf(settings.getLastSelectedCalendar());
			}

			int i = 0;
			selectedPosition = -1;
			while (i < calendarArrayList.size() && selectedPosition == -1) {
				if (((CalendarClass)calendarArrayList.get(i)).getID().equals(selectedCalendarID))
					selectedPosition = i;
				i++;
			}
			if (i > 0)
				calendarSpinner.setSelection(i-1);

			// Changing the calendar is blocked for events with attendees and for single-instance
			// edits (mode 1).
			if (editMode)
				if (entry.getAttendees().size() > 0
					|| repeatedEventEditMode == 1) {
					calendarSpinner.setEnabled(false);
				}
		} catch (Exception nfe) { }
		long begin;
		begin = startTime.getTimeInMillis();

		fromYear = startTime.get(Calendar.YEAR);
		fromMonth = startTime.get(Calendar.MONTH);
		fromDay = startTime.get(Calendar.DAY_OF_MONTH);
		fromHours = startTime.get(Calendar.HOUR_OF_DAY);
		fromMinutes = startTime.get(Calendar.MINUTE);

		// For a new event, a standard event time of -1 means an end one hour after the start and
		// also marks the event all-day. Otherwise that many milliseconds are added to the start.
		if (!editMode) {
			if (settings.getStandardEventTime() == -1) {
				startTime.add(Calendar.HOUR_OF_DAY, 1);
				is_start_of_previous_day = true;
			} else {
				startTime.setTimeInMillis(startTime.getTimeInMillis() + settings.getStandardEventTime());
			}
		} else {
			if (repeatedEventEditMode != 0) {
				startTime.setTimeInMillis(entry.getEnd());
			} else {
				// A series end comes from DURATION. The leading P and an optional T are dropped,
				// then an S or D suffix adds seconds or days. "P3600S" adds 3600 s and "P1D" adds
				// one day; any other form, or a parse error, leaves the end equal to the start.
				try {
					String duration = entry.getDuration().substring(1);
					if (duration.startsWith("T"))
						duration = duration.substring(1);
					if (duration.endsWith("S")) {
						startTime.add(Calendar.SECOND, Integer.valueOf(duration.substring(0, duration.length() - 1)));
					} else if (duration.endsWith("D")) {
						startTime.add(Calendar.DAY_OF_YEAR, Integer.valueOf(duration.substring(0, duration.length() - 1)));
					}
				} catch (Exception e) {
				}
			}
			// An all-day end is the exclusive next midnight, so four hours are taken off to land
			// on the last covered day. A one-day event ending at the next midnight becomes 20:00
			// of the same day, which makes toDay equal to fromDay.
			if (entry.getAllDayFlag()) {
				startTime.add(Calendar.HOUR_OF_DAY, -4);
			}
		}

		toYear = startTime.get(Calendar.YEAR);
		toMonth = startTime.get(Calendar.MONTH);
		toDay = startTime.get(Calendar.DAY_OF_MONTH);
		toHours = startTime.get(Calendar.HOUR_OF_DAY);
		toMinutes = startTime.get(Calendar.MINUTE);

		repeatEndDateYear = fromYear;
		repeatEndDateMonth = fromMonth;
		repeatEndDateDay = fromDay;

		long end = startTime.getTimeInMillis();
		/* determine height for all-day-icon in day overview */
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		all_day_height = Math.round((float) metrics.heightPixels / 20f);
		all_day_height = Math.max(all_day_height, min_all_day_height);
		all_day_height = Math.min(all_day_height, max_all_day_height);

		day_overview = (NewEditEventDayOverview) findViewById(R.id.day_overview);
		day_overview_layout = (LinearLayout) findViewById(R.id.day_overview_layout);
		// With no calendars the preview is not initialised. If an edited event's color differs
		// from its calendar's color, it counts as individual. Local calendars derive the key from
		// the color; other calendars parse the stored color key, or use -1 when there is none.
		if (calendarArrayList.size() > 0) {
			if (selectedPosition == -1)
				selectedPosition = 0;
			int eventColor = ((CalendarClass)calendarArrayList.get(selectedPosition)).getColor();
			if (editMode && (entry.getColor() != eventColor)) {
				eventColor = entry.getColor();
				individual_color = entry.getOriginalIndividualColor();
				if (((CalendarClass)calendarArrayList.get(selectedPosition)).getSyncAccountType().equals("LOCAL")
					|| ((CalendarClass)calendarArrayList.get(selectedPosition)).getSyncAccount().equals(getString(R.string.local_account_name))) {
					individual_color_key = CalendarClass.getColorKeyAlthoughNotSaved(individual_color, context);
				} else {
					individual_color_key = entry.getColorKey() == null ? -1 : Integer.parseInt(entry.getColorKey());
				}
				dont_reset_individual_color = true;
			}
			day_overview.init(begin, end, eventColor, false, false, all_day_height, this);
		}

		// The preview stays hidden when the setting turns it off, and always for templates.
		if (!settings.getShowNewEditEventDayOverview())
			day_overview_layout.setVisibility(View.GONE);
		if (createTemplate || editTemplate) {
			day_overview_layout.setVisibility(View.GONE);
		}

		// Dialog ids: 0 start date, 1 end date, 2 start time, 3 end time, 4 repeat end date.
		// updateButton uses the same ids.
		fromDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateTimeDialog(0);
			}
		});
		fromTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateTimeDialog(2);
			}
		});
		untilDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateTimeDialog(1);
			}
		});
		untilTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateTimeDialog(3);
			}
		});

		// Repeat positions: 0 none, 1 daily, 2 every weekday, 3 weekly, 4 monthly by weekday, 5
		// monthly by day of month, 6 yearly. updateRepeatSpinner builds its labels in this order,
		// and getRrule and setRepeatValues depend on it.
		repeatSpinner = (Spinner)findViewById(R.id.repeatSpinner);
		repeatSpinner.setPrompt(getString(R.string.select_repetition_rule));
		repeatSpinner.setContentDescription(getString(R.string.repeat));
		OnItemSelectedListener repeatSpinnerChangeListener = new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				repeatSpinnerChanged(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		repeatSpinner.setOnItemSelectedListener(repeatSpinnerChangeListener);
		repeatLayout = (LinearLayout)findViewById(R.id.repeatLayout);
		repeatDetailsLayout = (LinearLayout)findViewById(R.id.repeatDetailsLayout);
		repeatSummary = (TextView)findViewById(R.id.repeatSummary);

		repeatLastWeekLayout = (LinearLayout)findViewById(R.id.repeatLastWeekLayout);
		repeatLastWeekCountCheckBox = (CheckBox)findViewById(R.id.repeatLastWeekCountCheckBox);
		repeatLastWeekCountTextView = (TextView)findViewById(R.id.repeatLastWeekCountTextView);
		repeatLastWeekLastCheckBox = (CheckBox)findViewById(R.id.repeatLastWeekLastCheckBox);
		repeatLastWeekLastTextView = (TextView)findViewById(R.id.repeatLastWeekLastTextView);
		// The two monthly-by-weekday options exclude each other: checking one unchecks the other.
		// The chain stops because setChecked with an unchanged state fires no listener.
		OnCheckedChangeListener repeatLastWeekCountListener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				repeatLastWeekLastCheckBox.setChecked(!isChecked);
				updateRepeatSummary();
			}
		};
		repeatLastWeekCountCheckBox.setOnCheckedChangeListener(repeatLastWeekCountListener);
		OnCheckedChangeListener repeatLastWeekLastListener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				repeatLastWeekCountCheckBox.setChecked(!isChecked);
				updateRepeatSummary();
			}
		};
		repeatLastWeekLastCheckBox.setOnCheckedChangeListener(repeatLastWeekLastListener);

		repeatOptionLayout = (LinearLayout)findViewById(R.id.repeatOptionLayout);
		repeatOptionSpinner = (Spinner)findViewById(R.id.repeatOptionSpinner);
		repeatOptionSpinner.setContentDescription(getString(R.string.repeat_interval));
		// Interval choices run from 1 to 50, so position p means an interval of p+1;
		// setRepeatValues relies on this when it selects interval-1.
		ArrayAdapter repeatOptionSpinnerAdapter = new ArrayAdapter(this, R.layout.simple_spinner);
		repeatOptionSpinnerAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		for (int i=1; i<=50; i++) {
			repeatOptionSpinnerAdapter.add(String.valueOf(i));
		}
		repeatOptionSpinner.setAdapter(repeatOptionSpinnerAdapter);
		OnItemSelectedListener repeatOptionListener = new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				updateRepeatSummary();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		repeatOptionSpinner.setOnItemSelectedListener(repeatOptionListener);

		repeatOptionText = (TextView)findViewById(R.id.repeatOptionText);

		OnCheckedChangeListener repeatOptionTextListener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateRepeatSummary();
			}
		};
		weekDayCheckBoxes = new ArrayList();

		weekDayCheckBoxes.add((CheckBox)findViewById(R.id.mondayCheckbox));
		weekDayCheckBoxes.add((CheckBox)findViewById(R.id.tuesdayCheckbox));
		weekDayCheckBoxes.add((CheckBox)findViewById(R.id.wednesdayCheckbox));
		weekDayCheckBoxes.add((CheckBox)findViewById(R.id.thursdayCheckbox));
		weekDayCheckBoxes.add((CheckBox)findViewById(R.id.fridayCheckbox));
		weekDayCheckBoxes.add((CheckBox)findViewById(R.id.saturdayCheckbox));
		weekDayCheckBoxes.add((CheckBox)findViewById(R.id.sundayCheckbox));

		// Each box also redraws the rule summary. The content description uses the same
		// index-to-weekday mapping as weekDayCheckBoxes.
		for (int i=0; i<7; i++) {
			((CheckBox)weekDayCheckBoxes.get(i)).setOnCheckedChangeListener(repeatOptionTextListener);
			/* start monday (2) and proceed to sunday (1) [map from i to calendar domain] */
			int week_day = i==6 ? 1 : i+2;
			((CheckBox)weekDayCheckBoxes.get(i)).setContentDescription(DateUtils.getDayOfWeekString(week_day, DateUtils.LENGTH_SHORTER));
		}
		weekDayTextLayout = (LinearLayout)findViewById(R.id.weekDayTextLayout);

		TextView day_of_week = (TextView)findViewById(R.id.mondayText);
		day_of_week.setText(DateUtils.getDayOfWeekString(2, DateUtils.LENGTH_SHORTER));

		day_of_week = (TextView)findViewById(R.id.tuesdayText);
		day_of_week.setText(DateUtils.getDayOfWeekString(3, DateUtils.LENGTH_SHORTER));

		day_of_week = (TextView)findViewById(R.id.wednesdayText);
		day_of_week.setText(DateUtils.getDayOfWeekString(4, DateUtils.LENGTH_SHORTER));

		day_of_week = (TextView)findViewById(R.id.thursdayText);
		day_of_week.setText(DateUtils.getDayOfWeekString(5, DateUtils.LENGTH_SHORTER));

		day_of_week = (TextView)findViewById(R.id.fridayText);
		day_of_week.setText(DateUtils.getDayOfWeekString(6, DateUtils.LENGTH_SHORTER));

		day_of_week = (TextView)findViewById(R.id.saturdayText);
		day_of_week.setText(DateUtils.getDayOfWeekString(7, DateUtils.LENGTH_SHORTER));

		day_of_week = (TextView)findViewById(R.id.sundayText);
		day_of_week.setText(DateUtils.getDayOfWeekString(1, DateUtils.LENGTH_SHORTER));

		fixedNumberCheckBox = (CheckBox)findViewById(R.id.fixedNumberCheckBox);
		fixedNumberCheckBox.setContentDescription(getString(R.string.fixed_number));
		OnCheckedChangeListener fixedNumberListener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				fixedNumberCheckBoxChanged(isChecked);
			}
		};
		fixedNumberCheckBox.setOnCheckedChangeListener(fixedNumberListener);

		repeatFixedNumberLayout = (LinearLayout)findViewById(R.id.repeatFixedNumberLayout);
		fixedNumberSpinner = (Spinner)findViewById(R.id.fixedNumberSpinner);
		fixedNumberSpinner.setContentDescription(getString(R.string.number_recurrences));
		ArrayAdapter fixedNumberSpinnerAdapter = new ArrayAdapter(this, R.layout.simple_spinner);
		fixedNumberSpinnerAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		// Recurrence counts run from 1 to 50, with default position 9, which holds "10".
		// setRepeatValues appends larger counts taken from an existing rule.
		for (int i=1; i<=50; i++) {
			fixedNumberSpinnerAdapter.add(String.valueOf(i));
		}
		fixedNumberSpinner.setAdapter(fixedNumberSpinnerAdapter);
		fixedNumberSpinner.setSelection(9);

		OnItemSelectedListener fixedNumberOptionListener = new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				updateRepeatSummary();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		fixedNumberSpinner.setOnItemSelectedListener(fixedNumberOptionListener);

		endDateCheckBox = (CheckBox)findViewById(R.id.endDateCheckBox);
		endDateCheckBox.setContentDescription(getString(R.string.end_date));
		OnCheckedChangeListener endDateListener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				endDateCheckBoxChanged(isChecked);
			}
		};
		endDateCheckBox.setOnCheckedChangeListener(endDateListener);

		repeatsUntilLayout = (LinearLayout)findViewById(R.id.repeatsUntilLayout);
		endDateButton = (Button)findViewById(R.id.endDateButton);
		endDateButton.setContentDescription(getString(R.string.end_date));
		endDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDateTimeDialog(4);
			}
		});

		/* read extras if some are submitted */
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_EDIT) && !editMode) {
			// Extras of an ACTION_EDIT intent that carried no loadable event prefill a new event.
			// Time extras of 0 count as absent and leave the computed dates unchanged.
			String title = intent.getStringExtra(CalendarContract.Events.TITLE);
			String description = intent.getStringExtra(CalendarContract.Events.DESCRIPTION);
			String location = intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION);
			long dtstart = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
			long dtend = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0);
			boolean all_day = intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);

			if (title != null)
				eventTitle.setText(title);
			if (description != null)
				eventDescription.setText(description);
			if (location != null)
				eventLocation.setText(location);
			if (all_day)
				allDay.setChecked(true);
			if (dtstart != 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(dtstart);
				fromYear = cal.get(Calendar.YEAR);
				fromMonth = cal.get(Calendar.MONTH);
				fromDay = cal.get(Calendar.DAY_OF_MONTH);
				fromHours = cal.get(Calendar.HOUR_OF_DAY);
				fromMinutes = cal.get(Calendar.MINUTE);
			}
			if (dtend != 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(dtend);
				toYear = cal.get(Calendar.YEAR);
				toMonth = cal.get(Calendar.MONTH);
				toDay = cal.get(Calendar.DAY_OF_MONTH);
				toHours = cal.get(Calendar.HOUR_OF_DAY);
				toMinutes = cal.get(Calendar.MINUTE);
			}
		} else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
			String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
			String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (subject != null)
				eventTitle.setText(subject);
			if (text != null)
				eventDescription.setText(text);
		}

		// All five labels are drawn once. Ids 0 and 1 also build the repeat spinner's
		// date-dependent adapter, which setRepeatValues later selects from.
		updateButton(0);
		updateButton(1);
		updateButton(2);
		updateButton(3);
		updateButton(4);

		// The reminder adapter starts with the resource labels and grows by one label for each
		// individual minute value. The edited event's reminders and the standard reminder time are
		// appended here when they are not in REMINDER_MINUTES, so getReminderPosition finds them
		// when the rows are added.
		reminderMethodAdapter = ArrayAdapter.createFromResource(
				this, R.array.reminder_methods, R.layout.simple_spinner_single_line);
		reminderMethodAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		reminderAdapter = new ArrayAdapter(
				this, R.layout.simple_spinner_single_line);
		reminderAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);

		String[] reminderArray = getResources().getStringArray(R.array.reminder_array);
		for (String s : reminderArray) {
			reminderAdapter.add(s);
		}
		if (editMode) {
			for (ReminderEntry reminder_entry : (ArrayList<ReminderEntry>) entry.getAlarmMinutes()) {
				int minutes = (int)reminder_entry.getMinutes();
				if (getReminderPosition(minutes) == 0) {
					if (individualReminderMinutes == null)
						individualReminderMinutes = new ArrayList();
					individualReminderMinutes.add(minutes);
					reminderAdapter.add(CalendarUtils.getMinutesAsString(minutes, context));
				}
			}
		}
		if (!editMode) {
	        if (settings.getStandardReminderTime() != -1) {
	        	if (getReminderPosition(settings.getStandardReminderTime()) == 0) {
					if (individualReminderMinutes == null)
						individualReminderMinutes = new ArrayList();
					individualReminderMinutes.add(settings.getStandardReminderTime());
					reminderAdapter.add(CalendarUtils.getMinutesAsString(settings.getStandardReminderTime(), this));
	        	}
	        }
		}

		// A new event gets one row preset to the standard reminder. An edit gets one row per
		// stored reminder, or one empty row when there are none.
		reminderLayoutList = new ArrayList();
		reminderLayout = (LinearLayout)findViewById(R.id.allReminderLayout);

		if (!editMode)
			addReminder(true, null);
		else
			addAlarmMinutes(entry.getAlarmMinutes());

		ImageButton newReminderImageButton = (ImageButton)findViewById(R.id.newReminderButton);
		newReminderImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addReminder(true, null);
			}
		});

		TextView newReminderTextView = (TextView)findViewById(R.id.newReminderTextView);
		newReminderTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addReminder(true, null);
			}
		});

		// Checking all-day fires allDayCheckedChanged, which hides both time buttons and redraws
		// the preview.
		if (editMode) {
			if (entry.getAllDayFlag())
				allDay.setChecked(true);
		}

		if (is_start_of_previous_day)
			allDay.setChecked(true);

		// Read after every setChecked above, so it holds the state the form opened with.
		old_all_day = allDay.isChecked();

		// A single-instance edit hides the repeat section, because that save writes no rule.
		// Otherwise an existing rule is loaded into the repeat controls.
		if (editMode) {
			if (repeatedEventEditMode == 1) {
				repeatLayout.setVisibility(View.GONE);
			} else {
				if (entry.getRrule() != null && entry.getRrule().length() > 0) {
					setRepeatValues(entry.getRrule(), false);
				}
			}
		}

		// The spinner gets four entries for calendars of account type "com.android.exchange" on
		// devices matched by is_Galaxy_S_Series, and two entries otherwise. saveAndFinish and
		// checkTransparencySpinner tell the two apart by count. On those devices, an edited
		// event's availability is read again from the provider.
		transparencySpinner = (Spinner)findViewById(R.id.transparencySpinner);
		ArrayAdapter transparencySpinnerAdapter = null;
		try {
			if (is_Galaxy_S_Series() && calendarSpinner.getSelectedItemPosition()!=-1 && ((CalendarClass)calendarArrayList.get(calendarSpinner.getSelectedItemPosition())).getSyncAccountType().equals("com.android.exchange")) {
				if (editMode) {
					int new_availability = CalendarEntries.getTransparencyForExchange(context, entry.getEventId());
					if (new_availability != -1)
						entry.setTransparency(new_availability);
				}
				transparencySpinnerAdapter = ArrayAdapter.createFromResource(
						this, R.array.transparency_array_galaxy_s, R.layout.simple_spinner);
			} else {
				transparencySpinnerAdapter = ArrayAdapter.createFromResource(
						this, R.array.transparency_array, R.layout.simple_spinner);
			}
		} catch (Exception e) {
			transparencySpinnerAdapter = ArrayAdapter.createFromResource(
					this, R.array.transparency_array, R.layout.simple_spinner);
		}
		transparencySpinnerAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		transparencySpinner.setAdapter(transparencySpinnerAdapter);
		// For an edited event, its stored value is used only when it is within range. For a new
		// event with two entries, the standard show-me-as setting is the position; with four
		// entries, setting 0 maps to position 2 and any other setting to 0.
		if (editMode) {
			if (entry.getTransparency() < transparencySpinner.getCount())
				transparencySpinner.setSelection(entry.getTransparency());
		} else {
			if (transparencySpinnerAdapter.getCount() == 2)
				transparencySpinner.setSelection(settings.getStandardShowMeAs());
			else
				transparencySpinner.setSelection(settings.getStandardShowMeAs() == 0 ? 2 : 0);
		}

		privacySpinner = (Spinner)findViewById(R.id.privacySpinner);
		privacySpinner.setContentDescription(getString(R.string.privacy));
		ArrayAdapter privacySpinnerAdapter = ArrayAdapter.createFromResource(
				this, R.array.privacy_array, R.layout.simple_spinner);
		privacySpinnerAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		privacySpinner.setAdapter(privacySpinnerAdapter);
		// Stored access levels go through getPositionForVisibilitySetting; new events use the
		// standard privacy position directly.
		if (editMode) {
			privacySpinner.setSelection(getPositionForVisibilitySetting(entry.getVisibility()));
		} else {
			privacySpinner.setSelection(settings.getStandardPrivacy());
		}

		/* default show keyboard settings */
		if (settings.getShowKeyboard() == 2
				|| (settings.getShowKeyboard() == 1
				&& (editMode || copyMode || editTemplate))) {
			// Keyboard setting 2 always hides the keyboard, and setting 1 hides it only for edit,
			// copy and template edits. Every other case gives the title focus.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else
			eventTitle.requestFocus();

		// A template edit fills the form from the launch intent's extras. Plain new events apply
		// setting 1 (pick a template from the list) or setting 2 (load the default template).
		if (editTemplate) {
			fillInTemplateData(intent, true);
		}

		/* apply template when in new_event mode */
		if (!editMode && !copyMode && !editTemplate
				&& !createTemplate) {
			if (settings.getWhenAddingNewEvent() == 1)
				fillInTemplate();
			else if (settings.getWhenAddingNewEvent() == 2)
				loadDefaultTemplate();
		}

		settings.checkUpdate(this);

		bannerAdLayout =(LinearLayout) findViewById(R.id.banner_admob);
		bannerBC1 =(LinearLayout) findViewById(R.id.pro_ad_layout);
		bannerSpace = findViewById(R.id.banner_space);


		// Full-version installs hide every banner. Otherwise a layout listener treats a visible
		// frame more than 15% shorter than the root as an open keyboard and hides the banners:
		// with a 1920 px root and a frame bottom of 1200 px, the gap of 720 exceeds 288. When the
		// keyboard closes, the banners return one post later. Since bannerAdShowing is false after
		// onCreate, the upgrade banner is the one that returns.
		if (Settings.fullVersionInstalled(this)) {
			bannerAdLayout.setVisibility(View.GONE);
			bannerBC1.setVisibility(View.GONE);
			bannerSpace.setVisibility(View.GONE);
		} else {
			bannerAdShowing = true;
			ViewTreeObserver viewTreeObserver = eventTitle.getViewTreeObserver();
			if (viewTreeObserver != null) {
			    viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			        @Override
			        public void onGlobalLayout() {
			        	Rect r = new Rect();
			        	eventTitle.getWindowVisibleDisplayFrame(r);
			        	int heightDiff = eventTitle.getRootView().getHeight() - r.bottom;
			        	/* keyboard is shown */
			        	if (heightDiff > (double)eventTitle.getRootView().getHeight() * 0.15d) {
			        		bannerAdLayout.setVisibility(View.GONE);
							bannerBC1.setVisibility(View.GONE);
							bannerSpace.setVisibility(View.GONE);
			        	} else {
			        		final Handler handler = new Handler();
			    			handler.postDelayed(new Runnable()
			    			{
			    				public void run()
			    				{
			    					if (bannerAdShowing) {
			    						bannerAdLayout.setVisibility(View.VISIBLE);
			    					} else {
			    						bannerBC1.setVisibility(View.VISIBLE);
			    					}
			    					bannerSpace.setVisibility(View.VISIBLE);
			    				}
			    			}, 1);
			        	}
			        }
			    });
			}
			bannerAdShowing = false;
			showUpgradeDialogBC1();
		}
	}

	/**
	 * Shows the upgrade banner in place of the ad banner and lets Util attach its click handling.
	 */
	private void showUpgradeDialogBC1() {
		bannerAdLayout.setVisibility(View.GONE);
		bannerBC1.setVisibility(View.VISIBLE);
		Util.setProVersionClickListener(bannerBC1, this);
	}

	/**
	 * Parses "<marker> Some Name [ID 42]" out of the description. The text between the marker and
	 * "[ID" becomes contact_name, and the number up to "]" becomes contact_id. Text before the
	 * marker and anything after "]" is kept, so "Notes\n<marker> Some Name [ID 42]" leaves "Notes"
	 * and links contact 42. A parse error resets contact_id to -1 and restores the entry's
	 * description.
	 */
	private void checkLinkToContact(String description) {
		int pos = description.indexOf(getString(R.string.linked_to_message));
		if (pos != -1) {
			try {
				String linked = description.substring(pos);
				int idStart = linked.indexOf("[ID");
				contact_name = linked.substring(getString(R.string.linked_to_message).length(), idStart).trim();
				String desc = linked.substring(idStart);
				int idEnd = desc.indexOf("]");
				contact_id = Long.parseLong(desc.substring(3, idEnd).trim());
				desc = desc.substring(idEnd);
				String before = "";
				if (pos > 0)
					before = description.substring(0, pos);
				description = before;
				if (desc.length() > 1)
					description += desc.substring(1);
				description = description.trim();
			} catch (Exception e) {
				contact_id = -1;
				description = entry.getDescription();
			}
		}
		eventDescription.setText(description);
	}

	/**
	 * Adds one row per reminder, each with its stored value, or one empty row when the list is
	 * empty.
	 */
	private void addAlarmMinutes(ArrayList<ReminderEntry> alarm_minutes) {
		if (alarm_minutes.size() == 0)
			addReminder(false, null);
		else
			for(ReminderEntry minute : alarm_minutes) {
				addReminder(false, minute);
		}
	}

	/**
	 * Matches Build.MANUFACTURER against one lowercase vendor string, then Build.MODEL against six
	 * model substrings. Only devices matching both get the four-entry availability spinner.
	 */
	public static boolean is_Galaxy_S_Series() {
		String manufacturer = android.os.Build.MANUFACTURER;
		boolean valid = false;
		if (manufacturer.contains("samsung")) {
			String model = android.os.Build.MODEL;
			if (model.contains("GT-I9") ||
				model.contains("SCH-I535") ||
				model.contains("N7000") ||
				model.contains("N710") ||
				model.contains("N720") ||
				model.contains("N900"))
				valid = true;
		}
		return valid;
	}

	/* hide reminder-methods-spinner when not gmail-account */
	private void checkReminderMethodsSpinner() {
		// Method spinners are shown only for the "com.google" account type. All existing rows are
		// switched together, and addReminder applies the same test to each new row.
		if (calendarSpinner.getSelectedItemPosition() != -1) {
			int visibility = ((CalendarClass)calendarArrayList.get(calendarSpinner.getSelectedItemPosition())).getSyncAccountType().equals("com.google") ?
					View.VISIBLE : View.GONE;
			if (reminderLayoutList != null)
				for (LinearLayout reminderLayout : ((ArrayList<LinearLayout>)reminderLayoutList) ) {
					reminderLayout.findViewById(R.id.reminderMethodSpinner).setVisibility(visibility);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void checkTransparencySpinner() {
		try {
			// Switches between the four-entry and two-entry availability arrays when the account
			// type changes, deciding by the current adapter count. Any exception leaves the
			// spinner as it is.
			if (calendarSpinner.getSelectedItemPosition()!=-1 && ((CalendarClass)calendarArrayList.get(calendarSpinner.getSelectedItemPosition())).getSyncAccountType().equals("com.android.exchange")
					&& transparencySpinner != null && transparencySpinner.getAdapter().getCount() == 2) {
				ArrayAdapter transparencySpinnerAdapter = ArrayAdapter.createFromResource(
						this, R.array.transparency_array_galaxy_s, R.layout.simple_spinner);
				transparencySpinnerAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
				transparencySpinner.setAdapter(transparencySpinnerAdapter);
			}
			if (calendarSpinner.getSelectedItemPosition()!=-1 && !((CalendarClass)calendarArrayList.get(calendarSpinner.getSelectedItemPosition())).getSyncAccountType().equals("com.android.exchange")
					&& transparencySpinner != null && transparencySpinner.getAdapter().getCount() == 4) {
				ArrayAdapter transparencySpinnerAdapter = ArrayAdapter.createFromResource(
						this, R.array.transparency_array, R.layout.simple_spinner);
				transparencySpinnerAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
				transparencySpinner.setAdapter(transparencySpinnerAdapter);
			}
		} catch (Exception e) { }
	}

	/* hide color button when not gmail or local */
	private void checkColorSelection() {
		// The color button is offered for "com.google", "LOCAL" and the app's local account. Other
		// calendars hide it, and so does an empty selection.
		if (calendarSpinner.getSelectedItemPosition() != -1) {
			CalendarClass selected_cal = (CalendarClass)calendarArrayList.get(calendarSpinner.getSelectedItemPosition());
			if (!selected_cal.getSyncAccountType().equals("com.google") && !selected_cal.getSyncAccountType().equals("LOCAL")
					&& !selected_cal.getSyncAccount().equals(getString(R.string.local_account_name))) {
				colorButton.setVisibility(View.GONE);
			} else {
				colorButton.setVisibility(View.VISIBLE);
				colorButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						chooseIndividualColor();
					}
				});
			}
		} else {
			colorButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the system contact picker; the chosen contact comes back under request code 2.
	 */
	private void linkToContact() {
		Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		startActivityForResult(intent, 2);
	}

	/**
	 * Shows the linked contact's name underlined. Tapping it opens the contact by id, and the
	 * remove button clears the link and redraws this area.
	 */
	private void updateLinkedToLayout() {
		/* show link layout */
		if (contact_id == -1) {
			((LinearLayout) findViewById(R.id.linked_to_layout)).setVisibility(View.GONE);
		} else {
			((LinearLayout) findViewById(R.id.linked_to_layout)).setVisibility(View.VISIBLE);
			TextView linkedToName = (TextView) findViewById(R.id.linked_to_name);
			SpannableString contact_name_text = new SpannableString(
					contact_name);
			contact_name_text.setSpan(new UnderlineSpan(), 0, contact_name_text.length(), 0);
			linkedToName.setText(contact_name_text);
			linkedToName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.withAppendedPath(
							ContactsContract.Contacts.CONTENT_URI,
							String.valueOf(contact_id)));
					startActivity(intent);
				}
			});
			((ImageButton) findViewById(R.id.remove_contact_link)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					contact_id = -1;
					contact_name = "";
					updateLinkedToLayout();
				}
			});
		}
	}

	/**
	 * Maps a stored RRULE back onto the controls. DAILY selects 1, WEEKLY 3, MONTHLY with BYDAY 4
	 * (a "-1" prefix checks the last-week box), MONTHLY without BYDAY 5, and YEARLY 6. An INTERVAL
	 * from 1 to 50 selects interval-1. Position 2 (every weekday) is never chosen here, so such
	 * rules load as weekly with five days checked.
	 */
	private void setRepeatValues(String rrule, boolean select_day_of_week_after_change) {
		if (rrule.contains("INTERVAL")) {
			int interval = 0;
			try {
				interval = Integer.parseInt(AppointmentViewActivity.getKeyValues(rrule, "INTERVAL"));
			} catch (Exception e){ }
			if (interval > 0 && interval <= 50) {
				repeatOptionSpinner.setSelection(interval-1);
			}
		}
		if (rrule.contains("DAILY")) {
			repeatSpinner.setSelection(1);
		} else if (rrule.contains("WEEKLY")) {
			repeatSpinner.setSelection(3);
			String day_of_week = AppointmentViewActivity.getKeyValues(rrule, "BYDAY");
			if (day_of_week.length() > 0) {
				String[] weekdays = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
				// After a template change, a single BYDAY day such as "MO" leaves the boxes alone,
				// and only lists of at least two days, such as "MO,TU", overwrite them. A plain
				// load or a template edit always sets them.
				if (!select_day_of_week_after_change
						|| editTemplate
						|| day_of_week.length() >= 4) {
					for (int i = 0; i < 7; i++) {
						((CheckBox) weekDayCheckBoxes.get(i)).setChecked(
								day_of_week.contains(weekdays[i]));
					}
				}
			}
		} else if (rrule.contains("MONTHLY")) {
			String month_day = AppointmentViewActivity.getKeyValues(rrule, "BYDAY");
			if (month_day.length() > 0) {
				repeatSpinner.setSelection(4);
				if (month_day.startsWith("-1")) {
					repeatLastWeekLastCheckBox.setChecked(true);
				}
			} else {
				repeatSpinner.setSelection(5);
			}
		} else if (rrule.contains("YEARLY")) {
			repeatSpinner.setSelection(6);
		}

		// UNTIL is read as year, month and day from its first eight digits, and the month is made
		// zero-based. A COUNT above 50 is appended to the count spinner as an extra item and
		// selected.
		if (rrule.contains("UNTIL")) {
			endDateCheckBox.setChecked(true);
			old_until = AppointmentViewActivity.getKeyValues(rrule, "UNTIL");
			repeatEndDateYear = Integer.parseInt(old_until.substring(0, 4));
			repeatEndDateMonth = Integer.parseInt(old_until.substring(4, 6)) - 1;
			repeatEndDateDay = Integer.parseInt(old_until.substring(6, 8));
			updateButton(4);
			endDateCheckBoxChanged(true);
		} else if (rrule.contains("COUNT")) {
			fixedNumberCheckBox.setChecked(true);
			try {
				int count = Integer.parseInt(AppointmentViewActivity.getKeyValues(rrule, "COUNT"));
				if (count <= 50)
					fixedNumberSpinner.setSelection(count-1);
				else {
					((ArrayAdapter)fixedNumberSpinner.getAdapter()).add(String.valueOf(count));
					fixedNumberSpinner.setSelection(fixedNumberSpinner.getCount() - 1);
				}
			} catch (Exception e) { }
			fixedNumberCheckBoxChanged(true);
		}
	}

	/**
	 * Dates and times use separate selection activities, with request codes 0, 1, 3 and 4. Both
	 * date requests send both dates, because the date screen returns start and end together. The
	 * repeat end date uses a plain DatePickerDialog.
	 */
	private void showDateTimeDialog(int dialog_id) {
		switch (dialog_id) {
		case 0:
			Intent iDI = new Intent(this, DateSelectionActivity.class);
			iDI.putExtra("fromYear", fromYear);
			iDI.putExtra("fromMonth", fromMonth);
			iDI.putExtra("fromDay", fromDay);
			iDI.putExtra("request_code", 0);
			iDI.putExtra("toYear", toYear);
			iDI.putExtra("toMonth", toMonth);
			iDI.putExtra("toDay", toDay);
			startActivityForResult(iDI, 0);
			break;
		case 2:
			Intent iDI2 = new Intent(this, TimeSelectionActivity.class);
			iDI2.putExtra("hours", fromHours);
			iDI2.putExtra("minutes", fromMinutes);
			iDI2.putExtra("is_start_time", true);
			startActivityForResult(iDI2, 3);
			break;
		case 1:
			Intent iDI3 = new Intent(this, DateSelectionActivity.class);
			iDI3.putExtra("fromYear", fromYear);
			iDI3.putExtra("fromMonth", fromMonth);
			iDI3.putExtra("fromDay", fromDay);
			iDI3.putExtra("request_code", 1);
			iDI3.putExtra("toYear", toYear);
			iDI3.putExtra("toMonth", toMonth);
			iDI3.putExtra("toDay", toDay);
			startActivityForResult(iDI3, 1);
			break;
		case 3:
			Intent iDI4 = new Intent(this, TimeSelectionActivity.class);
			iDI4.putExtra("hours", toHours);
			iDI4.putExtra("minutes", toMinutes);
			iDI4.putExtra("is_start_time", false);
			startActivityForResult(iDI4, 4);
			break;
		case 4:
			new DatePickerDialog(this, repeatEndDateSetListener,
					repeatEndDateYear, repeatEndDateMonth, repeatEndDateDay).show();
			break;
		}
	}

	/**
	 * Dispatches by request code: 0 and 1 dates, 3 and 4 times, 7 individual reminder, 5 and 6
	 * history entries, 8 template, 9 color, 2 contact. Only code 7 also reacts to results that are
	 * not RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == 0
				|| requestCode == 1)
				&& resultCode == RESULT_OK) {
			startOrEndDateChanged(
					data.getIntExtra("fromYear", 2011),
					data.getIntExtra("fromMonth", 0),
					data.getIntExtra("fromDay", 1),
					data.getIntExtra("toYear", 2011),
					data.getIntExtra("toMonth", 0),
					data.getIntExtra("toDay", 1));
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
			fromTimeChanged(
					data.getIntExtra("hours", 12),
					data.getIntExtra("minutes", 0),
					true);
		} else if (requestCode == 4 && resultCode == RESULT_OK) {
			toTimeChanged(
					data.getIntExtra("hours", 12),
					data.getIntExtra("minutes", 0));
		} else if (requestCode == 7) { // Individual Reminder
			// The individual reminder screen returns the parent_id tag of the row that opened it.
			// A returned value already in the list is simply selected. A new value is appended to
			// individualReminderMinutes and to the shared adapter, then selected as the last item.
			// A value of -1, a cancelled result or no matching row puts the row back to position
			// 0.
			if (data != null) {
				int parent_id = data.getIntExtra("parent_id", 0);
				Spinner sp = null;
				for (LinearLayout ll: (ArrayList<LinearLayout>)reminderLayoutList) {
					if ((Integer)ll.getTag() == parent_id) {
						sp = (Spinner)ll.findViewById(R.id.reminderSpinner);
						break;
					}
				}
				if (sp == null)
					return;
				if (resultCode == RESULT_OK) {
					int minutes = data.getIntExtra("minutes", 0);
					if (minutes != -1) { // -1 = cancel
						int position = getReminderPosition(minutes);
						if (position == 0) {
							if (individualReminderMinutes == null)
								individualReminderMinutes = new ArrayList();
							individualReminderMinutes.add(minutes);
							((ArrayAdapter)sp.getAdapter()).add(CalendarUtils.getMinutesAsString(minutes, context));
							sp.setSelection(sp.getCount()-1);
						} else {
							sp.setSelection(position);
						}
					} else {
						sp.setSelection(0);
					}
				} else {
					sp.setSelection(0);
				}
			} else {
				// Without result data, the first row still on position 1 is reset to 0, so it does
				// not stay on the item that opened the screen.
				Spinner sp;
				for (int j=0; j < reminderLayoutList.size(); j++) {
					sp = (Spinner)((LinearLayout)reminderLayoutList.get(j)).findViewById(R.id.reminderSpinner);
					if (sp.getSelectedItemPosition() == 1) {
						sp.setSelection(0);
						break;
					}
				}
			}
		}  else if (requestCode == 5 && resultCode == RESULT_OK) {
			String title = data.getStringExtra("history_item");
			if (title != null) {
				eventTitle.setText(title);
				eventTitle.setSelection(title.length());
			}
		} else if (requestCode == 6 && resultCode == RESULT_OK) {
			String location = data.getStringExtra("history_item");
			if (location != null) {
				eventLocation.setText(location);
				eventLocation.setSelection(location.length());
			}
		} else if (requestCode == 8 && resultCode == RESULT_OK) {
			if (data != null)
				fillInTemplateData(data, true);
		} else if (requestCode == 9 && resultCode == RESULT_OK) {
			if (data != null) {
				// The color screen returns a key and a color. Without a key the raw color paints
				// the swatch; otherwise repairIndividualColor converts it first. The preview is
				// then redrawn with the new color.
				int standard_color = ((CalendarClass)calendarArrayList.get(calendarSpinner.getSelectedItemPosition())).getColor();
				individual_color_key = data.getIntExtra("selected_color_key", -1);
				individual_color = data.getIntExtra("selected_color", standard_color);
				View v = calendarSpinner.getSelectedView();
				View cal_color = (View)v.findViewById(R.id.calColor);
				if (individual_color_key == -1)
					cal_color.setBackgroundColor(individual_color);
				else
					cal_color.setBackgroundColor(CalendarClass.repairIndividualColor(individual_color));
				updateDayOverView(false);
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			// Contact result: fill-in setting 0 adds the name to the title and the postal
			// addresses to the location, setting 1 only the title, and setting 2 only the
			// location. The contact is linked in every case, and any error drops the whole result.
			try {
				Uri uri = data.getData();
				Cursor cur = managedQuery(uri, null, null, null, null);
				if (cur.moveToFirst()) {
					contact_name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
					if (settings.getLinkContactFillIn() == 0 || settings.getLinkContactFillIn() == 1) {
						if (eventTitle.length()>0 && !eventTitle.getText().toString().endsWith(" ")) {
							eventTitle.setText(eventTitle.getText()+" ");
						}
						eventTitle.setText(eventTitle.getText()+contact_name);
					}
					contact_id = Long.parseLong(cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID)));
					if (settings.getLinkContactFillIn() == 0 || settings.getLinkContactFillIn() == 2) {
						try {
							String address = "";
							// Each postal address becomes one line: PO box, street, then city,
							// region and postcode, or for German-language locales postcode, city
							// and region, followed by the country. A trailing comma is removed.
							// When a contact has several addresses, a home or work label is added
							// in brackets.
							Cursor addrCur = getContentResolver().query(
									ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + contact_id,
									null, null);
							while (addrCur.moveToNext()) {
								String poBox = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
								String street = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
								String city = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
								String state = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
								String postalCode = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
								String country = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
								int type = addrCur.getInt(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
								String type_label = "";
								if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
									type_label = context.getString(R.string.type_home);
								} else if (type == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
									type_label = context.getString(R.string.type_work);
								}

								if (poBox != null) {
									address = address + poBox + " ";
								}
								if (street != null) {
									address = address + street + ", ";
								}
								if (!Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
									if (city != null) {
										address = address + city + ", ";
									}
									if (state != null) {
										address = address + state + " " ;
									}
									if (postalCode != null) {
										address = address + postalCode + " ";
									}
								} else {
									if (postalCode != null) {
										address = address + postalCode + " ";
									}
									if (city != null) {
										address = address + city + ", ";
									}
									if (state != null) {
										address = address + state + " " ;
									}
								}
								if (country != null) {
									address = address + country;
								}
								address = address.trim();
								if (address.endsWith(",")) {
									address = address.substring(0, address.length() - 1);
								}
								if (type_label.length() > 0) {
									if (addrCur.getCount() > 1) {
										address = address + " [" + type_label + "]";
									}
								}
								if (!addrCur.isLast())
									address = address + "\n";
							}
							addrCur.close();
							// The addresses go on a new line after any existing location text.
							if (address.length() > 0) {
								if (eventLocation.getText().length() > 0) {
									eventLocation.setText(eventLocation.getText() + "\n");
								}
								eventLocation.setText(eventLocation.getText() + address);
							}
						} catch (Exception e) {}
					}
					updateLinkedToLayout();
				}
			} catch (Exception e) {	}
		}
	}

	/**
	 * Unchecks the weekday box of the old start day before storing the new dates, so a weekly rule
	 * does not keep that day. Sunday (DAY_OF_WEEK 1) becomes 8, so index day-2 is 6; Monday gives
	 * index 0. Both date labels and the date-dependent repeat labels are then redrawn.
	 */
	private void startOrEndDateChanged(int fromYear, int fromMonth,
			int fromDay, int toYear, int toMonth, int toDay) {
		Calendar startTime = Calendar.getInstance();
		startTime.set(this.fromYear, this.fromMonth, this.fromDay, fromHours, fromMinutes);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);
		int day_of_week = startTime.get(Calendar.DAY_OF_WEEK);
		if (day_of_week == 1)
			day_of_week=8;
		((CheckBox)weekDayCheckBoxes.get(day_of_week-2)).setChecked(false);
		this.fromYear = fromYear;
		this.fromMonth = fromMonth;
		this.fromDay = fromDay;
		this.toYear = toYear;
		this.toMonth = toMonth;
		this.toDay = toDay;
		updateButton(0);
		updateButton(1);
	}

	/**
	 * The old start is captured before the fields change, so checkFromToSettings can move the end
	 * by the same amount: 10:00 to 11:00 moved to start at 10:30 ends at 11:30. With change_end
	 * false the end is left untouched.
	 */
	private void fromTimeChanged(int hours, int minutes, boolean change_end) {
		Calendar startTime = Calendar.getInstance();
		startTime.set(fromYear, fromMonth, fromDay, this.fromHours, this.fromMinutes);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);
		fromHours = hours;
		fromMinutes = minutes;
		if (change_end)
			checkFromToSettings(startTime.getTimeInMillis(), true);
		updateButton(2);
	}

	/**
	 * The end is taken as given and only pulled back to the start when it would fall before it.
	 */
	private void toTimeChanged(int hours, int minutes) {
		toHours = hours;
		toMinutes = minutes;
		checkFromToSettings(0, false);
		updateButton(3);
	}

	/**
	 * A new tag is one above the highest current tag: tags 1 and 3 give 4, and an empty list gives
	 * 1.
	 */
	private int getNewTagForReminderLayout() {
		int highest_number = 0;
		for (View v : (ArrayList<View>)reminderLayoutList) {
			int tag = (Integer)v.getTag();
			if (tag > highest_number)
				highest_number = tag;
		}
		highest_number++;
		return highest_number;
	}

	/**
	 * Adds one reminder row. Without a stored reminder, the row defaults to minutes -1 and method
	 * 1, and standard_reminder presets it to the standard reminder time instead. On "com.google"
	 * calendars, method 2 selects the second method entry. Once there are five rows, the add
	 * button is hidden.
	 */
	private void addReminder(boolean standard_reminder, ReminderEntry minute) {
		final int tag = getNewTagForReminderLayout();
		int minutes = -1;
		int method = 1;
		if (minute != null) {
			minutes = (int)minute.getMinutes();
			method = minute.getMethod();
		}

		LinearLayout newReminderLayout = (LinearLayout)((LayoutInflater)getSystemService
				(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.reminder_item_new_event, null);
		reminderLayoutList.add(newReminderLayout);
		reminderLayout.addView(newReminderLayout);

		Spinner methodSpinner = (Spinner)newReminderLayout.findViewById(R.id.reminderMethodSpinner);
		methodSpinner.setAdapter(reminderMethodAdapter);

		/* show reminder-methods-spinner for gmail-accounts */
		if (calendarSpinner.getSelectedItemPosition() != -1
				&& ((CalendarClass)calendarArrayList.get(calendarSpinner.getSelectedItemPosition())).getSyncAccountType().equals("com.google")) {
			methodSpinner.setVisibility(View.VISIBLE);
			if (method == 2)
				methodSpinner.setSelection(1);
			else
				methodSpinner.setSelection(0);
		}

		final Spinner reminderSpinner = (Spinner)newReminderLayout.findViewById(R.id.reminderSpinner);
		reminderSpinner.setContentDescription(getString(R.string.reminder));
		reminderSpinner.setAdapter(reminderAdapter);
		newReminderLayout.setTag(tag);
		// Choosing position 1 opens the individual reminder screen with this row's tag, and the
		// answer comes back as request 7.
		reminderSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 1) {
					Intent intent = new Intent(NewEditEventActivity.this, IndividualReminderActivity.class);
					intent.putExtra("parent_id", tag);
					startActivityForResult(intent, 7);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Values not found by getReminderPosition select position 0, which saves no reminder.
		if (standard_reminder) {
			reminderSpinner.setSelection(getReminderPosition(settings.getStandardReminderTime()));
		} else {
			reminderSpinner.setSelection(getReminderPosition(minutes));
		}
		ImageButton removeImageButton = (ImageButton)newReminderLayout.findViewById(R.id.removeReminderButton);
		OnClickListener removeClickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				removeReminder(tag);
			}
		};
		removeImageButton.setOnClickListener(removeClickListener);
		if (reminderLayoutList.size()>4) {
			findViewById(R.id.newReminderLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the row with the given tag. The add button is shown again because the row count has
	 * dropped below five.
	 */
	private void removeReminder(int tag) {
		for (int i=0; i < reminderLayoutList.size(); i++) {
			if ((Integer)((LinearLayout)reminderLayoutList.get(i)).getTag() == tag) {
				reminderLayout.removeView((View)reminderLayoutList.get(i));
				reminderLayoutList.remove(i);
			}
		}
		findViewById(R.id.newReminderLayout).setVisibility(View.VISIBLE);
	}

	/**
	 * Finds the spinner position for a minute value: first the fixed table, then the individual
	 * values from 34 upward. 0 doubles as "not found", which callers use to decide whether to
	 * append a value, and -1 also lands on 0. For example, 15 gives 5, and 50 gives 0 until it is
	 * appended as the first individual value, then 34.
	 */
	private int getReminderPosition(int minutes) {
		/* check standard reminder times */
		for (int i=0; i<REMINDER_MINUTES.length; i++) {
			if (REMINDER_MINUTES[i] == minutes)
				return i;
		}
		/* check individual reminder times */
		if (individualReminderMinutes != null) {
			for (int i=0; i < individualReminderMinutes.size(); i++) {
				if ((Integer)individualReminderMinutes.get(i) == minutes)
					return REMINDER_MINUTES.length+i;
			}
		}
		return 0;
	}

	/**
	 * Inverse of getReminderPosition. A position beyond the individual list, or a null list,
	 * yields 0.
	 */
	private int getMinutesFromPosition(int position) {
		try {
			if (position < REMINDER_MINUTES.length) {
				return REMINDER_MINUTES[position];
			} else {
				return (Integer)individualReminderMinutes.get(position - REMINDER_MINUTES.length);
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * All-day hides both time buttons; in either case the preview is redrawn with the new flag.
	 */
	private void allDayCheckedChanged(boolean isChecked) {
		if (isChecked) {
			fromTime.setVisibility(View.GONE);
			untilTime.setVisibility(View.GONE);
		} else {
			fromTime.setVisibility(View.VISIBLE);
			untilTime.setVisibility(View.VISIBLE);
		}
		updateDayOverView(false);
	}

	/**
	 * The end date and the fixed count exclude each other: checking one unchecks the other, whose
	 * listener then hides its layout. The null checks cover calls made while onCreate has not yet
	 * found both views.
	 */
	private void endDateCheckBoxChanged(boolean isChecked) {
		if (isChecked) {
			if (repeatFixedNumberLayout != null)
				repeatFixedNumberLayout.setVisibility(View.GONE);
			if (fixedNumberCheckBox != null)
				fixedNumberCheckBox.setChecked(false);
			repeatsUntilLayout.setVisibility(View.VISIBLE);
		} else {
			repeatsUntilLayout.setVisibility(View.GONE);
		}
		updateRepeatSummary();
		if (scrollDownRepeatLayout)
			scrollDown();
	}

	private void fixedNumberCheckBoxChanged(boolean isChecked) {
		if (isChecked) {
			if (repeatsUntilLayout != null)
				repeatsUntilLayout.setVisibility(View.GONE);
			if (endDateCheckBox != null)
				endDateCheckBox.setChecked(false);
			repeatFixedNumberLayout.setVisibility(View.VISIBLE);
		} else {
			repeatFixedNumberLayout.setVisibility(View.GONE);
		}
		updateRepeatSummary();
		if (scrollDownRepeatLayout)
			scrollDown();
	}

	/**
	 * The summary describes the rule that getRrule would build from the current controls.
	 */
	private void updateRepeatSummary() {
		repeatSummary.setText((AppointmentViewActivity.getRuleDescription(getRrule(), context)));
	}

	/**
	 * Shows the detail rows that fit the chosen rule type and relabels the interval unit. Position
	 * 2 (every weekday) has no interval row.
	 */
	@SuppressWarnings("unchecked")
	private void repeatSpinnerChanged(int position) {
		if (position == 0) {
			repeatDetailsLayout.setVisibility(View.GONE);
		} else if (position == 1) {
			repeatOptionText.setText(getString(R.string.day_or_days));
			repeatDetailsLayout.setVisibility(View.VISIBLE);
			repeatOptionLayout.setVisibility(View.VISIBLE);
			weekDayTextLayout.setVisibility(View.GONE);
			repeatLastWeekLayout.setVisibility(View.GONE);
		} else if (position == 2) {
			repeatDetailsLayout.setVisibility(View.VISIBLE);
			repeatOptionLayout.setVisibility(View.GONE);
			weekDayTextLayout.setVisibility(View.GONE);
			repeatLastWeekLayout.setVisibility(View.GONE);
		} else if (position == 3) {
			repeatOptionText.setText(getString(R.string.week_or_weeks));
			repeatDetailsLayout.setVisibility(View.VISIBLE);
			repeatOptionLayout.setVisibility(View.VISIBLE);
			weekDayTextLayout.setVisibility(View.VISIBLE);
			repeatLastWeekLayout.setVisibility(View.GONE);
			Calendar startTime = Calendar.getInstance();
			startTime.set(this.fromYear, this.fromMonth, this.fromDay);
			// For a weekly rule, the start day's box is checked, except while a template is being
			// loaded for editing with scrolling off, so the template's own weekdays stay.
			if (!editTemplate
					|| scrollDownRepeatLayout) {
				int day_of_week = startTime.get(Calendar.DAY_OF_WEEK);
				if (day_of_week == 1)
					day_of_week=8;
				((CheckBox)weekDayCheckBoxes.get(day_of_week-2)).setChecked(true);
			}
		} else if (position == 5 || position == 4) {
			repeatOptionText.setText(getString(R.string.month_or_months));
			repeatDetailsLayout.setVisibility(View.VISIBLE);
			repeatOptionLayout.setVisibility(View.VISIBLE);
			weekDayTextLayout.setVisibility(View.GONE);
			// The first-or-last choice appears only for monthly by weekday, when
			// updateRepeatSpinner put a "/" into that label, meaning the start day is also the
			// last such weekday of its month. The texts take the ordinal at
			// DAY_OF_WEEK_IN_MONTH-1.
			if (repeatSpinner.getSelectedItem().toString().contains("/") && position == 4) {
				repeatLastWeekLayout.setVisibility(View.VISIBLE);
				Calendar startTime = Calendar.getInstance();
				startTime.set(this.fromYear, this.fromMonth, this.fromDay);
				String[] numbers = getResources().getStringArray(R.array.ordinal_number);
				String day = DateUtils.getDayOfWeekString(startTime.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM);
				int week_number = startTime.get(Calendar.DAY_OF_WEEK_IN_MONTH);
				repeatLastWeekCountTextView.setText(getString(R.string.on) + " " + numbers[week_number-1] + " " + day);
				repeatLastWeekLastTextView.setText(getString(R.string.on) + " " + getString(R.string.last) + " " + day);
			} else {
				repeatLastWeekLayout.setVisibility(View.GONE);
			}
		} else if (position == 6) {
			repeatOptionText.setText(getString(R.string.year_or_years));
			repeatDetailsLayout.setVisibility(View.VISIBLE);
			repeatOptionLayout.setVisibility(View.VISIBLE);
			weekDayTextLayout.setVisibility(View.GONE);
			repeatLastWeekLayout.setVisibility(View.GONE);
		}
		updateRepeatSummary();
		// Scrolls only when the details are visible and scrolling is on. Otherwise scrolling is
		// turned on for the next change, so the selection made while rebuilding the spinner stays
		// quiet.
		if (repeatDetailsLayout.getVisibility() == View.VISIBLE
				&& scrollDownRepeatLayout) {
			scrollDown();
		} else {
			scrollDownRepeatLayout = true;
		}
	}

	private void scrollDown() {
		final ScrollView scrollView = (ScrollView) findViewById(R.id.inputElementsScrollView);
		repeatSummary.requestFocus();
		// The scroll is posted so it runs after the newly visible rows have been laid out.
		scrollView.post(new Runnable() {
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Rebuilds the labels for the current start date and keeps the selected position. If the same
	 * weekday a week later falls in another month, the start is also the last such weekday, so the
	 * monthly label offers both: a 4th Friday followed by a Friday in the next month reads as
	 * 4th/last Friday.
	 */
	private void updateRepeatSpinner() {
		int selectedItem = repeatSpinner.getSelectedItemPosition();
		Resources res = getResources();
		ArrayList repeatSpinnerStrings = new ArrayList();

		String[] numbers = getResources().getStringArray(R.array.ordinal_number);

		Calendar startTime = Calendar.getInstance();
		startTime.set(this.fromYear, this.fromMonth, this.fromDay);

		String day = DateUtils.getDayOfWeekString(startTime.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_MEDIUM);
		int week_number = startTime.get(Calendar.DAY_OF_WEEK_IN_MONTH);

		int day_of_month = startTime.get(Calendar.DAY_OF_MONTH);
		String date = CalendarUtils.getDateAsString(startTime.getTimeInMillis(), 3, context);
		startTime.add(Calendar.DAY_OF_YEAR, 7);
		boolean is_month_changed_of_next_week = startTime.get(Calendar.MONTH) != this.fromMonth;

		repeatSpinnerStrings.add(res.getString(R.string.does_not_repeat));
		repeatSpinnerStrings.add(res.getString(R.string.daily));
		repeatSpinnerStrings.add(res.getString(R.string.every_weekday));
		repeatSpinnerStrings.add(res.getString(R.string.weekly));
		if (!is_month_changed_of_next_week) {
			repeatSpinnerStrings.add(res.getString(R.string.monthly_on_day_count) + " " + numbers[week_number-1] + " " + day + ")");
		} else {
			repeatSpinnerStrings.add(res.getString(R.string.monthly_on_day_count) + " " + numbers[week_number-1] + "/" + getString(R.string.last) + " " + day + ")");
		}
		repeatSpinnerStrings.add(String.format(res.getString(R.string.monthly_on_day), day_of_month));

		repeatSpinnerStrings.add(String.format(res.getString(R.string.yearly_at), date));

		ArrayAdapter myArrayAdapter = new ArrayAdapter(this, R.layout.simple_spinner, repeatSpinnerStrings);

		myArrayAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);

		repeatSpinner.setAdapter(myArrayAdapter);
		if (selectedItem != -1)
			repeatSpinner.setSelection(selectedItem);
	}

	/**
	 * Redraws one label by dialog id, and always redraws the preview. Ids 0 and 1 clear
	 * scrollDownRepeatLayout so rebuilding the repeat spinner does not scroll.
	 */
	private void updateButton(int dialog_id) {
		Calendar cal = Calendar.getInstance();
		switch (dialog_id) {
		case 0:
			cal.set(fromYear, fromMonth, fromDay);
			fromDate.setText(CalendarUtils.getDateAsString(cal.getTimeInMillis(), 1, context));
			scrollDownRepeatLayout = false;
			updateRepeatSpinner();
			break;
		case 2:
			// The 24-hour setting prints the hour as it is. The 12-hour form prints 0 as 12 and 13
			// to 23 minus 12, with am below 12: 0:05 gives "12:05am", 13:07 gives "01:07pm" and
			// 12:00 gives "12:00pm". One-digit parts get a leading zero.
			String hours = "12";
			if (Settings.getInstance(context).getTimeFormat())
				hours = String.valueOf(fromHours);
			else
				if (fromHours != 0)
					hours = String.valueOf(fromHours > 12 ? fromHours-12 : fromHours);
			if (hours.length() == 1)
				hours = "0"+hours;
			String min = String.valueOf(fromMinutes);
			if (min.length() == 1)
				min = "0"+min;
			if (!Settings.getInstance(context).getTimeFormat()) {
				if (fromHours < 12)
					min = min + "am";
				else
					min = min + "pm";
			}
			fromTime.setText(hours + ":" + min);
			break;
		case 1:
			cal.set(toYear, toMonth, toDay);
			untilDate.setText(CalendarUtils.getDateAsString(cal.getTimeInMillis(), 1, context));
			scrollDownRepeatLayout = false;
			updateRepeatSpinner();
			break;
		case 3:
			String hours2 = "12";
			if (Settings.getInstance(context).getTimeFormat())
				hours2 = String.valueOf(toHours);
			else
				if (toHours != 0)
					hours2 = String.valueOf(toHours > 12 ? toHours-12 : toHours);
			if (hours2.length() == 1)
				hours2 = "0"+hours2;
			String min2 = String.valueOf(toMinutes);
			if (min2.length() == 1)
				min2 = "0"+min2;
			if (!Settings.getInstance(context).getTimeFormat()) {
				if (toHours < 12)
					min2 = min2+"am";
				else
					min2 = min2+"pm";
			}
			untilTime.setText(hours2 + ":" + min2);
			break;
			case 4:
				cal.set(repeatEndDateYear, repeatEndDateMonth, repeatEndDateDay);
				endDateButton.setText((CalendarUtils.getDateAsString(cal.getTimeInMillis(), 1, context)));
				break;
		}
		updateDayOverView(false);
	}

	/**
	 * Draws the preview with the individual color when a key is set and the calendar's color
	 * otherwise. Nothing is drawn while no calendar is selected. onConfigurationChanged passes
	 * true for the orientation flag.
	 */
	private void updateDayOverView(boolean landscape_setting_changed) {
		Calendar startTime = Calendar.getInstance();
		Calendar endTime = Calendar.getInstance();
		long begin_time, end_time;
		startTime.set(fromYear, fromMonth, fromDay, fromHours, fromMinutes);
		endTime.set(toYear, toMonth, toDay, toHours, toMinutes);
		begin_time = startTime.getTimeInMillis();
		end_time = endTime.getTimeInMillis();
		if (calendarSpinner.getSelectedItemPosition() != -1) {
			int standard_eventColor = ((CalendarClass)calendarArrayList.get(calendarSpinner.getSelectedItemPosition())).getColor();
			int new_eventColor = this.individual_color_key == -1 ?
					standard_eventColor : CalendarClass.repairIndividualColor(individual_color);

			day_overview.init(begin_time, end_time, new_eventColor, allDay.isChecked(), landscape_setting_changed, all_day_height, this);
		}
	}

	/**
	 * With correct set, the end moves by the difference between the new start and fromTimeMillis.
	 * Afterwards, an end before the start is set equal to the start. A start moved from 09:00 to
	 * 09:30 with an end of 10:00 gives 10:30; an end of 08:00 against a start of 09:00 becomes
	 * 09:00.
	 */
	private void checkFromToSettings(long fromTimeMillis, boolean correct) {
		Calendar startTime = Calendar.getInstance();
		startTime.set(fromYear, fromMonth, fromDay, fromHours, fromMinutes);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);

		Calendar endTime = Calendar.getInstance();
		endTime.set(toYear, toMonth, toDay, toHours, toMinutes);
		endTime.set(Calendar.SECOND, 0);
		endTime.set(Calendar.MILLISECOND, 0);

		if (correct && (startTime.getTimeInMillis() != fromTimeMillis)) {
			long time_diff = startTime.getTimeInMillis() - fromTimeMillis;
			endTime.setTimeInMillis(endTime.getTimeInMillis()+time_diff);
			toYear = endTime.get(Calendar.YEAR);
			toMonth = endTime.get(Calendar.MONTH);
			toDay = endTime.get(Calendar.DAY_OF_MONTH);
			toHours = endTime.get(Calendar.HOUR_OF_DAY);
			toMinutes = endTime.get(Calendar.MINUTE);
			updateButton(1);
			updateButton(3);
		}
		if (endTime.before(startTime)) {
			toYear = fromYear;
			toMonth = fromMonth;
			toDay = fromDay;
			toHours = fromHours;
			toMinutes = fromMinutes;
			updateButton(1);
			updateButton(3);
		}
	}

	/**
	 * Timed events are stored in the device's default time zone id.
	 */
	private String getTimezoneForEvent() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * Only rows past position 0 yield a reminder. On "com.google" calendars the method comes from
	 * the method spinner; elsewhere it is 1. A calendar has to be selected when this runs.
	 */
	private ArrayList<ReminderEntry> getReminderMinutesArrayList() {
		ArrayList<ReminderEntry> reminder_minutes = new ArrayList();
		for (int i=0; i < reminderLayoutList.size(); i++) {
			Spinner sp = (Spinner)((LinearLayout)reminderLayoutList.get(i)).findViewById(R.id.reminderSpinner);
			Spinner msp = (Spinner)((LinearLayout)reminderLayoutList.get(i)).findViewById(R.id.reminderMethodSpinner);
			if (sp.getSelectedItemPosition() > 0) {
				int method = ((CalendarClass)calendarArrayList.get(calendarSpinner.getSelectedItemPosition())).getSyncAccountType().equals("com.google") ?
						getMethodFromPosition(msp.getSelectedItemPosition()) : 1;
				reminder_minutes.add(new ReminderEntry(getMinutesFromPosition(sp.getSelectedItemPosition()), method));
			}
		}
		return reminder_minutes;
	}

	/**
	 * For all-day recurring events with a DURATION, keeps the day span in milliseconds both in the
	 * recurrent_all_day_events_duration table and in settings. A new event inserts a row. An edit
	 * updates the row when the span changed, or inserts one when none exists.
	 */
	public static void executeWorkaroundForRecurrentAllDayEvents(Context context, Settings settings, ContentValues values, String event_id, boolean editMode) {
		String rrule = values.getAsString(Events.RRULE);
		boolean allDay = values.getAsBoolean(Events.ALL_DAY);
		String duration = values.getAsString(Events.DURATION);
		if (allDay
			&& rrule != null
			&& !rrule.isEmpty()
			&& duration != null) {
			/* keep the duration of recurrent all day events in a db table as backup */
			if (!editMode) {
				workAroundRecurrentAllDayEventsAddItem(context, settings, event_id, duration);
			} else {
				String[] event_id_array = {event_id};
				OpenDBHelper dbHelper = new OpenDBHelper(context);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				if (db != null) {
					Cursor c = db.query("recurrent_all_day_events_duration", null, "event_id =?", event_id_array, null, null, null);
					if (c != null) {
						if (c.moveToFirst()){
							long duration_millis = c.getLong(2); // duration_millis column
							// Reads the single character after "P" as the day count: "P3D" gives 3
							// × 86400000 = 259200000 ms. Column 2 is duration_millis.
							long duration_new = Integer.parseInt(duration.substring(1, 2)) * 86400000L;
							if (duration_new != duration_millis) {
								ContentValues v = new ContentValues();
								v.put("duration_millis", duration_new);
								db.update("recurrent_all_day_events_duration", v, "event_id =?", event_id_array);
								settings.addOrUpdateDurationForEvent(event_id, duration_new);
							}
						} else {
							workAroundRecurrentAllDayEventsAddItem(context, settings, event_id, duration);
						}
						c.close();
					}
					db.close();
				}
				dbHelper.close();
			}
		}
	}

	/**
	 * One-day spans are not stored anywhere. The settings copy is updated even when the database
	 * insert fails, because the catch only covers the database write.
	 */
	public static void workAroundRecurrentAllDayEventsAddItem(Context context, Settings settings, String event_id, String duration) {
		int days = Integer.parseInt(duration.substring(1, 2));
		/* don't add items that have no duration (only one day) */
		long duration_millis = days * 86400000L;
		if (days == 1) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put("event_id", event_id);
		v.put("duration_millis", duration_millis);
		try {
			OpenDBHelper dbHelper = new OpenDBHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db != null) {
				db.insert("recurrent_all_day_events_duration", null, v);
				db.close();
			}
			dbHelper.close();
		} catch (Exception e) { }
		/* update durations saved in settings */
		settings.addOrUpdateDurationForEvent(event_id, duration_millis);
	}

	/* get the attendees from chips-ui and check its element's validity */
	private ArrayList<Attendee> getAttendeeArrayList() {
		// Splits the chip text into RFC 822 tokens; a token without a name uses its address as the
		// name. Addresses are lowercased and matched against the pattern. An invalid one shows a
		// toast and sets cancel, which makes saveAndFinish return before writing anything. Tokens
		// with an empty address are skipped.
		ArrayList<Attendee> result = new ArrayList<Attendee>();

		Editable ed = eventGuestsChipsUi.getText();
		if(!TextUtils.isEmpty(ed)) {
			Rfc822Token[] recipientTokens = Rfc822Tokenizer.tokenize(ed);
			if(recipientTokens.length > 0) {
				for(Rfc822Token token : recipientTokens) {
					String address = token.getAddress();
					String name    = token.getName();
					if(name == null || name.length() == 0) {
						name = address;
					}
					if(address != null && address.length() > 0) {
						Pattern pattern = Pattern.compile("[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\." +
							"[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\." +
							")+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?");
						Matcher matcher = pattern.matcher(address.toLowerCase());
						if(matcher.matches()) {
							result.add(new Attendee(context, "", name, address, 3));
						}
						else {
							Toast.makeText(context, getString(R.string.email_invalid)+ ": " + address, Toast.LENGTH_LONG).show();
							cancel = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Template modes hand off to saveAsTemplate. An event needs a title. The whole write runs
	 * inside one try block, and any exception shows an error toast, sets cancel and keeps the form
	 * open.
	 */
	@Override
	public void saveAndFinish() {
		if (settings != null)
			settings.setShowInterstitialOnResume(true);

		if (createTemplate || editTemplate) {
			saveAsTemplate();
		} else {
			if (eventTitle.getText().length() > 0) {
				cancel = false;
				try {
					Calendar startTime = Calendar.getInstance();
					Calendar endTime = Calendar.getInstance();
					if (calendarSpinner.getSelectedItemPosition() != -1) {
						CalendarClass selectedCalendar = (CalendarClass)calendarArrayList.get(calendarSpinner.getSelectedItemPosition());
						ArrayList<ReminderEntry> reminder_minutes = getReminderMinutesArrayList();
						ArrayList<Attendee> attendees_array = getAttendeeArrayList();
						if (cancel) return;

						/* reset edit mode to create a copy of the event */
						if (copyMode)
							editMode = false;

						// Moving an event to another calendar deletes the original row for
						// whole-series and plain edits. In every case the event is then inserted
						// anew, carrying extra fields over from the entry.
						boolean calendarChanged = false;
						if (editMode && !selectedCalendar.getID().equals(entry.getCalendarId())) {
							/* delete original event if the calendar was changed and not a single recurrence is edited
							 * (edit modes 1 and 2)
							 */
							if (repeatedEventEditMode != 1 && repeatedEventEditMode != 2) {
								Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(entry.getEventId()));
								context.getContentResolver().delete(deleteUri, null, null);
							}
							/* the event will be new created */
							editMode = false;
							calendarChanged = true;
						}

						startTime.set(fromYear, fromMonth, fromDay, fromHours, fromMinutes);
						startTime.set(Calendar.SECOND, 0);
						startTime.set(Calendar.MILLISECOND, 0);
						// The day shown after saving is the start day; for series edits it is
						// replaced further down by the shifted series day.
						settings.setDateToShow(CalendarUtils.getStartOfDay(startTime.getTimeInMillis()));

						endTime.set(toYear, toMonth, toDay, toHours, toMinutes);
						endTime.set(Calendar.SECOND, 0);
						endTime.set(Calendar.MILLISECOND, 0);

						// For all-day, local midnight of the start date becomes midnight UTC of
						// the same date. The end day is advanced by one and set the same way,
						// giving an exclusive end: a one-day event on day D runs from D 00:00 UTC
						// to D+1 00:00 UTC.
						if (allDay.isChecked()) {
							Time t_start = new Time();
							t_start.set(startTime.getTimeInMillis());
							t_start.hour = 0;
							t_start.minute = 0;
							t_start.second = 0;
							t_start.timezone = "UTC";
							startTime.setTimeInMillis(t_start.normalize(true));

							Time t_end = new Time();
							endTime.add(Calendar.DAY_OF_YEAR, 1);
							t_end.set(endTime.getTimeInMillis());
							t_end.hour = 0;
							t_end.minute = 0;
							t_end.second = 0;
							t_end.timezone = "UTC";
							endTime.setTimeInMillis(t_end.normalize(true));
						}

						// Position 0 of the repeat spinner means no rule at all.
						String repeatRule = "";
						if (repeatSpinner.getSelectedItemPosition() > 0) {
							repeatRule = getRrule();
						}

						ContentValues v = new ContentValues();
						v.put(Events.CALENDAR_ID, selectedCalendar.getID());
						v.put(Events.TITLE, eventTitle.getText().toString().trim());
						// Edits of a recurring series keep the series' own DTSTART and move it by
						// the distance the shown start moved, so editing from a later occurrence
						// does not make that occurrence the first one. For all-day events, the old
						// shown start is first reread as UTC to match the UTC start above. Moving
						// 10:00 to 11:30 adds 90 minutes to DTSTART.
						if ((editMode || calendarChanged) && (repeatRule.length() > 0)) {
							if (allDay.isChecked() || old_all_day) {
								Time t_start = new Time();
								t_start.set(old_start_time);
								t_start.timezone = "UTC";
								old_start_time = t_start.normalize(true);
							}
							long time_diff = startTime.getTimeInMillis() - old_start_time;
							v.put(Events.DTSTART, entry.getDTStart() + time_diff);
							settings.setDateToShow(CalendarUtils.getStartOfDay(entry.getBegin() + time_diff));
						} else {
							v.put(Events.DTSTART, startTime.getTimeInMillis());
						}
						boolean recurrenceChanged = false;
						// A single-instance edit is saved as a new exception event that points to
						// the series through ORIGINAL_ID, ORIGINAL_SYNC_ID and
						// ORIGINAL_INSTANCE_TIME. The instance time may be converted from the home
						// time zone, and for all-day events the local offset is added back.
						// Exceptions carry no rule.
						if (repeatedEventEditMode == 1) {
							editMode = false;
							v.put(Events.ORIGINAL_ID, entry.getEventId());
							v.put(Events.ORIGINAL_SYNC_ID, entry.getSyncId());
							/* the instance time has to be always in local time */
							long original_instance_time;
							if (settings.getHomeTimeZoneStatus() && !entry.getAllDayFlag())
								original_instance_time = CalendarEntries.getOriginalTimeOfEvent(entry.getBegin(), context);
							else
								original_instance_time = entry.getBegin();
							v.put(Events.ORIGINAL_INSTANCE_TIME,
									entry.getAllDayFlag() ?
											original_instance_time + startTime.getTimeZone().getOffset(original_instance_time) :
											original_instance_time);
							v.put(Events.ORIGINAL_ALL_DAY, entry.getAllDayFlag() ? 1 : 0);
							v.put(Events.DTSTART, startTime.getTimeInMillis());
							repeatRule = "";
							recurrenceChanged = true;
						} else if (repeatedEventEditMode == 2) {
							long dtstart = entry.getDTStart();
							/* dtstart corrected by the time zone offset if allDay */
							long dtstart_recount =  entry.getAllDayFlag() ? dtstart - (settings.getHomeTimeZoneStatus() ?
									Calendar.getInstance().getTimeZone().getOffset(dtstart) :
									startTime.getTimeZone().getOffset(dtstart)) : dtstart;
							if (entry.getBegin() != dtstart_recount) {
								editMode = false;
								v.put(Events.DTSTART, startTime.getTimeInMillis());
								ContentValues changed_values = new ContentValues();
								/* the original series ends one second before this recurrence */
								Time new_until = new Time();
								// The UNTIL instant is the occurrence minus 1000 ms, written by
								// format2445 with a "Z" suffix. For timed events the local offset
								// is subtracted, so the printed fields read as UTC; all-day
								// occurrences are used as they are.
								if (settings.getHomeTimeZoneStatus() && !entry.getAllDayFlag())
									new_until.set(CalendarEntries.getOriginalTimeOfEvent(entry.getBegin(), context) -
											Calendar.getInstance().getTimeZone().getOffset(entry.getBegin()) -
											1000);
								else {
									if (!entry.getAllDayFlag())
										new_until.set(entry.getBegin() - startTime.getTimeZone().getOffset(entry.getBegin()) - 1000);
									else
										new_until.set(entry.getBegin() - 1000);
								}
								/* remove COUNT and UNTIL */
								String new_rrule = deleteKey(entry.getRrule(), "UNTIL");
								new_rrule = deleteKey(new_rrule, "COUNT");
								new_rrule = new_rrule + ";UNTIL=" + new_until.format2445() + "Z";
								long event_start = entry.getDTStart();
								changed_values.put(Events.DTSTART, settings.getHomeTimeZoneStatus() && !entry.getAllDayFlag() ?
										CalendarEntries.getOriginalTimeOfEvent(event_start, context) :
										event_start);
								changed_values.put(Events.DURATION, entry.getDuration());
								changed_values.put(Events.RRULE, new_rrule);
								Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(entry.getEventId()));
								context.getContentResolver().update(deleteUri, changed_values, null, null);
								recurrenceChanged = true;
							}
						}
						// New timed events get the default zone, all-day events always get UTC,
						// and an all-day event turned into a timed one gets the default zone.
						if (!editMode && !allDay.isChecked()) {
							v.put(Events.EVENT_TIMEZONE, getTimezoneForEvent());
						}
						if (allDay.isChecked()) {
							v.put(Events.EVENT_TIMEZONE, "UTC");
						} else {
							if (editMode) {
								if (entry.getAllDayFlag())
									v.put(Events.EVENT_TIMEZONE, getTimezoneForEvent());
							}
						}
						// A single event stores DTEND. A recurring one stores DURATION instead, in
						// days rounded up for all-day events and in seconds otherwise: two all-day
						// days give "P2D", and 09:00 to 10:30 gives "P5400S".
						if (repeatRule.length() == 0) {
							v.put(Events.DTEND, endTime.getTimeInMillis());
							v.putNull(Events.DURATION);
						} else {
							v.put(Events.DURATION, allDay.isChecked() ?
									"P" + (((endTime.getTimeInMillis() - startTime.getTimeInMillis())
											+ 86400000L - 1)
											/ 86400000L) + "D" :
									"P" + ((endTime.getTimeInMillis() - startTime.getTimeInMillis())/ 1000) + "S");
							v.putNull(Events.DTEND);
						}
						if (allDay.isChecked()) {
							v.put(Events.ALL_DAY, 1);
						} else {
							v.put(Events.ALL_DAY, 0);
						}
						String new_location = eventLocation.getText().toString();
						if (new_location.length() > 0)
							v.put(Events.EVENT_LOCATION, new_location);
						else
							v.put(Events.EVENT_LOCATION, "");

						// The contact link goes on its own last line as "<marker> Name [ID n]",
						// the form that checkLinkToContact reads back.
						String new_description = eventDescription.getText().toString();
						if (contact_id != -1) {
							if (new_description.length() > 0)
								new_description = new_description.trim() + "\n";
							new_description += getString(R.string.linked_to_message) + " " + contact_name + " [ID " + contact_id + "]";
						}
						if (new_description.length() > 0)
							v.put(Events.DESCRIPTION, new_description);
						else
							v.put(Events.DESCRIPTION, "");
						// Privacy positions 0, 1 and 2 are stored as access levels 0, 2 and 3.
						v.put(Events.ACCESS_LEVEL, getVisibilitySettingForPosition(privacySpinner.getSelectedItemPosition()));
						if (reminder_minutes.size() > 0) {
							v.put(Events.HAS_ALARM, 1);
						} else {
							v.put(Events.HAS_ALARM, 0);
						}

						/* set hasAttendeeData always to 1 */
						v.put(Events.HAS_ATTENDEE_DATA, 1);
						/* for EAS/Exchange calendars request an RSVP on new events */
						try {
							if ((selectedCalendar.getSyncAccountType().contains("eas")
								|| selectedCalendar.getSyncAccountType().contains("exchange")
								) && !editMode) {
								v.put(Events.SELF_ATTENDEE_STATUS, 1);
							}
						} catch(Exception e) {
						}

						if (repeatRule.length() > 0) {
							v.put(Events.RRULE, repeatRule);
							v.putNull(Events.RDATE);
							v.putNull(Events.EXRULE);
							v.putNull(Events.EXDATE);
						} else {
							v.putNull(Events.RRULE);
						}

						// With four entries, the raw position also goes into the
						// "availabilityStatus" column, and AVAILABILITY becomes 1 for position 0
						// and 0 for any other. With two entries, the position itself is the
						// AVAILABILITY value.
						if (transparencySpinner.getSelectedItemPosition() != -1) {
							int new_availability = transparencySpinner.getSelectedItemPosition();
							if (transparencySpinner.getAdapter().getCount() == 4) {
								v.put("availabilityStatus", new_availability);
								if (new_availability == 0)
									new_availability = 1;
								else
									new_availability = 0;
							}
							v.put(Events.AVAILABILITY, new_availability);
						}
						// A moved or split event copies the status, zone, RDATE, last date, guest
						// permissions and extended-property flag from the entry. Exclusions and
						// original-instance links are copied only for a calendar move, since a
						// single-instance edit set its own links above.
						if (calendarChanged || recurrenceChanged) {
							if (entry.getRdate() != null) {
								v.put(Events.RDATE, entry.getRdate());
							}
							v.put(Events.STATUS, entry.getEventStatus());
							if (entry.getEventTimezone() != null) {
								v.put(Events.EVENT_TIMEZONE, entry.getEventTimezone());
							}
							if (!recurrenceChanged) {
								if (entry.getExrule() != null) {
									v.put(Events.EXRULE, entry.getExrule());
								}
								if (entry.getExdate() != null) {
									v.put(Events.EXDATE, entry.getExdate());
								}
								if (entry.getOriginalSyncId() != null) {
									v.put(Events.ORIGINAL_ID, entry.getOriginalEventId());
									v.put(Events.ORIGINAL_SYNC_ID, entry.getOriginalSyncId());
								}
								if (entry.getOriginalInstanceTime() != 0) {
									v.put(Events.ORIGINAL_INSTANCE_TIME, entry.getOriginalInstanceTime());
								}
								v.put(Events.ORIGINAL_ALL_DAY, entry.getOriginalAllDay());
							}
							if (entry.getLastDate() != 0) {
								v.put(Events.LAST_DATE, entry.getLastDate());
							}
							v.put(Events.GUESTS_CAN_MODIFY, entry.getGuestsCanModify());
							v.put(Events.GUESTS_CAN_INVITE_OTHERS, entry.getGuestsCanInviteOthers());
							v.put(Events.GUESTS_CAN_SEE_GUESTS, entry.getGuestsCanSeeGuests());
							v.put(Events.HAS_EXTENDED_PROPERTIES, entry.getHasExtendedProperties());
						}

						// An individual color goes in as a key for "com.google" and as a raw color
						// elsewhere. An edit without an individual color clears the stored colors,
						// but only while the color button is shown.
						if (individual_color_key != -1) {
							if (selectedCalendar.getSyncAccountType().equals("com.google")) {
								v.put(Events.EVENT_COLOR_KEY, individual_color_key);
							} else {
								v.put(Events.EVENT_COLOR, individual_color);
							}
						} else {
							if (editMode && colorButton.getVisibility() == View.VISIBLE) {
								v.putNull(Events.EVENT_COLOR);
								if (selectedCalendar.getSyncAccountType().equals("com.google")) {
									v.putNull(Events.EVENT_COLOR_KEY);
								}
							}
						}

						/* insert or update event and get event id */
						Uri uri = null;
						ContentResolver cr = context.getContentResolver();
						try {
							// New events in the app's local account are inserted as a sync
							// adapter, with account name and type on the URI and a _SYNC_ID taken
							// from the current time; the type string depends on the manufacturer
							// check. All other calendars use the plain events URI.
							if (!editMode) {
								/* Insert event */
								if (selectedCalendar.getSyncAccountType() != null
										&& (selectedCalendar.getSyncAccountType().equals("LOCAL")
												|| (Build.MANUFACTURER.contains("HTC")
														&& (selectedCalendar.getSyncAccountType().equals("com.htc.pcsc")))
												)
										&& selectedCalendar.getSyncAccount() != null
										&& selectedCalendar.getSyncAccount().equals(getString(R.string.local_account_name))) {
									final String acc_type = Build.MANUFACTURER.contains("HTC") ? "com.htc.pcsc" : "LOCAL";
									v.put(CalendarContract.Events._SYNC_ID, System.currentTimeMillis());
									Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
									builder.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true");
									builder.appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, getString(R.string.local_account_name));
									builder.appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, acc_type);
									uri = builder.build();
								} else {
									uri = Events.CONTENT_URI;
								}
								try {
									uri = cr.insert(uri, v);
								} catch (Exception e) {
									// A failed write with the four-entry spinner is retried once
									// without "availabilityStatus". A failure without that retry
									// leaves a null uri for inserts, and rethrows for updates.
									if (transparencySpinner.getAdapter().getCount() == 4) {
										v.remove("availabilityStatus");
										uri = cr.insert(uri, v);
									} else {
										uri = null;
									}
								}
							} else { // edit_mode
								Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(entry.getEventId()));
								try {
									cr.update(updateUri, v, null, null);
								} catch (Exception e) {
									if (transparencySpinner.getAdapter().getCount() == 4) {
										v.remove("availabilityStatus");
										cr.update(updateUri, v, null, null);
									} else
										throw e;
								}
								uri = null;
							}
						} catch (Exception e) {
							uri = null;
							if (editMode)
								throw e;
						}

						// A failed insert, like a failed update above, ends in the catch below,
						// which keeps the form open with its input.
						if (uri == null && !editMode)
							throw new IllegalStateException("event not inserted");
						// The event id comes from the inserted URI, or from the entry for in-place
						// updates.
						if (uri != null
								|| editMode) {
							long event_id;
							if (!editMode) {
								event_id = Long.parseLong(uri.getLastPathSegment());
							} else {
								event_id = Long.parseLong(entry.getEventId());
							}
							// In edit mode, reminders are replaced wholesale: all old rows are
							// deleted, then the current ones inserted. Values of -1 are skipped.
							// The first failed insert shows a toast and skips the remaining
							// reminders, but the save goes on.
							executeWorkaroundForRecurrentAllDayEvents(context, settings, v, String.valueOf(event_id), editMode);
							/* delete the reminders of the original event first */
							if (editMode)
								cr.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=" + event_id, null);
							/* insert reminders */
							for(ReminderEntry reminder : reminder_minutes) {
								try {
									int minutes = (int)reminder.getMinutes();
									int method = reminder.getMethod();
									if (minutes != -1)
										insertReminder(minutes, method, event_id);
								} catch (Exception e) {
									Toast.makeText(context, getString(R.string.error_reminder_not_saved), Toast.LENGTH_LONG).show();
									break;
								}
							}

							// For account types containing "eas" or "exchange", the provider's
							// unnamed non-organizer attendee row carrying the account's own email
							// is turned into the organizer. Its status is none when availability
							// position 1 is selected and accepted otherwise. Errors here are
							// ignored.
							try {
								if (selectedCalendar.getSyncAccountType().contains("eas")
										|| selectedCalendar.getSyncAccountType().contains("exchange")) {
									Uri.Builder attendee_uri = Attendees.CONTENT_URI.buildUpon();
									Cursor attendeesCursor = context.getContentResolver()
											.query(attendee_uri.build(),
													new String[] { Attendees._ID,
															Attendees.EVENT_ID,
															Attendees.ATTENDEE_NAME,
															Attendees.ATTENDEE_RELATIONSHIP,
															Attendees.ATTENDEE_EMAIL},
											Attendees.EVENT_ID + "=" + event_id, null, null);
									String attendee_id = "";
									while (attendeesCursor.moveToNext()) {
										if (attendeesCursor.getString(2) == null // ATTENDEE_NAME
												&& attendeesCursor.getInt(3) != Attendees.RELATIONSHIP_ORGANIZER) {
											if (attendeesCursor.getString(4).equals(selectedCalendar.getAccountName())) {
												attendee_id = attendeesCursor.getString(0); // _ID
											}
										}
									}
									if (attendee_id.length() > 0) {
										ContentValues att = new ContentValues();
										att.put(Attendees.EVENT_ID, event_id);
										att.putNull(Attendees.ATTENDEE_NAME);
										att.put(Attendees.ATTENDEE_EMAIL, selectedCalendar.getAccountName());
										att.put(Attendees.ATTENDEE_STATUS, transparencySpinner.getSelectedItemPosition() == 1 ? Attendees.ATTENDEE_STATUS_NONE : Attendees.ATTENDEE_STATUS_ACCEPTED);
										att.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
										try {
											Uri att_uri = ContentUris.withAppendedId(Attendees.CONTENT_URI, Long.parseLong(attendee_id));
											ContentResolver cr2 = context.getContentResolver();
											cr2.update(att_uri, att, null, null);
										} catch (Exception e) { }
									}
									attendeesCursor.close();
								}
							} catch (Exception e) { }

							// Each guest is inserted with its own status, as organizer when its
							// email is the account name. In edit mode, guests the entry already
							// had are not inserted again, and insert errors are ignored.
							for (Attendee attendee_entry : attendees_array) {
								ContentValues att = new ContentValues();
								att.put(Attendees.EVENT_ID, event_id);
								att.put(Attendees.ATTENDEE_NAME, attendee_entry.getName());
								att.put(Attendees.ATTENDEE_EMAIL, attendee_entry.getEmail());
								att.put(Attendees.ATTENDEE_STATUS, attendee_entry.getStatus());
								att.put(Attendees.ATTENDEE_TYPE, 0);
								/* the creator gets the organizer relationship */
								try {
									boolean isCreator = selectedCalendar.getAccountName().equals(attendee_entry.getEmail());
									if (isCreator) {
										att.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
									} else {
										att.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
									}
								} catch (Exception e) { }
								boolean insert_attendee = true;
								if (editMode) {
									if (entry.hasAttendee(attendee_entry.getEmail())) {
										insert_attendee = false;
									}
								}
								if (insert_attendee) {
									try {
							            cr.insert(Attendees.CONTENT_URI, att);
									} catch (Exception e) {
									}
								}
							}

							// Old guests whose email no longer appears, compared
							// case-insensitively, are deleted by event id, name and email.
							if (editMode) {
								if (entry.hasAttendeeData()
									|| entry.getAttendees().size() > 0) {
									for (Attendee old_attendee_entry : (ArrayList<Attendee>) entry.getAttendees()) {
										boolean found = false;
										for (Attendee new_attendee_entry : attendees_array) {
											if (old_attendee_entry.getEmail().equalsIgnoreCase(new_attendee_entry.getEmail())) {
												found = true;
												break;
											}
										}
										if (!found) {
											cr.delete(Attendees.CONTENT_URI,
													Attendees.EVENT_ID + "=" + event_id + " AND "
													+ Attendees.ATTENDEE_NAME + "=? AND " + Attendees.ATTENDEE_EMAIL + "=?",
													new String[] { String.valueOf(old_attendee_entry.getName()),
															String.valueOf(old_attendee_entry.getEmail()) });
										}
									}
								}
							}

							// On success the toast shows, widgets are refreshed now or flagged for
							// later, the calendar is remembered, and outside ad mode the title and
							// location go into the history.
							Toast.makeText(context, getString(R.string.new_event_saved), Toast.LENGTH_SHORT).show();
							/* update widgets */
							if (startedFromWidget) {
								MenuActions.updateWidgets(NewEditEventActivity.this, 0);
							} else {
								Settings.UPDATE_WIDGETS_ON_PAUSE = true;
							}
							settings.setLastSelectedCalendar(Integer.valueOf(selectedCalendar.getID()));

							/* insert title and location in history (only if app is not in ad mode) */
							if (!Settings.getAdMode()) {
								HistoryManager hm = new HistoryManager(context);
								hm.insertTitleAndLocation(eventTitle.getText().toString().trim(), eventLocation.getText().toString().trim());
							}
						}
					}
				} catch (Exception e) {
					// the failure is shown and the form stays open with the user's input
					Toast.makeText(context, getString(R.string.error_event_not_saved), Toast.LENGTH_LONG).show();
					cancel = true;
				}
				// Any failure above leaves cancel set and the form open. Otherwise an interstitial
				// may show for widget starts, and the activity closes.
				if (cancel)
					return;
				if (startedFromWidget) {
					AdsUtil.showInterstitialOnBackPress(NewEditEventActivity.this);
				}
				finish();
			} else {
				Toast.makeText(context, getString(R.string.no_title), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Inserts one reminder row through the content resolver. Exceptions reach the per-reminder
	 * catch in saveAndFinish.
	 */
	private void insertReminder(int minutes, int method, long event_id) {
		ContentValues v = new ContentValues();
        v.put(Reminders.EVENT_ID, event_id);
        v.put(Reminders.METHOD, method);
        v.put(Reminders.MINUTES, minutes);
        context.getContentResolver().insert(Reminders.CONTENT_URI, v);
	}

	/**
	 * Back button mode 0 saves, and mode 2 asks first with a message for edits, templates or new
	 * events. Every other mode cancels without saving.
	 */
	@Override
	public void onBackPressed() {
		if (settings.getBackButtonMode() == 0) {
			saveAndFinish();
		} else if (settings.getBackButtonMode() == 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (editMode) {
				builder.setMessage(getString(R.string.save_changes))
				       .setCancelable(true)
				       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   saveAndFinish();
				           }
				       })
				       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.cancel();
				        	   cancel();
				           }
				       });
				builder.create().show();
			} else {
				if (createTemplate || editTemplate)
					builder.setMessage(getString(R.string.ask_save_template));
				else
					builder.setMessage(getString(R.string.save_new_event));
				builder.setCancelable(true)
				       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   saveAndFinish();
				           }
				       })
				       .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.cancel();
				        	   cancel();
				           }
				       });
				builder.create().show();
			}
		} else {
			cancel();
		}
    }

	/**
	 * Removes KEY=value once, then collapses a leftover ";;" and a trailing ";". Removing COUNT
	 * from "FREQ=DAILY;COUNT=5;INTERVAL=2" gives "FREQ=DAILY;INTERVAL=2", and from
	 * "FREQ=DAILY;COUNT=5" gives "FREQ=DAILY". The key=value text serves as the replaceFirst
	 * pattern.
	 */
	public static String deleteKey(String rrule, String key) {
		if (rrule.contains(key)) {
			rrule = rrule.replaceFirst(
					key+"="+AppointmentViewActivity.getKeyValues(rrule, key),
					"");
			rrule = rrule.replaceFirst(";;", ";");
			if (rrule.endsWith(";"))
				rrule = rrule.substring(0, rrule.length()-1);
		}
		return rrule;
	}

	/**
	 * Builds the RRULE from the controls. week_days is indexed by Calendar.DAY_OF_WEEK-1, which
	 * gives WKST from the week-start setting and the start date's weekday. Checked boxes list days
	 * Monday first; with none checked, the start's weekday is used.
	 */
	private String getRrule() {
		Calendar startTime = Calendar.getInstance();
		startTime.set(fromYear, fromMonth, fromDay);
		String[] week_days = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
		String wkst = week_days[Settings.getInstance(getApplicationContext()).getWeekStartDay()-1];
		String startDayOfWeek = week_days[startTime.get(Calendar.DAY_OF_WEEK)-1];

		String weekDay = "";

		for (int i=0; i<7; i++) {
			if (((CheckBox)weekDayCheckBoxes.get(i)).isChecked()) {
				weekDay += (i != 6 ? week_days[i+1] : week_days[0]) + ",";
			}
		}
		if (weekDay.length() > 0)
			weekDay = weekDay.substring(0, weekDay.length() - 1);
		else
			weekDay = startDayOfWeek;

		String repeatRule = "";
		int repeatRuleType = repeatSpinner.getSelectedItemPosition();
		String repeatOption = "";
		// The interval comes from the interval spinner only while its row is shown.
		if (repeatOptionLayout.getVisibility() == View.VISIBLE)
			repeatOption = (String)repeatOptionSpinner.getSelectedItem();
		switch (repeatRuleType) {
		case 1:
			repeatRule = "FREQ=DAILY" + ";INTERVAL=" + repeatOption;
			break;
		// Weekly example: interval 2, Monday and Wednesday checked and a week starting Monday give
		// "FREQ=WEEKLY;INTERVAL=2;WKST=MO;BYDAY=MO,WE".
		case 2:
			repeatRule = "FREQ=WEEKLY" + ";WKST=" + wkst + ";BYDAY=MO,TU,WE,TH,FR";
			break;
		case 3:
			repeatRule = "FREQ=WEEKLY" + ";INTERVAL=" + repeatOption + ";WKST=" + wkst + ";BYDAY=" + weekDay;
			break;
		case 4:
			// Monthly by weekday: the "last" choice gives "-1TU" style values, and otherwise the
			// start's DAY_OF_WEEK_IN_MONTH gives values such as "2TU".
			if (repeatLastWeekLayout.getVisibility() == View.VISIBLE) {
				if (repeatLastWeekLastCheckBox.isChecked()) {
					repeatRule = "FREQ=MONTHLY" + ";INTERVAL=" + repeatOption + ";WKST=" + wkst + ";BYDAY=-1" + startDayOfWeek;
					break;
				}
			}
			int weekNumber = startTime.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			repeatRule = "FREQ=MONTHLY" + ";INTERVAL=" + repeatOption + ";WKST=" + wkst + ";BYDAY=" + weekNumber + startDayOfWeek;
			break;
		case 5:
			int dayOfMonth = startTime.get(Calendar.DAY_OF_MONTH);
			repeatRule = "FREQ=MONTHLY" + ";INTERVAL=" + repeatOption + ";WKST=" + wkst + ";BYMONTHDAY=" + dayOfMonth;
			break;
		// Yearly rules pin the start's day of month and its month, made 1-based for BYMONTH.
		case 6:
			int dayOfMonth2 = startTime.get(Calendar.DAY_OF_MONTH);
			int month = startTime.get(Calendar.MONTH) + 1;
			repeatRule = "FREQ=YEARLY" + ";INTERVAL=" + repeatOption + ";WKST=" + wkst + ";BYMONTHDAY=" + dayOfMonth2 + ";BYMONTH=" + month;
			break;
		}

		// UNTIL is 23:59:59 local time on the end date, written by format2445 with a "Z" suffix. A
		// stored UNTIL is kept as it is when its first eight characters match. COUNT copies the
		// selected spinner text.
		if (endDateCheckBox.isChecked()) {
			Time endDate = new Time();
			endDate.set(59, 59, 23, repeatEndDateDay, repeatEndDateMonth, repeatEndDateYear);
			if (old_until.length() > 8 && old_until.substring(0, 8).equals(endDate.format2445().subSequence(0, 8))) {
				repeatRule = repeatRule + ";UNTIL=" + old_until;
			} else {
				repeatRule = repeatRule + ";UNTIL=" + endDate.format2445() + "Z";
			}
		} else if (fixedNumberCheckBox.isChecked()) {
			repeatRule = repeatRule + ";COUNT=" + fixedNumberSpinner.getSelectedItem();
		}
		return repeatRule;
	}

	/**
	 * Persists the preview's visibility and relabels the menu item to match.
	 */
	private void toggleDayOverViewVisibility(MenuItem menuItem) {
		if (day_overview_layout.getVisibility() == View.VISIBLE) {
			day_overview_layout.setVisibility(View.GONE);
			menuItem.setTitle(getString(R.string.menu_show_day_overview));
			Settings.getInstance(context).setNewEditEventDayOverView(false);
		} else {
			day_overview_layout.setVisibility(View.VISIBLE);
			menuItem.setTitle(getString(R.string.menu_hide_day_overview));
			Settings.getInstance(context).setNewEditEventDayOverView(true);
		}
	}

	/**
	 * Sets the start from a fractional hour rounded to the nearest half hour: 9.3 gives 9.5, so
	 * 09:30, and 9.2 gives 9.0. checkFromToSettings then moves the end by the same amount.
	 */
	public void setTime(float time) {
		Calendar startTime = Calendar.getInstance();
		startTime.set(fromYear, fromMonth, fromDay, fromHours, fromMinutes);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);
		float new_time = ((float)Math.round(time/0.5f)) * 0.5f;
		fromHours = (int)Math.floor(new_time);
		fromMinutes = Math.round((new_time-(float)fromHours)*60);
		checkFromToSettings(startTime.getTimeInMillis(), true);
		updateButton(2);
	}

	/**
	 * Rounds the change to the nearest 15 minutes (22 becomes 15 and 23 becomes 30) and adds it to
	 * the end time. The end is then pulled back to the start if it falls before it.
	 */
	public void changeDuration(float change) {
		change = ((float)Math.round(change/15f)) * 15f;
		Calendar endTime = Calendar.getInstance();
		endTime.set(toYear, toMonth, toDay, toHours, toMinutes);
		endTime.set(Calendar.SECOND, 0);
		endTime.set(Calendar.MILLISECOND, 0);
		endTime.add(Calendar.MINUTE, Math.round(change));
		toHours = endTime.get(Calendar.HOUR_OF_DAY);
		toMinutes = endTime.get(Calendar.MINUTE);
		checkFromToSettings(0, false);
		updateButton(3);
	}

	/**
	 * Position 1 maps to method 2 and every other position to method 1, the reverse of the
	 * selection made in addReminder.
	 */
	private int getMethodFromPosition(int position) {
		switch(position) {
		case 0:
			return 1;
		case 1:
			return 2;
		default:
			return 1;
		}
	}

	/**
	 * Access levels 1 and 2 share position 1, while level 3 and any unknown level give position 2.
	 */
	private int getPositionForVisibilitySetting(int accessLevel) {
		switch(accessLevel) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 1;
		case 3:
			return 2;
		}
		return 2;
	}

	/**
	 * Reverse mapping: 0 gives 0, 1 gives 2, and anything else gives 3, so a stored level 1 is
	 * saved back as 2.
	 */
	private int getVisibilitySettingForPosition(int position) {
		switch(position) {
		case 0:
			return 0;
		case 1:
			return 2;
		case 2:
			return 3;
		}
		return 3;
	}

	/**
	 * The field id doubles as the request code, so codes 5 and 6 in onActivityResult know which
	 * field receives the history item.
	 */
	private void openHistoryList(int autocomplete_field_id) {
		Intent intent = new Intent(this, HistoryListActivity.class);
		intent.putExtra("request_code", autocomplete_field_id);
		startActivityForResult(intent, autocomplete_field_id);
	}

	/**
	 * The template banner is shown either way, with the template's name or the not-set message,
	 * and the data is applied without hiding it.
	 */
	private void loadDefaultTemplate() {
		TemplatesManager mgr = new TemplatesManager(NewEditEventActivity.this);
        mgr.initDB();
        Intent intent = mgr.getTemplateData(settings.getDefaultTemplate());
        mgr.closeDB();
        if (intent != null) {
        	findViewById(R.id.default_template_layout).setVisibility(View.VISIBLE);
        	((TextView)findViewById(R.id.template_name)).setText(intent.getStringExtra("template_name"));
        	fillInTemplateData(intent, false);
        } else {
        	findViewById(R.id.default_template_layout).setVisibility(View.VISIBLE);
        	((TextView)findViewById(R.id.template_name)).setText(R.string.default_template_not_set);
        }
	}

	/**
	 * Hides the keyboard while the template list is open; its choice comes back as request 8.
	 */
	private void fillInTemplate() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		startActivityForResult(new Intent(this, TemplatesListActivity.class), 8);
	}

	/**
	 * Applies template extras in the form that saveAsTemplate writes. The calendar is given as
	 * "name##account". When no calendar matches both parts, position reaches the list size and the
	 * selection stays as it was.
	 */
	private void fillInTemplateData(Intent data, boolean show_template_name) {
		if (show_template_name)
			findViewById(R.id.default_template_layout).setVisibility(View.GONE);
		String calendar_name_and_account = data.getStringExtra("calendar_name_and_account");
		String title = data.getStringExtra("title");
		int start_time = data.getIntExtra("start_time", -1);
		int end_time = data.getIntExtra("end_time", -1);
		int duration_days = data.getIntExtra("duration_days", 0);
		int all_day = data.getIntExtra("all_day", -1);
		String location = data.getStringExtra("location");
		String description = data.getStringExtra("description");
		String reminder = data.getStringExtra("reminder");
		String guests = data.getStringExtra("guests");
		int availability = data.getIntExtra("show_me_as", -1);
		int visibility = data.getIntExtra("privacy", -1);
		String rrule = data.getStringExtra("rrule");

		if (calendar_name_and_account != null && calendar_name_and_account.length() > 0) {
			String[] calendar_data = calendar_name_and_account.split("##");
			String calendar_name = calendar_data[0];
			String account_name = calendar_data.length > 1 ? calendar_data[1] : "";
			int position = 0;
			for (DisplayList entry : (ArrayList<CalendarClass>)calendarArrayList) {
				if (entry.getName() != null
						&& (entry.getName().equals(calendar_name))) {
					if (entry.getAccountName() != null &&
							(entry.getAccountName().equals(account_name)))
						break;
				}
				position ++;
			}
			if (position < calendarSpinner.getCount())
				calendarSpinner.setSelection(position);
		}

		if (title != null)
			eventTitle.setText(title);

		// With both times set, or with all-day, a nonzero duration_days puts the end date that
		// many days after the start date.
		if ((start_time != -1 && end_time != -1)
				|| all_day == 1) {
			if (duration_days != 0) {
				Calendar old_end_date = Calendar.getInstance();
				old_end_date.set(fromYear, fromMonth, fromDay);
				old_end_date.add(Calendar.DAY_OF_YEAR, duration_days);
				startOrEndDateChanged(fromYear, fromMonth, fromDay, old_end_date.get(Calendar.YEAR), old_end_date.get(Calendar.MONTH), old_end_date.get(Calendar.DAY_OF_MONTH));
			}
		}

		// Times are hhmm integers, so 1430 means 14:30. The start moves the end only when the
		// template has no end time.
		if (start_time != -1) {
			int hour = start_time / 100;
			int minute = start_time % 100;
			fromTimeChanged(hour, minute, end_time == -1);
		}
		if (end_time != -1) {
			int hour = end_time / 100;
			int minute = end_time % 100;
			toTimeChanged(hour, minute);
		}

		if (location != null)
			eventLocation.setText(location);
		if (description != null)
			eventDescription.setText(description);
		if (description != null
				&& description.length() > 0) {
			checkLinkToContact(description);
		}
		updateLinkedToLayout();
		// Reminders are "minutes" or "minutes:method", separated by ";", for example
		// "15:1;1440:2". Unknown values are added to the individual list first so the rebuilt rows
		// can select them, then the existing rows are replaced.
		if (reminder != null) {
			String[] reminders = reminder.split(";");
			ArrayList<ReminderEntry> reminder_minutes = new ArrayList();
			for (String rm : reminders) {
				if (rm.length() > 0) {
					int minutes;
					int method = 1;
					if (rm.contains(":")) {
						int pos = rm.indexOf(":");
						String minutes_str = rm.substring(0, pos);
						String method_str = rm.substring(pos+1);
						minutes = Integer.parseInt(minutes_str);
						method = Integer.parseInt(method_str);
					} else {
						minutes = Integer.parseInt(rm);
					}
					reminder_minutes.add(new ReminderEntry(minutes, method));
					int position = getReminderPosition(minutes);
					if (position == 0) {
						if (individualReminderMinutes == null)
							individualReminderMinutes = new ArrayList();
						individualReminderMinutes.add(minutes);
						reminderAdapter.add(CalendarUtils.getMinutesAsString(minutes, context));
					}
				}
			}
			reminderLayout.removeAllViews();
			reminderLayoutList.clear();
			if (reminder_minutes.size() > 0)
				addAlarmMinutes(reminder_minutes);
			else
				addReminder(false, null);
		}
		if (guests != null)
			eventGuestsChipsUi.setText(guests);
		if (all_day != -1)
			allDay.setChecked(all_day == 1);
		if (availability != -1
				&& availability < transparencySpinner.getCount())
			transparencySpinner.setSelection(availability);
		if (visibility != -1)
			privacySpinner.setSelection(visibility);
		// The rule is applied with scrolling off, so loading it does not scroll the form.
		if (rrule != null && rrule.length() > 0) {
			scrollDownRepeatLayout = false;
			setRepeatValues(rrule, true);
		}
		if (eventTitle.getText().length() > 0) {
			eventTitle.setSelection(eventTitle.getText().length());
		}
	}

	/**
	 * Collects the form into extras for TemplateSaveActivity. Times become hhmm values (14:30
	 * gives 1430), and duration_days counts whole days between the start-of-day instants of both
	 * dates. A calendar has to be selected.
	 */
	private void saveAsTemplate() {
		Intent save_template = new Intent(this, TemplateSaveActivity.class);
		if (templateName != null && templateName.length() > 0) {
			save_template.putExtra("template_name", templateName);
			save_template.putExtra("template_id", templateId);
		}
		CalendarClass selectedCalendar = (CalendarClass)calendarArrayList.get(calendarSpinner.getSelectedItemPosition());
		save_template.putExtra("calendar_name_and_account", selectedCalendar.getName()+"##"+selectedCalendar.getAccountName());
		save_template.putExtra("title", eventTitle.getText().toString());
		int start_time = fromHours * 100 + fromMinutes;
		save_template.putExtra("start_time", start_time);
		int end_time = toHours * 100 + toMinutes;
		save_template.putExtra("end_time", end_time);
		Calendar from_date = Calendar.getInstance();
		from_date.set(fromYear, fromMonth, fromDay);
		long from_date_millis = CalendarUtils.getStartOfDay(from_date.getTimeInMillis());
		Calendar to_date = Calendar.getInstance();
		to_date.set(toYear, toMonth, toDay);
		long to_date_millis = CalendarUtils.getStartOfDay(to_date.getTimeInMillis());
		save_template.putExtra("duration_days", (int)Math.round((double)((to_date_millis - from_date_millis) / 1000 / 60 / 60 / 24)));
		save_template.putExtra("all_day", allDay.isChecked());
		save_template.putExtra("location", eventLocation.getText().toString());
		String description = eventDescription.getText().toString();
		if (contact_id != -1) {
			if (description.length() > 0)
				description = description.trim() + "\n";
			description += getString(R.string.linked_to_message) + " " + contact_name + " [ID " + contact_id + "]";
		}
		save_template.putExtra("description", description);
		// Reminders are joined as "minutes:method" pairs separated by ";", the form that
		// fillInTemplateData splits again.
		String reminder_str = "";
		for (ReminderEntry reminder_minutes : getReminderMinutesArrayList()) {
			reminder_str = reminder_str + reminder_minutes.getMinutes() + ":" + reminder_minutes.getMethod() + ";";
		}
		if (reminder_str.length() > 0)
			reminder_str = reminder_str.substring(0, reminder_str.length() - 1);
		save_template.putExtra("reminder", reminder_str);
		save_template.putExtra("guests", eventGuestsChipsUi.getText().toString().trim());
		save_template.putExtra("show_me_as", transparencySpinner.getSelectedItemPosition());
		save_template.putExtra("privacy", privacySpinner.getSelectedItemPosition());
		save_template.putExtra("rrule", getRrule());
		// calendar_changed tells whether the chosen calendar differs from the standard one, or
		// from the last selected one when the standard is -1.
		String standard_cal = String.valueOf(settings.getStandardCalendar());
		if (standard_cal.equals("-1"))
			standard_cal = String.valueOf(settings.getLastSelectedCalendar());
		save_template.putExtra("calendar_changed", !selectedCalendar.getID().equals(standard_cal));
		startActivity(save_template);
		if (createTemplate || editTemplate)
			finish();
	}

	/**
	 * Passes the calendar's color, account type, a local-calendar flag and the current key; the
	 * result comes back as request 9.
	 */
	private void chooseIndividualColor() {
		Intent intent = new Intent(this, EventColorSelectionActivity.class);
		CalendarClass calendarEntry = (CalendarClass)calendarArrayList.get(calendarSpinner.getSelectedItemPosition());
		intent.putExtra("default_color", calendarEntry.getColor());
		intent.putExtra("account_type", calendarEntry.getSyncAccountType());
		if (calendarEntry.getSyncAccountType().equals("LOCAL")
			|| calendarEntry.getSyncAccount().equals(getString(R.string.local_account_name)))
			intent.putExtra("local_calendar", true);
		if (individual_color_key != -1)
			intent.putExtra("selected_color_key", individual_color_key);
		startActivityForResult(intent, 9);
	}

	/**
	 * Redraws the preview with the orientation flag set so it can lay itself out again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateDayOverView(true);
	}

	/**
	 * The history adapters' databases are closed only when the activity is finishing, and any
	 * error there is ignored.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (isFinishing()) {
			try {
				if (settings.getAutoCompleteTitel()) {
					((HistoryListAdapter)((AutoCompleteTextView)eventTitle).getAdapter()).closeDB();
				}
				if (settings.getAutoCompleteLocation()) {
					((HistoryListAdapter)((AutoCompleteTextView)eventLocation).getAdapter()).closeDB();
				}
			} catch (Exception e) {	}
		}
		Settings.getInstance(context).setLastActivity("NewEditEventActivity");
	}

	/**
	 * Ad mode hides the contact and template items, and the show/hide label follows the preview's
	 * visibility. The save/cancel action view is sized in 24 dp icon units: with density 2, a 1080
	 * px width and no menu key outside ad mode, the width is 1080 − 4.67 × 48, about 856 px.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_new_edit_event_activity, menu) ;
		if (Settings.getAdMode()) {
        	menu.findItem(R.id.menu_link_contact).setVisible(false);
        	menu.findItem(R.id.menu_fill_in_template).setVisible(false);
        	menu.findItem(R.id.menu_save_as_template).setVisible(false);
        }
		if (day_overview_layout != null && day_overview_layout.getVisibility() == View.VISIBLE) {
			menu.findItem(R.id.menu_show_hide_day_overview).setTitle(getString(R.string.menu_hide_day_overview));
		} else {
			menu.findItem(R.id.menu_show_hide_day_overview).setTitle(getString(R.string.menu_show_day_overview));
		}
		if (GeneralActionbar.hasSDKVersionforActionbar()) {
			View v = menu.findItem(R.id.menu_save_cancel).getActionView();
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			float mdpi = 24 * displayMetrics.density;
			float width;
			if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
				if (Settings.getAdMode()) {
					width = displayMetrics.widthPixels;
					v.setMinimumWidth(Math.round(width));
				} else {
					width = displayMetrics.widthPixels-2.33f*mdpi;
					v.setMinimumWidth(Math.round(width));
				}
			} else {
				if (Settings.getAdMode()) {
					width = displayMetrics.widthPixels-2.33f*mdpi;
					v.setMinimumWidth(Math.round(width));
				} else {
					width = displayMetrics.widthPixels-4.67f*mdpi;
					v.setMinimumWidth(Math.round(width));
				}
			}
			addSaveCancelClickListener(v);
		} else {
			menu.findItem(R.id.menu_save_cancel).setVisible(false);
		}

		if (actionbar != null)
			actionbar.filterMenu(menu);
		return true;
	}

	/**
	 * A null view means the bar inside the layout; otherwise the menu's action view is used. In
	 * template modes the save label is changed.
	 */
	private void addSaveCancelClickListener(View v) {
		LinearLayout actionSave = null;
		LinearLayout actionCancel = null;
		TextView tv = null;
		if (v != null) {
			actionSave = (LinearLayout) v.findViewById(R.id.action_save_layout);
			actionCancel = (LinearLayout) v.findViewById(R.id.action_cancel_layout);
			tv = (TextView) v.findViewById(R.id.action_ok_text_view);
		} else {
			actionSave = (LinearLayout) findViewById(R.id.action_save_layout);
			actionCancel = (LinearLayout) findViewById(R.id.action_cancel_layout);
			tv = (TextView) findViewById(R.id.action_ok_text_view);
		}
		actionCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		actionSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});
		if (createTemplate || editTemplate) {
			tv.setText(R.string.save_template);
		}
	}

	/**
	 * The preview toggle is handled here because it needs the MenuItem to relabel; every other
	 * item goes through onMenuOptionSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.menu_show_hide_day_overview) {
			toggleDayOverViewVisibility(menuItem);
			return true;
		}
		return onMenuOptionSelected(menuItem.getItemId());
    }

	/**
	 * Home closes the form without saving.
	 */
	@Override
	public boolean onMenuOptionSelected(int menuItemId) {
        if (menuItemId == R.id.menu_help) {
            showHelp();
            return true;
        } else if (menuItemId == R.id.menu_link_contact) {
            linkToContact();
            return true;
        } else if (menuItemId == R.id.menu_fill_in_template) {
            fillInTemplate();
            return true;
        } else if (menuItemId == R.id.menu_save_as_template) {
            saveAsTemplate();
            return true;
        } else if (menuItemId == android.R.id.home) {
        	finish();
            return true;
        }
		return false;
	}

	/**
	 * Only help and contact linking get an icon; -1 means none.
	 */
	@Override
	public int getInitialIconForActionButton(int actionButtonId) {
		if (actionButtonId == R.id.menu_help)
			return R.attr.icon_action_help;
		else if (actionButtonId == R.id.menu_link_contact)
			return R.attr.icon_action_add_person;
		return -1;
	}

	/**
	 * This name matches the string stored as the last activity in onPause.
	 */
	@Override
	public String getActivityName() {
		return "NewEditEventActivity";
	}

}
