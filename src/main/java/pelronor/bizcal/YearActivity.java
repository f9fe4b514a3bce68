/*
 * Shows a scrollable calendar of 2, 4, 6 or 12 months using a ViewSwitcher that holds two YearView
 * pages. startTime is the first month shown. Scrolling initializes the off-screen page at the new
 * start month and flips to it, and every change to startTime is pushed to the action bar's
 * navigation adapter. startTime is saved as the settings' date to show in onPause. onResume
 * restores it, except right after creation or when returning from DayActivity without using the
 * navigation spinner. YearView opens the context menu through showYearViewContextMenu, which
 * records the pressed day before the menu reads it.
 */
package pelronor.bizcal;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.Calendar;

import pelronor.bizcal.actionbar.ActionButtonListener;
import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.actionbar.navigation.CalendarNavigationAdapter;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.util.AdsUtil;
import pelronor.bizcal.util.Util;

public class YearActivity extends ThemeActivity implements ActionButtonListener, ViewSwitcher.ViewFactory {

	private ActionbarHandler actionbar;
	private Animation inAnimPrev;
	private Animation outAnimPrev;
	private Animation inAnimNext;
	private Animation outAnimNext;
	private ViewSwitcher viewSwitcher;
	/**
	 * Milliseconds of the first month in the view; makeView reads it, so it must be set before
	 * setFactory.
	 */
	private long startTime;
	/**
	 * Day chosen by showYearViewContextMenu; both onCreateContextMenu and onContextItemSelected
	 * read it.
	 */
	private long context_menu_day_start_time;

	private boolean optionMenuHasBeenCreated = false;

	/**
	 * Lets the first onResume skip reloading, since onCreate has just set the view up.
	 */
	private boolean justCreated = false;
	/**
	 * Set when the month activity is opened, so onPause keeps the date that startMonthActivity
	 * already saved instead of overwriting it with startTime.
	 */
	private boolean monthSelected = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		GeneralActionbar.prepareWindowFeatures(this);
		super.onCreate(savedInstanceState, R.layout.year_activity, 2);

		actionbar = new ActionbarHandler(this, 9, false);
		
		CalendarNavigationAdapter calendarNavigationAdapter = new CalendarNavigationAdapter(this, 4);
		actionbar.initNavigation(calendarNavigationAdapter, calendarNavigationAdapter, 4, false);

		getActionBar().setDisplayHomeAsUpEnabled(false);

		// check if number of months in year view has been initialized
		int numberOfMonthsInYearView = settings.getYearViewNumberMonths();
		// -1 means the month count has never been set; after initialization, a toast reports the
		// count whenever it is not 12.
		if(numberOfMonthsInYearView == -1) {
			// initialize number of months to show in year view
			settings.initNumberMonthsForYearView();
			if(settings.getYearViewNumberMonths() != 12) {
				String msg = String.format(context.getString(R.string.year_view_set_to_x_month), settings.getYearViewNumberMonths());
				Toast t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
				t.show();
				t = Toast.makeText(this, msg, Toast.LENGTH_LONG);
				t.show();
			}
		}


		// An explicit startTime extra takes priority over the saved date; either value is then
		// normalized to the view's start month.
		startTime = getIntent().getLongExtra("startTime", settings.getDateToShow());

		startTime = CalendarUtils.getDateForYearView(startTime, settings.getYearViewOnlyShowUpcomingMonths(), settings.getYearViewNumberMonths(),
				false);

		viewSwitcher = (ViewSwitcher) findViewById(R.id.year_activity_viewswitcher);
		// setFactory calls makeView for both pages, so startTime must already be normalized at
		// this point.
		viewSwitcher.setFactory(this);
		viewSwitcher.getCurrentView().requestFocus();

		inAnimPrev = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
		outAnimPrev = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
		inAnimNext = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
		outAnimNext = AnimationUtils.loadAnimation(this, R.anim.slide_up_out);

		settings.checkUpdate(this);

		justCreated = true;

