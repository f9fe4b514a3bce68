/*
 * Lets the user configure one home-screen widget instance. onCreate reads the widget id from the
 * launching intent, opens that instance's SharedPreferences file ("Widget" plus the id) and fills
 * spinners and checkboxes from it. The widget type (0 agenda, 1 week, 2 month, 3 text, 4 icon)
 * decides which option rows are shown. changeVisibility, changeCheckboxesStates and
 * setupNavButtonsForAlternativeLaunchers run again when the type spinner or the scrollable-mode
 * checkbox changes, and all of them work on the view fields set up in onCreate. saveAndFinish
 * writes the controls back to the same file, has WidgetProvider redraw the widget and returns
 * RESULT_OK with the id to the host.
 */
package pelronor.bizcal;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import pelronor.bizcal.WidgetDesignConfig.WidgetCalendarDesignActivity;
import pelronor.bizcal.themes.ThemeActivity;

/**
 * Settings live per widget instance, so two widgets of the same kind can be configured
 * differently; every read and write here goes through the file keyed by appWidgetId.
 */
public class WidgetConfigurationActivity extends ThemeActivity {

    /**
     * Opened in onCreate on the same per-widget file that the local settings and savePrefs use.
     */
    protected SharedPreferences shaPref;
    
    /**
     * Widget size in cells as set through setWidgetInfo; rows == 1 selects the one-row icon or
     * text layouts, and savePrefs replaces a zero with 4 before sizing.
     */
    private int rows;
    private int cols;
    private Spinner widgetTypeSpinner;
    /**
     * Type code shared by every method here: 0 agenda, 1 week, 2 month (also the type spinner
     * positions), 3 text, 4 icon.
     */
    protected int widgetType;
    /**
     * Starts false and, once set by a differing spinner choice, stays true, so every later
     * selection re-runs the visibility and checkbox updates.
     */
    private boolean widgetTypeHasChanged;
    private Button selectCalendarsButton;
    private LinearLayout changeDesign;
    private Button selectDesignButton;
	private Spinner calendarIconShowsSpinner;
	private Spinner textBelowIconShowsSpinner;
	private LinearLayout daysToMoveLayout;
	private Spinner daysToMoveSpinner;
	private LinearLayout daysToShowLayout;
	private Spinner daysToShowSpinner;
	private Spinner dateformatSpinner;
	/**
	 * Mirrors the date format spinner position and is written to "dateformat" for every widget
	 * type.
	 */
	private int dateformat;
	/**
	 * Lets the days-to-move spinner follow days-to-show only after the user has actually changed
	 * days-to-show.
	 */
	private boolean daysToShowHasChanged;
	/**
	 * Saved days-to-show count (1..14); the spinner position for it is this value minus one.
	 */
	private int daysToShowOld;
	private Spinner dayWidgetShowsSpinner;
	private Spinner widgetTextStartsSpinner;
	private Spinner widgetStartsSpinner;
	private CheckBox showNav1;
	private CheckBox showNav2;
	private CheckBox showRefresh;
	private CheckBox showConfig;
	private CheckBox showAddEvent;
	private CheckBox showAddTask;
	private CheckBox showTextBackgroundCheckBox;
	private Button editFontSizesButton;
	private CheckBox showEndtimeCheckbox;
	private CheckBox showLocationCheckbox;
	private LinearLayout showEndtimeLayout;
	private LinearLayout showLocationLayout;
	private LinearLayout hideEventsLayout;
	private Spinner hideEventsSpinner;
	private LinearLayout hideAllDayLayout;
	private Spinner hideAllDaySpinner;
	private CheckBox weekHideAllDayCheckbox;
	private LinearLayout weekHideAllDayLayout;
	private LinearLayout initialViewLayout;
	private Spinner initialViewSpinner;
	private CheckBox showSaturdayCheckbox;
	private LinearLayout showSaturdayLayout;
	private CheckBox showSundayCheckbox;
	private LinearLayout showSundayLayout;
	private LinearLayout alternativeLauncherLayout;
	private CheckBox enableScrollableModeCheckbox;
	/**
	 * Result of WidgetProvider.getAlternativeLauncherStatus; 1 makes scrollable mode the default,
	 * 2 triggers a warning when it is switched on, and any value above 0 shows the option for
	 * agenda widgets.
	 */
	private int alternativeLauncherStatus;
	/**
	 * Identifies which widget instance is being configured; used in the preference file name, in
	 * the result intent and in every launched sub-screen.
	 */
	protected int appWidgetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features can only be requested before content is added, so this comes before the
        // base call that receives the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        super.onCreate(savedInstanceState, R.layout.widget_configuration_activity, 0);

        initSaveCancelButtons();
        
        Intent intent = getIntent();
        // INVALID_APPWIDGET_ID is the fallback when the host passed no id; it is checked below.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        widgetType = intent.getIntExtra("widget_type", 1);

        // The file name includes the id, so each widget instance keeps its own separate
        // preferences.
        shaPref = context.getSharedPreferences("Widget" + appWidgetId, 0);

        // The extras bundle holds the same key as getIntExtra, so this re-reads the id that was
        // already taken above.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // With no valid widget id there is nothing to configure, so the activity closes.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
       
