/*
 * Lets the user scale the fonts of one home-screen widget as percentages, stored in the
 * SharedPreferences file named "Widget" plus the widget id from the launching intent. The
 * widget_type extra (0 agenda, 1 week, 2 month, 3 day) picks which group of FontSeekBars onCreate
 * shows and binds. The other groups stay null, so updateSeekBars, changeAll and saveAndFinish
 * repeat the same four-way branch and touch only that group. A checkbox for the app's font sizes
 * disables every control through updateSeekBars, and nothing is written until saveAndFinish
 * commits the flag and the group's percentages.
 */
package pelronor.bizcal;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;

import pelronor.bizcal.themes.ThemeActivity;

public class WidgetFontSizesActivity extends ThemeActivity {
	
	private FontSeekBar month_view_text, month_view_day_numbers; 
	private FontSeekBar week_view_time, week_view_title, week_view_location; 
	private FontSeekBar agenda_view_date, agenda_view_time, agenda_view_title; 
	private FontSeekBar day_view_days, day_view_title; 
	private Button increase, decrease;
    private CheckBox useAppFontSizesCheckbox;
    private boolean useAppFontSizes;
	
	/**
	 * Read from EXTRA_APPWIDGET_ID; it names the preference file, so each widget keeps its own
	 * sizes.
	 */
	int appWidgetId;
	// 0 = agenda, 1 = week, 2 = month, 3 = day
	int widgetType;
	SharedPreferences shaPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, which receives the layout, because Android accepts
		// window features only before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState, R.layout.widget_font_sizes_activity, 0);
		
	    // Stretches the window to the full screen width and height.
	    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		initSaveCancelButtons();
		
		// get the appWidgetID
		appWidgetId = this.getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
		// get the widget type (month, week, agenda, day)
		widgetType = this.getIntent().getIntExtra("widget_type", 0);
		
		// get preferences
		shaPref = context.getSharedPreferences("Widget" + appWidgetId, 0);
		// Defaults to false, so a widget with no saved flag starts with its own sizes editable.
		useAppFontSizes = shaPref.getBoolean("use_app_font_sizes", false);
		
		// get linearlayouts containing the seek-bars
	    LinearLayout ll_month = (LinearLayout)findViewById(R.id.font_settings_month);
	    LinearLayout ll_week = (LinearLayout)findViewById(R.id.font_settings_week);
	    LinearLayout ll_agenda = (LinearLayout)findViewById(R.id.font_settings_agenda);
	    LinearLayout ll_day = (LinearLayout)findViewById(R.id.font_settings_day);
			
		// init the seek bars
		if (widgetType == 2) {
		    ll_month.setVisibility(View.VISIBLE);
		    ll_week.setVisibility(View.GONE);
		    ll_agenda.setVisibility(View.GONE);
		    ll_day.setVisibility(View.GONE);
		    
			month_view_text = (FontSeekBar) findViewById(R.id.month_view_text_seek_bar);
			// Each bar starts from its own key and falls back to 100 when this widget has never
			// been saved.
			month_view_text.init(getString(R.string.text), shaPref.getInt("font_month_text", 100), "Abc", 16);
			month_view_day_numbers = (FontSeekBar) findViewById(R.id.month_view_day_numbers_seek_bar);
			month_view_day_numbers.init(getString(R.string.day_numbers), shaPref.getInt("font_month_numbers", 100), "12", 16);
		}
		else if (widgetType == 1) {
		    ll_month.setVisibility(View.GONE);
		    ll_week.setVisibility(View.VISIBLE);
		    ll_agenda.setVisibility(View.GONE);
		    ll_day.setVisibility(View.GONE);

			week_view_time = (FontSeekBar) findViewById(R.id.week_view_event_time_seek_bar);
			week_view_time.init(getString(R.string.font_time), shaPref.getInt("font_week_time", 100), "12", 13);
			week_view_title = (FontSeekBar) findViewById(R.id.week_view_event_title_seek_bar);
			week_view_title.init(getString(R.string.font_title), shaPref.getInt("font_week_title", 100), "Abc", 15);
			week_view_location = (FontSeekBar) findViewById(R.id.week_view_event_location_seek_bar);
			week_view_location.init(getString(R.string.font_location), shaPref.getInt("font_week_location", 100), "Abc", 13);
		}
		else if (widgetType == 0) {
		    ll_month.setVisibility(View.GONE);
		    ll_week.setVisibility(View.GONE);
		    ll_agenda.setVisibility(View.VISIBLE);
		    ll_day.setVisibility(View.GONE);

			agenda_view_date = (FontSeekBar) findViewById(R.id.agenda_view_date_seek_bar);
			agenda_view_date.init(getString(R.string.event_date), shaPref.getInt("font_agenda_date", 100), "Jan", settings.getStandardTextSize());
			agenda_view_time = (FontSeekBar) findViewById(R.id.agenda_view_time_seek_bar);
			agenda_view_time.init(getString(R.string.time), shaPref.getInt("font_agenda_time", 100), "12", settings.getStandardTextSize());
			agenda_view_title = (FontSeekBar) findViewById(R.id.agenda_view_title_seek_bar);
			agenda_view_title.init(getString(R.string.font_title), shaPref.getInt("font_agenda_title", 100), "Abc", settings.getStandardTextSize());

		}
		else if (widgetType == 3) {
		    ll_month.setVisibility(View.GONE);
		    ll_week.setVisibility(View.GONE);
		    ll_agenda.setVisibility(View.GONE);
		    ll_day.setVisibility(View.VISIBLE);

			day_view_days = (FontSeekBar) findViewById(R.id.day_view_days_seek_bar);
			day_view_days.init(getString(R.string.days_ahead), shaPref.getInt("font_day_days", 100), "+1", settings.getStandardTextSize());
			day_view_title = (FontSeekBar) findViewById(R.id.day_view_title_seek_bar);
			day_view_title.init(getString(R.string.time_title), shaPref.getInt("font_day_title", 100), "Abc", settings.getStandardTextSize());
		}