		// Registered on the switcher so showYearViewContextMenu can open the menu from any page.
		registerForContextMenu(viewSwitcher);
	}

	/**
	 * Scroll the year view by the given number of months
	 * 
	 * @param update
	 *            number of months to move; positive scrolls forward, otherwise backward
	 * @param animate
	 *            if we should animate scrolling
	 */
	public void scrollYearView(int update, boolean animate) {
		((YearView)viewSwitcher.getCurrentView()).closePopup();
		
		// Move the start time by the requested number of months
		Calendar cal = Calendar.getInstance();
		// Calendar.add rolls the year as needed; for example, from March an update of 6 gives
		// September, and -12 gives March of the previous year.
		cal.setTimeInMillis(startTime);
		cal.add(Calendar.MONTH, update);
		startTime = cal.getTimeInMillis();

		((YearView) viewSwitcher.getNextView()).init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), settings.getYearViewNumberMonths(), this);

		// An update of 0 with animate false, as sent after changing the month count, redraws the
		// new layout in place with no slide.
		if (animate) {
			// Select animation
			if (update > 0) {
				viewSwitcher.setInAnimation(inAnimNext);
				viewSwitcher.setOutAnimation(outAnimNext);
			} else {
				viewSwitcher.setInAnimation(inAnimPrev);
				viewSwitcher.setOutAnimation(outAnimPrev);
			}
		} else {
			viewSwitcher.setInAnimation(null);
			viewSwitcher.setOutAnimation(null);
		}
		
		// Scroll in the requested direction
		viewSwitcher.showNext();

		CalendarNavigationAdapter adapter = (CalendarNavigationAdapter) actionbar.getNavigationAdapter();
		// Keeps the navigation spinner's label in step with the new start month.
		adapter.setTime(startTime, 0);
	}

	public void startMonthActivity(int monthAsInt, int yearAsInt) {
		// build time for month requested
		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based, so monthAsInt follows Calendar.MONTH; the day is pinned
		// to the 1st at midnight.
		cal.set(yearAsInt, monthAsInt, 1, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// set month to show in month activity
		settings.setDateToShow(cal.getTimeInMillis());
		monthSelected = true;
		// open month activity
		MenuActions.startMonthActivity(YearActivity.this, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}

	/**
	 * Unlike scrolling, this reinitializes the visible page in place, so there is no page flip or
	 * animation.
	 */
	private void gotoToday() {
		// build time for first month shown in year view for today
		Calendar cal = Calendar.getInstance();
		long startOfToday = cal.getTimeInMillis();
		// Today is normalized with the same rules onCreate uses, so the view starts where it would
		// on a fresh launch.
		startOfToday = CalendarUtils.getDateForYearView(startOfToday, settings.getYearViewOnlyShowUpcomingMonths(), settings.getYearViewNumberMonths(), false);
		cal.setTimeInMillis(startOfToday);
		startTime = cal.getTimeInMillis();
		
		((YearView)viewSwitcher.getCurrentView()).init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), settings.getYearViewNumberMonths(), this);

		CalendarNavigationAdapter adapter = (CalendarNavigationAdapter) actionbar.getNavigationAdapter();
		adapter.setTime(startTime, 0);
	}

	private void gotoDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);
		// Build date selection dialog
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar cal = Calendar.getInstance();
				// The chosen day is dropped; only the year and month pick the start, at the 1st at
				// midnight.
				cal.set(year, monthOfYear, 1, 0, 0, 0);
				cal.set(Calendar.MILLISECOND, 0);
				
				startTime = cal.getTimeInMillis();
				((YearView)viewSwitcher.getCurrentView()).init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), settings.getYearViewNumberMonths(), YearActivity.this);
				
				CalendarNavigationAdapter adapter = (CalendarNavigationAdapter) actionbar.getNavigationAdapter();
				adapter.setTime(startTime, 0);
			}
		};
		// The picker opens on the 1st of the current start month.
		new DatePickerDialog(this, listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		settings.checkTasksSupport(false);

		// Resume date for year view. This is skipped if the activity was just created,
		// since onCreate has already set the date.
		if(!justCreated) {
			((YearView)viewSwitcher.getCurrentView()).closePopup();
			
			// The empty branch keeps the current startTime; any other return path reloads the
			// shared date to show.
			if(settings.getLastActivity().equals("DayActivity") && ! Settings.NAVIGATION_SPINNER_SELECTED) {
				// keep the current start time when coming back from day activity
			}
			else
			{
				// use the date to show from settings as start month
				startTime = settings.getDateToShow();
			}
			
			// Normalized again because the saved date may fall anywhere inside a month or year.
			startTime = CalendarUtils.getDateForYearView(startTime, settings.getYearViewOnlyShowUpcomingMonths(), settings.getYearViewNumberMonths(),
					false);			
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(startTime);
			((YearView)viewSwitcher.getCurrentView()).updateData(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
		} else {
			justCreated = false;
		}

		CalendarNavigationAdapter adapter = (CalendarNavigationAdapter) actionbar.getNavigationAdapter();
		adapter.setTime(startTime, 0);

		actionbar.resumeNavigation();
		// Cleared after use, so the spinner flag affects only this one resume.
		Settings.NAVIGATION_SPINNER_SELECTED = false;

		if (Birthday.calAddedOrRemoved(this))
			invalidateOptionsMenu();

		Util.showInterstitialAd(this, settings);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if(!monthSelected) {
			int numberOfMonths = settings.getYearViewNumberMonths(); 
			// Only in the 12-month layout is startTime passed through this helper before it is
			// saved.
			if(numberOfMonths == 12) {
				// Use the current month if the start time is the start of the current year
				startTime = CalendarUtils.getCurrentMonthIfInStartOfCurrentYear(startTime);
			}
			settings.setDateToShow(startTime);
		} else {
			// Skips one save and resets, so the next pause saves normally again.
			monthSelected = false;
		} 

		// Save last activity
		settings.setLastActivity("YearActivity");

		if (Settings.UPDATE_WIDGETS_ON_PAUSE)
			MenuActions.updateWidgets(context, 500);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_year_activity, menu);

		// Without task support, the add-task item is hidden; with it, the calendar item is renamed
		// to cover lists too.
		if (settings.getTasksSupportEnabled())
			menu.findItem(R.id.menu_calendar).setTitle(R.string.select_calendars_and_lists);
		else
			menu.findItem(R.id.menu_add_task).setVisible(false);

		actionbar.initSearch(menu.findItem(R.id.menu_search));
		actionbar.filterMenu(menu);

		// Records that initSearch has already run with the real menu item.
		optionMenuHasBeenCreated = true;

		// The new-birthday item is hidden when the birthday helper reports calendar id -2.
		if (birthday.getCalID() == -2)
			menu.findItem(R.id.menu_new_birthday).setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		return onMenuOptionSelected(itemId);
	}

	@Override
	public boolean onMenuOptionSelected(int itemId) {
		((YearView)viewSwitcher.getCurrentView()).closePopup();
		
		if (itemId == R.id.menu_new_birthday) {
			birthday.newBirthday(YearActivity.this);
			return true;

		} else if (itemId == R.id.menu_add_event) {
			
			long markedDay =((YearView)viewSwitcher.getCurrentView()).getMarkedDayStartTime();
			// A marked-day value of -1 means no day is marked, so the new event defaults to the
			// start of today.
			MenuActions.startNewEventActivity(YearActivity.this, markedDay==-1 ? CalendarUtils.getStartOfToday() : markedDay);
			return true;

		} else if (itemId == R.id.menu_number_months) {
			selectNumberOfMonths();
			return true;
			
		} else if (itemId == R.id.menu_goto) {
			gotoDate();
			return true;

		} else if (itemId == R.id.menu_today) {
			gotoToday();
			return true;

		} else if (itemId == R.id.menu_calendar) {
			MenuActions.startCalendarSelectionActivity(YearActivity.this, false, false);
			return true;
			
		} else if (itemId == R.id.menu_settings) {
			MenuActions.startSettingsActivity(YearActivity.this);
			return true;
			
		} else if (itemId == R.id.menu_help) {
			showHelp();
			return true;

		} else if (itemId == R.id.menu_sync_now) {
			MenuActions.syncNow(YearActivity.this);
			return true;
			
		} else if (itemId == R.id.menu_search) {
			// If the options menu hasn't been built yet, search is first set up without a menu
			// item.
			if (optionMenuHasBeenCreated)
				actionbar.showSearch("");
			else {
				actionbar.initSearch(null);
				actionbar.showSearch("");
			}
			return true;
			
		} else if (itemId == R.id.menu_coloring_mode) {
			MenuActions.startYearColoringModeActivity(YearActivity.this);
			return true;
			
		} else if (itemId == R.id.menu_add_task) {
			// The marked day is passed as is, even when it is -1.
			MenuActions.addTask(YearActivity.this, ((YearView)viewSwitcher.getCurrentView()).getMarkedDayStartTime());
			return true;
			
		} else if (itemId == R.id.menu_upgrade) {
			MenuActions.showUpgradeMessage(YearActivity.this);
			return true;
		}
		return false;
	}

	//////////////// Context menu ////////////////
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.choose_action);
		
		long day = context_menu_day_start_time;
		// The abbreviated date is appended only to the day-specific items, so "show month" stays
		// plain.
		String dateString = "  (" + DateUtils.formatDateTime(context, day,  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) + ")";
		

		// Item ids 0–2 are the cases handled in onContextItemSelected.
		menu.add(0, 0, 0, getString(R.string.show_month));
		menu.add(0, 1, 0, getString(R.string.show_day) + dateString);
		menu.add(0, 2, 0, getString(R.string.newEvent) + dateString);

		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// build time for month requested
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(context_menu_day_start_time);
			// startMonthActivity takes the month first, then the year.
			startMonthActivity(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
			break;
		case 1:
			MenuActions.startDayActivity(this, context_menu_day_start_time);
			break;
		case 2:
			MenuActions.startNewEventActivity(this, context_menu_day_start_time);
			break;
		default:
			// Any other id is left to the default handling and its result is returned.
			return super.onContextItemSelected(item);
		}
		return true;
	}



	public void showYearViewContextMenu(long day_start_time) {
		context_menu_day_start_time = day_start_time;
		// The day must be stored before the menu opens, because onCreateContextMenu reads it right
		// away.
		viewSwitcher.showContextMenu();
	}
	
	/**
	 * Provides the initial icon attribute for an action button
	 */
	@Override
	public int getInitialIconForActionButton(int actionButtonId) {
		if (actionButtonId == R.id.menu_add_event)
			return R.attr.icon_action_addEvent;
		if (actionButtonId == R.id.menu_number_months)
			return R.attr.icon_action_number_months;
		// 0 means no initial icon for this button.
		return 0;
	}
	
	@Override
	public String getActivityName() {
		return "YearActivity";
	}

	@Override
	public View makeView() {
		Calendar cal = Calendar.getInstance();
		// Both pages the factory creates start at the same startTime; scrolling later re-inits the
		// off-screen page.
		cal.setTimeInMillis(startTime);

		YearView view = new YearView(this);
		view.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), settings.getYearViewNumberMonths(), this);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return view;

	}

	/**
	 *  Let user select number of months to show in year view. 
	 */
	private void selectNumberOfMonths() {
		// Show a dialog for number of months
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.menu_number_months));
		builder.setCancelable(true);
		// List positions 0–3 match the switch cases below (2, 4, 6 and 12 months).
		CharSequence[] items = new CharSequence[] {
				String.format(context.getString(R.string.number_months), 2),
				String.format(context.getString(R.string.number_months), 4),
				String.format(context.getString(R.string.number_months), 6),
				String.format(context.getString(R.string.number_months), 12),
		};
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// The previous count is kept so the code can tell a switch to or from 12; going
				// from 12 to 6 recomputes with true as the last argument, and going from 6 to 12
				// passes false.
				int localNumberOfMonths = settings.getYearViewNumberMonths();
				switch (item) {
				case 0:
					settings.setYearViewNumberMonths(2);
					break;
				case 1:
					settings.setYearViewNumberMonths(4);
					break;
				case 2:
					settings.setYearViewNumberMonths(6);
					break;
				case 3:
					settings.setYearViewNumberMonths(12);
					break;
				}
				// if we switch to or from 12 months we need to
				// recalculate the start month for year view
				if(localNumberOfMonths == 12 || settings.getYearViewNumberMonths() == 12)
					startTime = CalendarUtils.getDateForYearView(startTime, settings.getYearViewOnlyShowUpcomingMonths(), settings.getYearViewNumberMonths(),
							localNumberOfMonths != 12 ? false : true);
				
				// Re-renders with the new month count at the current start, without moving or
				// animating.
				scrollYearView(0, false);
			}
		};
		builder.setItems(items, listener);

		AlertDialog alert = builder.create();
		alert.show();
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
	 * Shows an interstitial ad on back press if year view is the start view,
	 * otherwise requests one on the next resume.
	 */
	@Override
	public void onBackPressed() {
		// super runs first, so the activity finishes even when an ad is then shown.
		super.onBackPressed();
		
		if (settings != null) {
			// With start view 4, the ad is shown now; otherwise, a flag asks for one on the next
			// resume.
			if (settings.getStartView() == 4) {
				AdsUtil.showInterstitialOnBackPress(this);
				return;
			} else
				settings.setShowInterstitialOnResume(true);
		}
	}
}
