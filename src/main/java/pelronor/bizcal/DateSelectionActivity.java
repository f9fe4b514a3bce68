/*
 * Dialog-styled screen for picking a start or end date. It takes a from/to range and a mode from
 * the launching intent and shows one month at a time in a DateSelectionView. The user can step
 * months with prev/next buttons or tap the header to open the platform DatePickerDialog.
 * showMonth/showYear hold the displayed month and are kept in step with the header and the view;
 * pickerYear/pickerMonth seed the platform picker. saveAndFinish returns the view's from/to fields
 * as the result.
 */
package pelronor.bizcal;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.themes.ThemeHandler;

public class DateSelectionActivity extends ThemeActivity {

	/**
	 * Zero-based Calendar month (JANUARY = 0) of the month on screen, kept in step with showYear.
	 */
	private int showMonth;
	private int showYear;
	private DateSelectionView dateSelectionView;
	private TextView monthYearTextView;
	private LinearLayout monthYearLayout;
	/**
	 * Request code from the intent: 0 for the from date, 1 for the to date, and 23 or 24 for the
	 * destination-day hint. It decides the starting month, the help topic and the day that seeds
	 * the picker.
	 */
	private int mode;
	private int pickerYear;
	private int pickerMonth;
	/**
	 * Receives the platform picker's result, with a zero-based month, and hands it to
	 * setDateByDefaultDatePicker.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {

			setDateByDefaultDatePicker(year, month, day);

		}
	};

	
	public int getInitialIconForActionButton(int particular) {
		return 0;
	}

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before a content view is set, so it comes before
		// super.onCreate, which receives the layout.
		super.onCreate(savedInstanceState, R.layout.date_selection_activity, 0);

		// make the dialog narrower
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// Sizes the dialog from screen pixels. Example: on a 1080x1920 screen, the width is 972
		// and the height is 1632.
		layoutParams.height = Math.round(displaymetrics.heightPixels * 0.85f);
		layoutParams.width = Math.round(displaymetrics.widthPixels * 0.90f);

		// fill the week day view values
		Settings ss = Settings.getInstance(this);
		int start = ss.getWeekStartDay();
		int[] daysViewId = new int[] { R.id.day1, R.id.day2, R.id.day3,
				R.id.day4, R.id.day5, R.id.day6, R.id.day7 }; // views for the
																// weekdays
		start -= Calendar.MONDAY; // offset relative to Monday
		for (int i = 0; i < 7; i++) {
			// start is the week-start constant minus Calendar.MONDAY, so it is at least -1 and the
			// sum is never negative. Example: with a Sunday start, start = -1, so i = 0 gives 1
			// (SUNDAY) and i = 6 gives 7 (SATURDAY). With a Monday start, i = 0 gives 2 (MONDAY).
			int weekday = ((i + 1 + start) % 7) + 1;
			((TextView) findViewById(daysViewId[i])).setText(DateUtils
					.getDayOfWeekString(weekday, DateUtils.LENGTH_MEDIUM));
		}
		
		monthYearTextView = (TextView) findViewById(R.id.month_year);
		monthYearLayout = (LinearLayout) findViewById(R.id.month_year_layout);

		// get values from the request and detect which was selected to show in
		// the view
		Intent intent = getIntent();
		// Any extra missing from the intent falls back to January 1 of 2011.
		int fromYear = intent.getIntExtra("fromYear", 2011);
		int fromMonth = intent.getIntExtra("fromMonth", Calendar.JANUARY);
		int fromDay = intent.getIntExtra("fromDay", 1);
		int toYear = intent.getIntExtra("toYear", 2011);
		int toMonth = intent.getIntExtra("toMonth", Calendar.JANUARY);
		int toDay = intent.getIntExtra("toDay", 1);
		boolean forMultiSelect = intent.getBooleanExtra(
				"dateSelectionForMultiSelect", false);
		// dialog mode at start that has been requested either 0=from, 1=to date
		mode = intent.getIntExtra("request_code", 0);
		// Mode 1 opens on the to month; every other mode opens on the from month.
		if (mode == 1) {
			showMonth = toMonth;
			showYear = toYear;
		} else {
			showMonth = fromMonth;
			showYear = fromYear;
		}
		// Must follow the monthYearTextView lookup, because it writes that view's text; it also
		// seeds the picker fields.
		updateMonthYear(showYear, showMonth);

		// update the DateSelectionView
		dateSelectionView = (DateSelectionView) findViewById(R.id.dateSelectionView);

		// init must come before setDate so the view knows the range and mode before its first
		// month is drawn.
		dateSelectionView.init(this, fromYear, fromMonth, fromDay, toYear,
				toMonth, toDay, mode);
		dateSelectionView.setDate(showYear, showMonth);

		// add top padding for Dark theme
		int nameForCurrentTheme = ThemeHandler
				.getNameForTheme(ThemeHandler.getCurrentThemeName(this));
		if (nameForCurrentTheme == R.string.theme_name_dark) {
			float scale = getResources().getDisplayMetrics().density;
			// Converts 3dp to pixels with rounding; at density 2.0 that is (int) 6.5 = 6.
			dateSelectionView.setPadding(0, (int) (3 * scale + 0.5f),
					0, 0);
		}
		
		// setup the month navigation buttons
		((ImageButton) findViewById(R.id.button_prev))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeMonth(false);
					}
				});
		((ImageButton) findViewById(R.id.button_next))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeMonth(true);
					}
				});

		ImageButton infoButton = (ImageButton) findViewById(R.id.button_info);
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Help exists only for modes 0 and 1; in other modes, tapping the button shows
				// nothing.
				if (mode == 0) {
					MenuActions.showHelp("DateSelectionActivityStartDate",
							DateSelectionActivity.this, false, false);
				}
				if (mode == 1) {
					MenuActions.showHelp("DateSelectionActivityEndDate",
							DateSelectionActivity.this, false, false);
				}
			}
		});

		if (forMultiSelect)
			infoButton.setVisibility(View.GONE);

		// for set destination day: mode= 23
		if (mode == 23 || mode == 24) {

			String hint = "";

			// Both destination modes show the same hint.
			switch (mode) {

			case 23:// for set destination day
				hint = getString(R.string.select_destination_day);
				break;

			case 24:// for set destination day
				hint = getString(R.string.select_destination_day);
				break;

			}

			// show hint
			TextView tHint = (TextView) findViewById(R.id.hint);
			tHint.setText(hint);
			// hide the info button
			infoButton.setVisibility(View.GONE);

		} else {

			// Modes other than 23 and 24 show no hint.
			findViewById(R.id.hint).setVisibility(View.GONE);

		}
		
		monthYearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDefaultDatePicker();
			}
		});
	}

	/**
	 * Open default Android Date Picker
	 */
	private void openDefaultDatePicker() {
		// The picker opens on the month shown (pickerYear/pickerMonth) with the view's selected
		// from day, or its to day in mode 1. Other modes open nothing.
		if (mode == 0 || mode == 23 || mode == 24) {
			DatePickerDialog datePickerDialog = new DatePickerDialog(this,
					dateSetListener, pickerYear, pickerMonth,
					dateSelectionView.getFromDay());
			datePickerDialog.show();
		} else if (mode == 1) {
			DatePickerDialog datePickerDialog = new DatePickerDialog(this,
					dateSetListener, pickerYear, pickerMonth,
					dateSelectionView.getToDay());
			datePickerDialog.show();
		}
	}