        // Inside onCreate this local name shadows the inherited settings field; plain settings
        // means these preferences, while this.settings means the inherited object.
        SharedPreferences settings = getSharedPreferences("Widget" + appWidgetId, 0);

		// A one-row widget has no type choice: one cell becomes the icon widget (4), wider becomes
		// the text widget (3), and the type spinner is never set up.
		if (rows == 1) {
			if (cols == 1)
				widgetType = 4;
			else 
				widgetType = 3;
		} else {
	        // For taller widgets the type comes from the saved preferences, defaulting to 1
	        // (week).
	        widgetTypeHasChanged = false;
	        widgetType = settings.getInt("widget_type", 1);
	        
	        widgetTypeSpinner = (Spinner) findViewById(R.id.widget_type_spinner);
	        ArrayAdapter<String> widgetTypeAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner);
	        widgetTypeAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
	        widgetTypeSpinner.setAdapter(widgetTypeAdapter);
            widgetTypeAdapter.add(getString(R.string.widget_type_agenda_old_style));
	        widgetTypeAdapter.add(getString(R.string.widget_type_week));
            widgetTypeAdapter.add(getString(R.string.widget_type_month_old_style));
			// The three entries are added in type order, so the saved type number is directly the
			// spinner position.
			widgetTypeSpinner.setSelection(widgetType);
			