		increase = (Button)findViewById(R.id.button_increase);
	    increase.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shifts every bar of the current group by 10 at once; for example, a bar at 100
				// goes to 110, within whatever limits FontSeekBar applies.
				changeAll(10);
			}
	    });

		decrease = (Button)findViewById(R.id.button_decrease);
	    decrease.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changeAll(-10);
			}
	    });

        useAppFontSizesCheckbox = (CheckBox)findViewById(R.id.useAppFontSizesCheckbox);
        // setChecked runs before the listener is attached, so it does not trigger updateSeekBars;
        // the call at the end of onCreate applies the initial state instead.
        useAppFontSizesCheckbox.setChecked(useAppFontSizes);
        useAppFontSizesCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the in-memory flag changes here; it reaches the preferences when
                // saveAndFinish runs.
                useAppFontSizes = isChecked;
                updateSeekBars();
            }
        });

        updateSeekBars();
	}

	/**
	 * Enables the increase and decrease buttons and the current group's bars when the app's sizes
	 * are not used, and disables them otherwise; the bars keep their values, and saveAndFinish
	 * still writes them.
	 */
	private void updateSeekBars() {
        decrease.setEnabled(!useAppFontSizes);
        increase.setEnabled(!useAppFontSizes);

        if (widgetType == 2) {
            month_view_text.setEnabled(!useAppFontSizes);
            month_view_day_numbers.setEnabled(!useAppFontSizes);
        }
        else if (widgetType == 1) {
            week_view_time.setEnabled(!useAppFontSizes);
            week_view_title.setEnabled(!useAppFontSizes);
            week_view_location.setEnabled(!useAppFontSizes);
        }
        else if (widgetType == 0) {
            agenda_view_date.setEnabled(!useAppFontSizes);
            agenda_view_time.setEnabled(!useAppFontSizes);
            agenda_view_title.setEnabled(!useAppFontSizes);
        }
        else if (widgetType == 3) {
            day_view_days.setEnabled(!useAppFontSizes);
            day_view_title.setEnabled(!useAppFontSizes);
        }
    }

	/**
	 * Applies the same step to every bar of the current widget type through changeProzent; bars of
	 * the other types are null and must not be touched.
	 */
	private void changeAll(int change) {
		if (widgetType == 2) {
			month_view_text.changeProzent(change);
			month_view_day_numbers.changeProzent(change);
		}
		else if (widgetType == 1) {
			week_view_time.changeProzent(change);
			week_view_title.changeProzent(change);
			week_view_location.changeProzent(change);
		}
		else if (widgetType == 0) {
			agenda_view_date.changeProzent(change);
			agenda_view_time.changeProzent(change);
			agenda_view_title.changeProzent(change);
		}
		else if (widgetType == 3) {
			day_view_days.changeProzent(change);
			day_view_title.changeProzent(change);
		}
	}

	/**
	 * Writes the flag and only the current type's keys, leaving other types' keys untouched;
	 * commit writes synchronously, so the values are stored before the activity finishes.
	 */
	@Override
	public void saveAndFinish() {
		Editor editor = shaPref.edit();
        editor.putBoolean("use_app_font_sizes", useAppFontSizes);
        if (widgetType == 2) {
        	editor.putInt("font_month_text", month_view_text.getProzent());
        	editor.putInt("font_month_numbers", month_view_day_numbers.getProzent());
		}
		else if (widgetType == 1) {
        	editor.putInt("font_week_time", week_view_time.getProzent());
        	editor.putInt("font_week_title", week_view_title.getProzent());
        	editor.putInt("font_week_location", week_view_location.getProzent());
		}
		else if (widgetType == 0) {
        	editor.putInt("font_agenda_date", agenda_view_date.getProzent());
        	editor.putInt("font_agenda_time", agenda_view_time.getProzent());
        	editor.putInt("font_agenda_title", agenda_view_title.getProzent());
		}
		else if (widgetType == 3) {
        	editor.putInt("font_day_days", day_view_days.getProzent());
        	editor.putInt("font_day_title", day_view_title.getProzent());
		}
		editor.commit();
		finish();
	}

	@Override
	public String getActivityName() { return "WidgetFontSizesActivity"; }

	/**
	 * Gives the help action its icon attribute and returns -1 for any other id.
	 */
	@Override
	public int getInitialIconForActionButton(int id) {
		if (id == R.id.menu_help) {
			return R.attr.icon_action_help;
		}
		return -1;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Returning false leaves every menu id unhandled by this activity.
	 */
	@Override
	public boolean onMenuOptionSelected(int id) {
		// no need to implement
		return false;
	}
}
