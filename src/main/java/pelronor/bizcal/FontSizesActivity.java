/*
 * Settings screen for scaling seventeen font sizes used in the month, week, agenda and event
 * views, each with its own FontSeekBar. onCreate gives every bar a label, its stored percentage
 * from Settings, a sample text and a base size. Two buttons move all bars together by 10%. Leaving
 * through the back key or the home button saves every percentage through Settings, sets
 * Settings.FONT_SIZE_CHANGED and finishes the activity.
 */
package pelronor.bizcal;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.themes.ThemeActivity;

public class FontSizesActivity extends ThemeActivity {
	/**
	 * One bar per stored font size. The bars are passed to saveFontSettings in the fixed order
	 * used in saveAndFinish.
	 */
	private FontSeekBar 
	month_view_text,
	month_view_day_numbers,
	month_view_popup,
	week_view_time,
	week_view_title,
	week_view_location,
	agenda_view_date,
	agenda_view_time,
	agenda_view_title,
	agenda_view_location,
	agenda_view_description,
	event_view_date,
	event_view_time,
	event_view_title,
	event_view_location,
	event_view_description,
	event_view_information;
	/**
	 * Built in onCreate. onCreateOptionsMenu needs it to filter the inflated menu.
	 */
	private ActionbarHandler actionbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GeneralActionbar.prepareWindowFeatures(this);
		super.onCreate(savedInstanceState, R.layout.font_sizes_activity, 1);
		actionbar = new ActionbarHandler(this, 7, false);
		actionbar.setTitle(R.string.edit_font_sizes);

		// The last init argument is the base size that the bar's sample and popup scale from. The
		// month and week bars and the agenda description use fixed values such as 16, 13 or 12.
		// The other bars use the standard text size.
		month_view_text = (FontSeekBar) findViewById(R.id.month_view_text_seek_bar);
		month_view_text.init(getString(R.string.text),settings.getFontMonthText(), "Abc", 16);
		month_view_day_numbers = (FontSeekBar) findViewById(R.id.month_view_day_numbers_seek_bar);
		month_view_day_numbers.init(getString(R.string.day_numbers),settings.getFontMonthNumbers(), "12", 16);
		month_view_popup = (FontSeekBar) findViewById(R.id.month_view_popup_seek_bar);
		month_view_popup.init(getString(R.string.popup),settings.getFontMonthPopup(), "Abc", settings.getStandardTextSize());
		week_view_time = (FontSeekBar) findViewById(R.id.week_view_event_time_seek_bar);
		week_view_time.init(getString(R.string.font_time),settings.getFontWeekTime(), "12", 13);
		week_view_title = (FontSeekBar) findViewById(R.id.week_view_event_title_seek_bar);
		week_view_title.init(getString(R.string.font_title),settings.getFontWeekTitle(), "Abc", 15);
		week_view_location = (FontSeekBar) findViewById(R.id.week_view_event_location_seek_bar);
		week_view_location.init(getString(R.string.font_location),settings.getFontWeekLocation(), "Abc", 13);
		agenda_view_date = (FontSeekBar) findViewById(R.id.agenda_view_date_seek_bar);
		agenda_view_date.init(getString(R.string.agenda_date),settings.getFontAgendaDate(), "Jan", settings.getStandardTextSize());
		agenda_view_time = (FontSeekBar) findViewById(R.id.agenda_view_time_seek_bar);
		agenda_view_time.init(getString(R.string.time),settings.getFontAgendaTime(), "12", settings.getStandardTextSize());
		agenda_view_title = (FontSeekBar) findViewById(R.id.agenda_view_title_seek_bar);
		agenda_view_title.init(getString(R.string.font_title),settings.getFontAgendaTitle(), "Abc", settings.getStandardTextSize());
		agenda_view_location = (FontSeekBar) findViewById(R.id.agenda_view_location_seek_bar);
		agenda_view_location.init(getString(R.string.font_location),settings.getFontAgendaLocation(), "Abc", settings.getStandardTextSize());
		agenda_view_description = (FontSeekBar) findViewById(R.id.agenda_view_description_seek_bar);
		agenda_view_description.init(getString(R.string.font_description),settings.getFontAgendaDescription(), "Abc",12);
		event_view_date = (FontSeekBar) findViewById(R.id.event_view_date_seek_bar);
		event_view_date.init(getString(R.string.event_date),settings.getFontEventDate(), "Jan", settings.getStandardTextSize());
		event_view_time = (FontSeekBar) findViewById(R.id.event_view_time_seek_bar);
		event_view_time.init(getString(R.string.time),settings.getFontEventTime(), "12", settings.getStandardTextSize());
		event_view_title = (FontSeekBar) findViewById(R.id.event_view_title_seek_bar);
		event_view_title.init(getString(R.string.font_title),settings.getFontEventTitle(), "Abc", settings.getStandardTextSize());
		event_view_location = (FontSeekBar) findViewById(R.id.event_view_location_seek_bar);
		event_view_location.init(getString(R.string.font_location),settings.getFontEventLocation(), "Abc", settings.getStandardTextSize());
		event_view_description = (FontSeekBar) findViewById(R.id.event_view_description_seek_bar);
		event_view_description.init(getString(R.string.font_description),settings.getFontEventDescription(), "Abc", settings.getStandardTextSize());
		event_view_information = (FontSeekBar) findViewById(R.id.event_view_information_seek_bar);
		event_view_information.init(getString(R.string.other_information),settings.getFontEventInformation(), "Abc", settings.getStandardTextSize());