			// Tapping anywhere on the row opens the spinner, not just the spinner itself.
			findViewById(R.id.widget_type_layout).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					widgetTypeSpinner.performClick();
				}
			});
			widgetTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
	        {
	            @Override
	            public void onItemSelected(AdapterView parent, View v, int position, long id)
	            {
	            	// The first callback after setSelection reports the saved position, so nothing
	            	// is redrawn until the user picks a different type.
	            	if (position != widgetType)
	            		widgetTypeHasChanged = true;
		            widgetType = position;

	            	// The options shown and the navigation defaults depend on the type, so both
	            	// are recomputed whenever a different type is selected.
	            	if (widgetTypeHasChanged) {
	            		changeVisibility();
		            	changeCheckboxesStates();
	            	}
	    		}
	
	            @Override
	            public void onNothingSelected(AdapterView parent)
	            {
	            }
	        });
		}

        selectCalendarsButton = (Button) findViewById(R.id.widget_calendars_button);
        changeDesign = (LinearLayout) findViewById(R.id.widget_config_design_layout);
        selectDesignButton = (Button) findViewById(R.id.widget_config_design_btn);
        showEndtimeLayout = (LinearLayout) findViewById(R.id.show_end_time_layout);
        showEndtimeCheckbox = (CheckBox) findViewById(R.id.show_end_time_checkbox);
        showEndtimeCheckbox.setChecked(settings.getBoolean("show_end_time", false));
        showLocationLayout = (LinearLayout) findViewById(R.id.show_location_layout);
        showLocationCheckbox = (CheckBox) findViewById(R.id.show_location_checkbox);
        showLocationCheckbox.setChecked(settings.getBoolean("show_location", false));
        showSaturdayLayout = (LinearLayout) findViewById(R.id.show_saturday_layout);
        showSaturdayCheckbox = (CheckBox) findViewById(R.id.show_saturday_checkbox);
        showSaturdayCheckbox.setChecked(settings.getBoolean("show_saturday", true));
        showSundayLayout = (LinearLayout) findViewById(R.id.show_sunday_layout);
        showSundayCheckbox = (CheckBox) findViewById(R.id.show_sunday_checkbox);
        showSundayCheckbox.setChecked(settings.getBoolean("show_sunday", true));
        
        // Read once here and reused by the checkbox listener and changeVisibility.
        alternativeLauncherStatus = WidgetProvider.getAlternativeLauncherStatus(this);
        alternativeLauncherLayout = (LinearLayout) findViewById(R.id.alternative_launcher_layout);
        enableScrollableModeCheckbox = (CheckBox) findViewById(R.id.enable_scrollable_mode_checkbox);
        // An explicit saved choice wins; without one, scrollable mode starts checked only when the
        // launcher status is 1.
        if (settings.contains("alternative_launcher"))
        	enableScrollableModeCheckbox.setChecked(settings.getBoolean("alternative_launcher", false));
        else
        	enableScrollableModeCheckbox.setChecked(alternativeLauncherStatus == 1);
        enableScrollableModeCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only switching the mode on with status 2 shows the warning; the dialog's single
				// button just closes it and does not undo the choice.
				if (isChecked && alternativeLauncherStatus == 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder(WidgetConfigurationActivity.this);
					builder.setInverseBackgroundForced(true);
					builder.setMessage(getString(R.string.enable_scrollable_mode_warning));
					builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					builder.create().show();
				}
				// Every toggle re-runs the nav setup with state changes, so for an agenda widget
				// both navigation checkboxes end up unchecked.
				setupNavButtonsForAlternativeLaunchers(true);
			}        	
        });
        
        hideEventsLayout = (LinearLayout) findViewById(R.id.hide_events_when_layout);
        hideEventsSpinner = (Spinner) findViewById(R.id.hide_events_when_spinner);
        ArrayAdapter<CharSequence> hideEventsAdapter = ArrayAdapter.createFromResource(this,
                R.array.hide_events_array, R.layout.simple_spinner);
        hideEventsAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
        hideEventsSpinner.setAdapter(hideEventsAdapter);
        // Default 1 is the second entry of hide_events_array.
        hideEventsSpinner.setSelection(settings.getInt("hide_events", 1));
        
        hideAllDayLayout = (LinearLayout) findViewById(R.id.hide_all_day_layout);
        hideAllDaySpinner = (Spinner) findViewById(R.id.hide_all_day_spinner);
        ArrayAdapter<String> hideAllDayAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner);
        hideAllDayAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
        hideAllDaySpinner.setAdapter(hideAllDayAdapter);
        hideAllDayAdapter.add(getString(R.string.show));
        hideAllDayAdapter.add(getString(R.string.hide));
        // Builds seven "hide after" entries every two hours starting at 8; hour goes 8, 10, 12,
        // 14, 16, 18, 20, so the list is Show, Hide, then hide after 08:00 through 20:00 (or
        // 08:00am style in 12-hour mode), nine entries in all.
        Time t = new Time();
		t.hour = 8;
		for (int i = 0; i < 7; i++) {
			String timeStr = t.format(DateFormat.is24HourFormat(this) ? "%H:%M" : "%I:%M%P");
			hideAllDayAdapter.add(getString(R.string.hide_after) + " " + timeStr);
			t.hour += 2;
		}
        // Default 0 is "Show"; a stored position of 2 means hide after 08:00.
        hideAllDaySpinner.setSelection(settings.getInt("hide_all_day", 0));
        
        // One-row widgets get their own icon or text options instead of the type chooser, and
        // later also lose the button configuration row.
        if (rows == 1) {
        	findViewById(R.id.widget_type_layout).setVisibility(View.GONE); // Always Icon or Text Widget
	        if (cols == 1) {
				calendarIconShowsSpinner = (Spinner) findViewById(R.id.calendar_icon_shows_spinner);
				ArrayAdapter viewAdapter = ArrayAdapter.createFromResource(
						this, R.array.calendar_icon_shows_array, R.layout.simple_spinner);
				viewAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
				calendarIconShowsSpinner.setAdapter(viewAdapter);
				calendarIconShowsSpinner.setSelection(settings.getInt("calendar_icon_shows", 0));
				
				textBelowIconShowsSpinner = (Spinner) findViewById(R.id.text_below_icon_shows_spinner);
				ArrayAdapter textViewAdapter = ArrayAdapter.createFromResource(
						this, R.array.text_below_icon_shows_array, R.layout.simple_spinner);
				textViewAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
				textBelowIconShowsSpinner.setAdapter(textViewAdapter);
				textBelowIconShowsSpinner.setSelection(settings.getInt("text_below_icon_shows", 3));
				textBelowIconShowsSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		        {
		            @Override
		            public void onItemSelected(AdapterView parent, View v, int position, long id)
		            {
		            	// Calendar selection is enabled only for text-below-icon positions 3 to 7;
		            	// the all-day hint appears for positions 4 and up.
		            	selectCalendarsButton.setEnabled(position == 3 || position == 4 || position == 5 || position == 6 || position == 7);
		            	View hintAllDayTextView = findViewById(R.id.hint_all_day_events_text_view);
		            	if (position >= 4)
		            		hintAllDayTextView.setVisibility(View.VISIBLE);
		            	else
		            		hintAllDayTextView.setVisibility(View.GONE);
		            	// Position 0 leaves nothing below the icon, so the background option is
		            	// disabled and forced off.
		            	showTextBackgroundCheckBox.setEnabled(position == 0 ? false : true);
		            	if (position == 0)
		            		showTextBackgroundCheckBox.setChecked(false);
		    		}
		
		            @Override
		            public void onNothingSelected(AdapterView parent)
		            {
		            }
		        });
		
		        showTextBackgroundCheckBox = (CheckBox) findViewById(R.id.show_text_background_checkbox);
		        showTextBackgroundCheckBox.setChecked(settings.getBoolean("show_text_background", false));
		        
		        findViewById(R.id.calendar_icon_shows_layout).setVisibility(View.VISIBLE);
		        // On a high-resolution tablet the text-below-icon rows stay hidden, and savePrefs
		        // stores 0 and false for them instead of the controls' values.
		        if (!this.settings.isHighResolutionTablet()) {
			        findViewById(R.id.text_below_icon_shows_layout).setVisibility(View.VISIBLE);
			        findViewById(R.id.show_text_background_layout).setVisibility(View.VISIBLE);
		        }
	        } else {
				// Text widget (one row, several columns): what it shows and which view a tap
				// opens.
				dayWidgetShowsSpinner = (Spinner) findViewById(R.id.day_widget_shows_spinner);
				ArrayAdapter dayAdapter = ArrayAdapter.createFromResource(
						this, R.array.day_widget_shows_array, R.layout.simple_spinner);
				dayAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
				dayWidgetShowsSpinner.setAdapter(dayAdapter);
				dayWidgetShowsSpinner.setSelection(settings.getInt("day_widget_shows", 3));

		        findViewById(R.id.widget_text_starts_layout).setVisibility(View.VISIBLE);
	        	findViewById(R.id.day_widget_shows_layout).setVisibility(View.VISIBLE);
				widgetTextStartsSpinner = (Spinner) findViewById(R.id.widget_text_starts_spinner);
		        ArrayAdapter<String> widgetStartsAdapterText = new ArrayAdapter<String>(this, R.layout.simple_spinner);
		        widgetStartsAdapterText.setDropDownViewResource(R.layout.simple_dropdown_spinner);
		        widgetTextStartsSpinner.setAdapter(widgetStartsAdapterText);
		        String views[] = getResources().getStringArray(R.array.start_view_array);
		        // All entries of start_view_array except the last, then the default and year
		        // views; the same list shape is used for widget_starts below.
		        for (int i = 0; i < views.length - 1; i++) {
			        widgetStartsAdapterText.add(views[i]);
		        }
		        widgetStartsAdapterText.add(getString(R.string.default_view));
				widgetStartsAdapterText.add(getString(R.string.menu_year_view));
		        // Default position 2 of that list.
		        widgetTextStartsSpinner.setSelection(settings.getInt("widget_text_starts", 2));
	        }
        }
        
        daysToMoveLayout = (LinearLayout) findViewById(R.id.days_to_move_layout);
        daysToMoveSpinner = (Spinner) findViewById(R.id.days_to_move_spinner);
        ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner);
        intervalAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
        daysToMoveSpinner.setAdapter(intervalAdapter);
        intervalAdapter.add("1 " + getString(R.string.day));
        // Fourteen entries, 1 to 14 days, so a day count n maps to position n - 1.
        for (int i = 2; i <= 14; i++) {
	        intervalAdapter.add(i + " " + getString(R.string.days));
        }
        // A stored value of 7 selects position 6 ("7 days").
        daysToMoveSpinner.setSelection(settings.getInt("days_to_move", 7) - 1);
        
        daysToShowLayout = (LinearLayout) findViewById(R.id.days_to_show_layout);
        daysToShowSpinner = (Spinner) findViewById(R.id.days_to_show_spinner);
        ArrayAdapter<String> daysShownAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner);
        daysShownAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
        daysToShowSpinner.setAdapter(daysShownAdapter);
        daysShownAdapter.add("1 " + getString(R.string.day));
        for (int i = 2; i <= 14; i++) {
	        daysShownAdapter.add(i + " " + getString(R.string.days));
        }
        // Reset before the selection so the callback from this setSelection does not count as a
        // user change.
        daysToShowHasChanged = false;
        daysToShowOld = settings.getInt("days_to_show", 7); 
        daysToShowSpinner.setSelection(daysToShowOld - 1);

        dateformat = settings.getInt("dateformat", 0);
        dateformatSpinner = (Spinner) findViewById(R.id.dateformat_spinner);
        ArrayAdapter<String> dateformatAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner);
        dateformatAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
        dateformatSpinner.setAdapter(dateformatAdapter);
        dateformatAdapter.add(getString(R.string.dateformat_remaining_days));
        dateformatAdapter.add(getString(R.string.dateformat_eu));
        dateformatAdapter.add(getString(R.string.dateformat_us));
        dateformatSpinner.setSelection(dateformat);
        // Only records the choice; it is written in savePrefs.
        dateformatSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView parent, View v, int position, long id)
            {
            	dateformat = position;
    		}

            @Override
            public void onNothingSelected(AdapterView parent)
            {
            }
        });

        weekHideAllDayLayout = (LinearLayout) findViewById(R.id.week_hide_all_day_layout);
        weekHideAllDayCheckbox = (CheckBox) findViewById(R.id.week_hide_all_day_checkbox);
        weekHideAllDayCheckbox.setChecked(settings.getBoolean("week_hide_all_day", false));
        
        initialViewLayout = (LinearLayout) findViewById(R.id.initial_view_layout);
        initialViewSpinner = (Spinner) findViewById(R.id.initial_view_spinner);
        ArrayAdapter<String> initialViewAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner);
        initialViewAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
        initialViewSpinner.setAdapter(initialViewAdapter);
        initialViewAdapter.add(getString(R.string.menu_show_bars));
        initialViewAdapter.add(getString(R.string.menu_show_text));
        // Positions are "show bars" then "show text"; the default is MonthActivity.MODE_SHOW_BARS
        // used as a position.
        initialViewSpinner.setSelection(settings.getInt("initial_view",
        		MonthActivity.MODE_SHOW_BARS));
        
        widgetStartsSpinner = (Spinner) findViewById(R.id.widget_starts_spinner);
        ArrayAdapter<String> widgetStartsAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner);
        widgetStartsAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
        widgetStartsSpinner.setAdapter(widgetStartsAdapter);
        // The agenda type gets an extra appointment-details entry before the year view, so the
        // year view's position is one higher for agenda than for other types.
        String views[] = getResources().getStringArray(R.array.start_view_array);
        for (int i = 0; i < views.length - 1; i++) {
	        widgetStartsAdapter.add(views[i]);
        }
        widgetStartsAdapter.add(getString(R.string.default_view));
        if (widgetType == 0) {
        	widgetStartsAdapter.add(getString(R.string.appointment_details));
        }
		widgetStartsAdapter.add(getString(R.string.menu_year_view));
        // Default position 4; which entry that is depends on the list built above.
        widgetStartsSpinner.setSelection(settings.getInt("widget_starts", 4));
		// For the text widget the row is relabelled to describe what tapping the widget opens.
		if (rows == 1 && cols > 1)
			((TextView) findViewById(R.id.widget_starts_textview)).setText(R.string.widget_icon_starts);
        
        // In ad mode the calendar selection row is hidden and the button gets no click handler.
        if (Settings.getAdMode())
        	((LinearLayout) findViewById(R.id.widget_calendars_button_layout)).setVisibility(View.GONE);
        else {
	        selectCalendarsButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                selectCalendars();
	            }
	        });
        }
        selectDesignButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectDesign();
            }
        });

        // The icon widget and ad mode get no font size editor; editFontSizesButton then stays
        // null, which setupNavButtonsForAlternativeLaunchers checks for.
        if (widgetType != 4 && !Settings.getAdMode()) {
	        editFontSizesButton = (Button) findViewById(R.id.font_sizes_button);
	        editFontSizesButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                editFontSizes();
	            }
	        });
		} else {
			findViewById(R.id.font_sizes_layout).setVisibility(View.GONE);
		}
		
        showNav1 = (CheckBox) findViewById(R.id.show_nav1);
        // Week and month widgets step back and ahead; changeVisibility relabels these checkboxes
        // again for each type.
        if (widgetType == 1 || widgetType == 2)
        	showNav1.setText(R.string.step_back);
        // Stored as 1 or 0; -1 means never saved, so a type-based default applies: checked for
        // everything except agenda.
        int show_nav1 = settings.getInt("show_nav1", -1);
        if (show_nav1 != -1) {
	        showNav1.setChecked(show_nav1 == 1 ? true : false);
        } else { // default
	        if (widgetType == 0)
	        	showNav1.setChecked(false);
	        else
	        	showNav1.setChecked(true);
        }

        showNav2 = (CheckBox) findViewById(R.id.show_nav2);
        if (widgetType == 1 || widgetType == 2)
        	showNav2.setText(R.string.step_ahead);
        // Without a saved value, the second navigation button starts checked only for week and
        // month.
        int show_nav2 = settings.getInt("show_nav2", -1);
        if (show_nav2 != -1) {
	        showNav2.setChecked(show_nav2 == 1 ? true : false);
        } else { // default
        	if (widgetType == 1 || widgetType == 2)
	        	showNav2.setChecked(true);
	        else
	        	showNav2.setChecked(false);
        }
        // Called with false so saved checkbox states are kept; only visibility and the font size
        // button are adjusted.
        setupNavButtonsForAlternativeLaunchers(false);

        showRefresh = (CheckBox) findViewById(R.id.show_refresh);
        int show_refresh = settings.getInt("show_refresh", -1);
        if (show_refresh != -1) {
	        showRefresh.setChecked(show_refresh == 1 ? true : false);
        } else { // default
        	showRefresh.setChecked(true);
        }

        showConfig = (CheckBox) findViewById(R.id.show_config);
        int show_config = settings.getInt("show_config", -1);
        if (show_config != -1) {
	        showConfig.setChecked(show_config == 1 ? true : false);
        } else { // default
        	showConfig.setChecked(true);
        }

        showAddEvent = (CheckBox) findViewById(R.id.show_add_event);
        int show_add_event = settings.getInt("show_add_event", -1);
        if (show_add_event != -1) {
	        showAddEvent.setChecked(show_add_event == 1 ? true : false);
        } else { // default
        	showAddEvent.setChecked(true);
        }

        showAddTask = (CheckBox) findViewById(R.id.show_add_task);
        // The add-task checkbox is hidden when task support is off, but its state is still loaded
        // and saved.
        if (!this.settings.getTasksSupportEnabled())
			showAddTask.setVisibility(View.GONE);
        int show_add_task = settings.getInt("show_add_task", -1);
        if (show_add_task != -1) {
	        showAddTask.setChecked(show_add_task == 1 ? true : false);
        } else { // default
        	showAddTask.setChecked(true);
        }
        
        // Runs after every view field is assigned, because it touches nearly all of them.
        changeVisibility();
        
        // Only multi-row widgets link the two day spinners; one-row widgets also hide the button
        // configuration row.
        if (rows > 1) {
	        daysToShowSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
	        {
	            @Override
	            public void onItemSelected(AdapterView parent, View v, int position, long id)
	            {
	            	// Once the user picks a days-to-show value other than the saved one,
	            	// days-to-move is set to the same position; choosing 10 days (position 9) also
	            	// sets days-to-move to 10 days.
	            	if (position != daysToShowOld - 1)
	            		daysToShowHasChanged = true;
		            if (daysToShowHasChanged)
			            daysToMoveSpinner.setSelection(position);
	    		}
	
	            @Override
	            public void onNothingSelected(AdapterView parent)
	            {
	            }
	        });
        } else {
        	findViewById(R.id.button_config_layout).setVisibility(View.GONE);
        }
    }


    /**
     * Shows the option rows that apply to the current widgetType and hides the rest; it also
     * relabels the navigation checkboxes and rebuilds the start-view list, so it must run after
     * onCreate has found all these views.
     */
    private void changeVisibility() {
		if (widgetType == 0) { // agenda
			showEndtimeLayout.setVisibility(View.VISIBLE);
			showLocationLayout.setVisibility(View.VISIBLE);
			hideEventsLayout.setVisibility(View.VISIBLE);
			hideAllDayLayout.setVisibility(View.VISIBLE);
			changeDesign.setVisibility(View.VISIBLE);
	        daysToShowLayout.setVisibility(View.GONE);
	        daysToMoveLayout.setVisibility(View.GONE);
	        weekHideAllDayLayout.setVisibility(View.GONE);
	        initialViewLayout.setVisibility(View.GONE);
	        showSaturdayLayout.setVisibility(View.GONE);
	        showSundayLayout.setVisibility(View.GONE);
	        showNav1.setText(R.string.go_to_next_day);
	        showNav2.setText(R.string.go_to_today);
	        // The scrollable-mode row is offered for agenda only, and only when the launcher
	        // status is above 0.
	        alternativeLauncherLayout.setVisibility(alternativeLauncherStatus > 0 ? View.VISIBLE : View.GONE);
			// The start-view list differs for agenda, so it is rebuilt whenever the type changes.
			updateWidgetStartsAdapter();
			findViewById(R.id.widget_deprecated_textview).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.widget_deprecated_textview)).setText(R.string.hint_agenda_deprecated);

		} else if (widgetType == 1) { // week
			showEndtimeLayout.setVisibility(View.GONE);
			showLocationLayout.setVisibility(View.GONE);
			hideEventsLayout.setVisibility(View.GONE);
			hideAllDayLayout.setVisibility(View.GONE);
			changeDesign.setVisibility(View.VISIBLE);
			alternativeLauncherLayout.setVisibility(View.GONE);
	        daysToShowLayout.setVisibility(View.VISIBLE);
	        daysToMoveLayout.setVisibility(View.VISIBLE);
	        weekHideAllDayLayout.setVisibility(View.VISIBLE);
	        initialViewLayout.setVisibility(View.GONE);
	        showSaturdayLayout.setVisibility(View.GONE);
	        showSundayLayout.setVisibility(View.GONE);
	        showNav1.setText(R.string.step_back);
	        showNav2.setText(R.string.step_ahead);
			updateWidgetStartsAdapter();
			findViewById(R.id.widget_deprecated_textview).setVisibility(View.GONE);

		} else if (widgetType == 2) { // month
			showEndtimeLayout.setVisibility(View.GONE);
			showLocationLayout.setVisibility(View.GONE);
			hideEventsLayout.setVisibility(View.GONE);
			hideAllDayLayout.setVisibility(View.GONE);
			changeDesign.setVisibility(View.VISIBLE);
			alternativeLauncherLayout.setVisibility(View.GONE);
	        daysToShowLayout.setVisibility(View.GONE);
	        daysToMoveLayout.setVisibility(View.GONE);
	        weekHideAllDayLayout.setVisibility(View.GONE);
	        initialViewLayout.setVisibility(View.VISIBLE);
	        showSaturdayLayout.setVisibility(View.VISIBLE);
	        showSundayLayout.setVisibility(View.VISIBLE);
	        showNav1.setText(R.string.step_back);
	        showNav2.setText(R.string.step_ahead);
			updateWidgetStartsAdapter();
			findViewById(R.id.widget_deprecated_textview).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.widget_deprecated_textview)).setText(R.string.hint_month_deprecated);

		} else if (widgetType == 3 || widgetType == 4) { // text or icon
	        daysToShowLayout.setVisibility(View.GONE);
	        daysToMoveLayout.setVisibility(View.GONE);
	        weekHideAllDayLayout.setVisibility(View.GONE);
	        initialViewLayout.setVisibility(View.GONE);
	        showSaturdayLayout.setVisibility(View.GONE);
	        showSundayLayout.setVisibility(View.GONE);
	        alternativeLauncherLayout.setVisibility(View.GONE);
			findViewById(R.id.widget_deprecated_textview).setVisibility(View.GONE);
			// The icon widget hides the agenda-style options and the design button; the text
			// widget shows the design button and the date format row.
			if (widgetType == 4) {
				showEndtimeLayout.setVisibility(View.GONE);
				showLocationLayout.setVisibility(View.GONE);
				hideEventsLayout.setVisibility(View.GONE);
				hideAllDayLayout.setVisibility(View.GONE);
				changeDesign.setVisibility(View.GONE);
			} else {
				changeDesign.setVisibility(View.VISIBLE);
				findViewById(R.id.dateformat_layout).setVisibility(View.VISIBLE);
			}
		}
    }


    /**
     * After a type change the navigation buttons are reset: week and month end with both checked,
     * while agenda is set checked here and then unchecked by the call below, so it ends with both
     * unchecked.
     */
    private void changeCheckboxesStates() {
		if (widgetType == 0 || widgetType == 1 || widgetType == 2) {
			showNav1.setChecked(true);
			showNav2.setChecked(true);
		}
		setupNavButtonsForAlternativeLaunchers(true);
    }


	/**
	 * Hides both navigation checkboxes for an agenda widget in scrollable mode; with changeStates
	 * true it also unchecks them for agenda whatever the mode.
	 */
	private void setupNavButtonsForAlternativeLaunchers(boolean changeStates) {
		// The checkbox listener and the type handling can run before all three views are assigned
		// in onCreate; until then there is nothing to update.
		if (enableScrollableModeCheckbox == null || showNav1 == null || showNav2 == null)
			return;
		int visibility = (widgetType == 0 && enableScrollableModeCheckbox.isChecked()) ? View.GONE : View.VISIBLE;
		showNav1.setVisibility(visibility);
		showNav2.setVisibility(visibility);
		// Runs only for agenda, so week and month checkbox states are left as they are.
		if (widgetType == 0 && changeStates) {
			showNav1.setChecked(false);
			showNav2.setChecked(false);
		}
		// Font sizes are disabled only for agenda with scrollable mode on and alternative launcher
		// API level 1; any other combination keeps them enabled.
		if (editFontSizesButton != null) 
			editFontSizesButton.setEnabled(
				widgetType != 0 ||
				!enableScrollableModeCheckbox.isChecked() ||
				WidgetProvider.getAlternativeLauncherApiLevel(this) != 1
			);
	}


	/**
	 * Rebuilds the start-view entries for the current type, keeping the previous position when it
	 * still exists; if the list shrank past it, position 4 is used instead.
	 */
	private void updateWidgetStartsAdapter() {
		// Read before the new adapter is set, because setAdapter resets the selection.
		int old = widgetStartsSpinner.getSelectedItemPosition();
        ArrayAdapter<String> widgetStartsAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner);
        widgetStartsAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);
        String views[] = getResources().getStringArray(R.array.start_view_array);
        for (int i = 0; i < views.length - 1; i++) {
	        widgetStartsAdapter.add(views[i]);
        }
        widgetStartsAdapter.add(getString(R.string.default_view));
        if (widgetType == 0) {
        	widgetStartsAdapter.add(getString(R.string.appointment_details));
        }
		widgetStartsAdapter.add(getString(R.string.menu_year_view));
        widgetStartsSpinner.setAdapter(widgetStartsAdapter);
        // Because the agenda list has one extra entry, an old position can still be in range yet
        // name a different entry after a type change.
        if (old < widgetStartsAdapter.getCount())
        	widgetStartsSpinner.setSelection(old);
        else
        	widgetStartsSpinner.setSelection(4);
	}


    /**
     * Save button handler: persist, redraw, then report success to the widget host, which expects
     * RESULT_OK with EXTRA_APPWIDGET_ID from a configuration activity.
     */
    @Override
    public void saveAndFinish() {
        // Preferences must be written before updateAppWidget so the redraw reads the new values.
        int mAppWidgetId = appWidgetId;
        savePrefs(context, mAppWidgetId);        

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        WidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId, true);
        // In scrollable mode the agenda widget is reset one second later, after the update above
        // has been posted.
        if (enableScrollableModeCheckbox.isChecked())
	        new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					WidgetProvider.resetAlternativeAgendaWidget(appWidgetId, context, false);
				}
	        }, 1000);

        // Returning the id tells the host that configuration finished for this widget.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }
    
  
	/**
	 * Writes the type-specific keys for the current widgetType and then the shared keys; values
	 * for options of other types are left untouched in the file.
	 */
	private void savePrefs(Context context, int mAppWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("Widget" + mAppWidgetId, 0).edit();
		// Week and month widgets store a pixel size derived from the cell counts.
		if (widgetType == 1 || widgetType == 2) {
	    	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    	// A zero size falls back to 4 by 4; this also changes the fields, so rows and cols are
	    	// saved as 4.
	    	if (cols == 0) cols = 4;
	    	if (rows == 0) rows = 4;
	    	// With 4 columns, 4 rows and scaledDensity 2.0 this gives 4*80*2 = 640 wide and
	    	// 4*100*2 = 800 high; a high-resolution tablet uses 98 and 143 per cell instead (784
	    	// by 1144).
	    	int widthPt = Math.round(cols * 80 * metrics.scaledDensity);
	    	int heightPt = Math.round(rows * 100 * metrics.scaledDensity);
	    	if (Settings.getInstance(getApplicationContext()).isHighResolutionTablet()) {
		    	widthPt = Math.round(cols * 98 * metrics.scaledDensity);
		    	heightPt = Math.round(rows * 143 * metrics.scaledDensity);
	    	}
	    	prefs.putInt("width", widthPt);
	    	prefs.putInt("height", heightPt);
			if (widgetType == 1) {
		        prefs.putInt("days_to_show", daysToShowSpinner.getSelectedItemPosition() + 1);
		        prefs.putInt("days_to_move", daysToMoveSpinner.getSelectedItemPosition() + 1);
		        prefs.putBoolean("week_hide_all_day", weekHideAllDayCheckbox.isChecked());
			} else if (widgetType == 2) {
		    	prefs.putInt("initial_view", initialViewSpinner.getSelectedItemPosition());
		    	prefs.putBoolean("show_saturday", showSaturdayCheckbox.isChecked());
		    	prefs.putBoolean("show_sunday", showSundayCheckbox.isChecked());
			}
		} else if (widgetType == 0 || widgetType == 3) {
	    	prefs.putBoolean("show_end_time", showEndtimeCheckbox.isChecked());
	    	prefs.putBoolean("show_location", showLocationCheckbox.isChecked());
	    	prefs.putInt("hide_events", hideEventsSpinner.getSelectedItemPosition());
	    	prefs.putInt("hide_all_day", hideAllDaySpinner.getSelectedItemPosition());
	    	// Text widgets store their display and start-view choices; agenda stores the
	    	// scrollable-mode flag instead.
	    	if (widgetType == 3) {
				prefs.putInt("day_widget_shows", dayWidgetShowsSpinner.getSelectedItemPosition());
				prefs.putInt("widget_text_starts", widgetTextStartsSpinner.getSelectedItemPosition());
	    	} else
	    		prefs.putBoolean("alternative_launcher", enableScrollableModeCheckbox.isChecked());
		} else if (widgetType == 4) {
	    	prefs.putInt("calendar_icon_shows", calendarIconShowsSpinner.getSelectedItemPosition());
			// Here settings is the inherited field, since savePrefs has no local of that name.
			if (settings.isHighResolutionTablet()) { // tablet with good resolution
				prefs.putInt("text_below_icon_shows", 0);
		    	prefs.putBoolean("show_text_background", false);
			} else {			    	
		    	prefs.putInt("text_below_icon_shows", textBelowIconShowsSpinner.getSelectedItemPosition());
		    	prefs.putBoolean("show_text_background", showTextBackgroundCheckBox.isChecked());
			}
		}
    	// Position in the rebuilt start-view list, so its meaning depends on widgetType.
    	prefs.putInt("widget_type", widgetType);
    	prefs.putInt("widget_starts", widgetStartsSpinner.getSelectedItemPosition());
    	prefs.putInt("show_nav1", showNav1.isChecked() ? 1 : 0);
    	prefs.putInt("show_nav2", showNav2.isChecked() ? 1 : 0);
        prefs.putInt("show_refresh", showRefresh.isChecked() ? 1 : 0);
        prefs.putInt("show_config", showConfig.isChecked() ? 1 : 0);
        prefs.putInt("show_add_event", showAddEvent.isChecked() ? 1 : 0);
        prefs.putInt("show_add_task", showAddTask.isChecked() ? 1 : 0);
		
        prefs.putInt("dateformat", dateformat);
        // Stored so the widget code can know the size the configuration was made for.
        prefs.putInt("rows", rows);
        prefs.putInt("cols", cols);
        
        // commit writes synchronously, so the values are on disk before saveAndFinish triggers the
        // redraw.
        prefs.commit();
    }


	/**
	 * Stores the widget size in cells; onCreate and savePrefs read these fields, so they must be
	 * set before those run to take effect.
	 */
	public void setWidgetInfo(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
	}


	/**
	 * Opens per-widget calendar selection; that screen gets only the widget id.
	 */
	private void selectCalendars() {
		Intent intent = new Intent(this, WidgetCalendarSelectionActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        startActivity(intent);
	}


	/**
	 * Passes the type, size, 24-hour setting and tablet flag so the design screen can preview this
	 * widget.
	 */
	private void selectDesign() {
		Intent intent = new Intent(this, WidgetCalendarDesignActivity.class);
		intent.putExtra("is24HourMode", Settings.getInstance(getApplicationContext()).getTimeFormat());
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("widget_type", widgetType);
		intent.putExtra("rows", rows);
		intent.putExtra("cols", cols);
		intent.putExtra("isHighResolution", Settings.getInstance(this).isHighResolutionTablet());
        startActivity(intent);
	}

	/**
	 * Font sizes are keyed by widget id and type.
	 */
	private void editFontSizes() {
		Intent intent = new Intent(this, WidgetFontSizesActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.putExtra("widget_type", widgetType);
        startActivity(intent);
	}
	
    /**
     * Request code 10 with result -1 (Activity.RESULT_OK) is the only case looked at.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 10 && resultCode == -1) {
    		data.hasExtra("styleString");
    	}
    }


	@Override
	public String getActivityName() {
		return "WidgetConfigurationActivity";
	}


	@Override
	public boolean onMenuOptionSelected(int menuItemId) {
		return false;
	}


	/**
	 * Only the help action has an icon attribute; -1 means no icon for any other button.
	 */
	@Override
	public int getInitialIconForActionButton(int buttonId) {
        switch (buttonId) {
        	case R.id.menu_help:    return R.attr.icon_action_help;
        }
        return -1;
	}


	/**
	 * Adds nothing beyond the base class lifecycle.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