	private void changeMonth(boolean next) {
		// Wraps across years: going forward from month 11 gives month 0 of the next year, and
		// going back from month 0 gives month 11 of the previous year.
		if (next) {
			showMonth++;
			if (showMonth > Calendar.DECEMBER) {
				showMonth = Calendar.JANUARY;
				showYear++;
			}
		} else {
			showMonth--;
			if (showMonth < Calendar.JANUARY) {
				showMonth = Calendar.DECEMBER;
				showYear--;
			}
		}
		updateMonthYear(showYear, showMonth);
		dateSelectionView.setDate(showYear, showMonth);
	}

	/**
	 * Also resets the picker fields, so the platform picker opens on the month now shown.
	 */
	private void updateMonthYear(int selectedYear, int selectedMonth) {
		pickerMonth = selectedMonth;
		pickerYear = selectedYear;
		String monthName = DateUtils.getMonthString(selectedMonth,
				DateUtils.LENGTH_SHORT);
		monthYearTextView.setText(monthName + " " + selectedYear);

	}
	
	/**
	 * Only mode 1 can reject the picked date.
	 */
	public void setDateByDefaultDatePicker(int year, int month, int day) {
		// Starts true, so every mode except 1 accepts the picked date.
		boolean dateAccepted = true;
		if (mode == 1) {

			Calendar cal = Calendar.getInstance();
			// Midnight of the picked day in the default time zone. An end date is refused when
			// this is before the event start, so picking the start's own day is refused if the
			// event starts after midnight.
			cal.set(year, month, day, 0, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			long fromEvent = dateSelectionView.getEventStartTime();
			long selectedDate = cal.getTimeInMillis();

			// the end date must not lie before the start of the event
			if(fromEvent > selectedDate){
				dateAccepted = false;
			} else dateAccepted = true;
			
			if (dateAccepted){
				
				Toast.makeText(DateSelectionActivity.this,
						getString(R.string.tap_end_date_to_confirm),
						Toast.LENGTH_SHORT).show();
				
			}
			
		} else if (mode == 0) {
			
			Toast.makeText(DateSelectionActivity.this,
					getString(R.string.tap_start_date_to_confirm),
					Toast.LENGTH_SHORT).show();
			
		}

		if(dateAccepted){
			
			showYear = year;
			showMonth = month;
			updateMonthYear(year, month);
			// The selection is set before the view moves to the picked month; showMonth/showYear
			// are updated too, so the prev/next buttons continue from there.
			dateSelectionView.setSelectedDate(year, month, day, -1);
			dateSelectionView.setDate(year, month);
			
		}else {
			
			Toast.makeText(DateSelectionActivity.this,
					getString(R.string.end_time_before_start),
					Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Updates only the picker seed, leaving the shown month and the header unchanged.
	 */
	public void setPickerDate(int year, int month) {
		pickerYear = year;
		pickerMonth = month;
	}

	@Override
	public void saveAndFinish() {
		// The result carries the view's current from/to fields, not the values the intent
		// supplied.
		Intent intent = new Intent();
		intent.putExtra("fromYear", dateSelectionView.getFromYear());
		intent.putExtra("fromMonth", dateSelectionView.getFromMonth());
		intent.putExtra("fromDay", dateSelectionView.getFromDay());
		intent.putExtra("toYear", dateSelectionView.getToYear());
		intent.putExtra("toMonth", dateSelectionView.getToMonth());
		intent.putExtra("toDay", dateSelectionView.getToDay());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Records this screen's name in Settings whenever it loses the foreground.
		Settings.getInstance(this).setLastActivity("DateSelectionActivity");
	}

	@Override
	public String getActivityName() {
		return "DateSelectionActivity";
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
	public boolean onMenuOptionSelected(int optionId) {
		return false;
	}
}