		// The two buttons differ only in the sign of the step they pass to changeAll.
		Button increase_button = (Button) findViewById(R.id.button_increase);
		increase_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				changeAll(10);
			}
		});

		Button decrease_button = (Button) findViewById(R.id.button_decrease);
		decrease_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				changeAll(-10);
			}
		});

	}


	/**
	 * Moves every bar by the same step, and each bar clamps itself to 50 to 200%. After repeated
	 * presses, a bar that has reached a limit stays there while the others keep moving, so their
	 * ratios to each other change.
	 */
	private void changeAll(int value) {
		month_view_text.changeProzent(value);
		month_view_day_numbers.changeProzent(value);
		month_view_popup.changeProzent(value);
		week_view_time.changeProzent(value);
		week_view_title.changeProzent(value);
		week_view_location.changeProzent(value);
		agenda_view_date.changeProzent(value);
		agenda_view_time.changeProzent(value);
		agenda_view_title.changeProzent(value);
		agenda_view_location.changeProzent(value);
		agenda_view_description.changeProzent(value);
		event_view_date.changeProzent(value);
		event_view_time.changeProzent(value);
		event_view_title.changeProzent(value);
		event_view_location.changeProzent(value);
		event_view_description.changeProzent(value);
		event_view_information.changeProzent(value);

	}

	@Override
	public void saveAndFinish() {
		super.saveAndFinish();
		settings.saveFontSettings(month_view_text.getProzent(),
				month_view_day_numbers.getProzent(),
				month_view_popup.getProzent(),
				week_view_time.getProzent(),
				week_view_title.getProzent(),
				week_view_location.getProzent(),
				agenda_view_date.getProzent(),
				agenda_view_time.getProzent(),
				agenda_view_title.getProzent(),
				agenda_view_location.getProzent(),
				agenda_view_description.getProzent(),
				event_view_date.getProzent(),
				event_view_time.getProzent(),
				event_view_title.getProzent(),
				event_view_location.getProzent(),
				event_view_description.getProzent(),
				event_view_information.getProzent()
				);
		Settings.FONT_SIZE_CHANGED = true;
		finish();
	}

	@Override
	public String getActivityName() {
		return "FontSizesActivity";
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
		// Every menu click is routed by its item id through onMenuOptionSelected.
		return onMenuOptionSelected(item.getItemId());
	}


	@Override
	public boolean onMenuOptionSelected(int itemid) {
		// Help opens the help page, and the home button saves and leaves just as back does. Any
		// other id returns false, so default handling still runs.
		if (itemid == R.id.menu_help) {
			showHelp();
			return true;
		}
		if (itemid == android.R.id.home) {
			saveAndFinish();
			finish();
			return true;
		}
		return false;
	}

	@Override
	public int getInitialIconForActionButton(int menuOption) {
		if (menuOption == R.id.menu_help)
			return R.attr.icon_action_help;
		return -1;
	}


	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Only the first event of a back press saves and finishes. Repeats from holding the key,
		// and all other keys, go to the default handling.
		if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			saveAndFinish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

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
