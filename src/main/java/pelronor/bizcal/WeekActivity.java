/*
 * Runs the multi-day calendar screen: a grid of 1 to 14 day columns drawn by weekView, with
 * weekViewTop as the header, weekViewLeft as the side column, and a slider that sets the column
 * count. onCreate works out the first shown day and the day count from the launching intent or the
 * stored settings. It sizes the header and side column from the text size and the screen, then
 * passes these values to the three views. onResume and onPause keep the shown position in step
 * with the settings date, which is written on pause and read back on resume; static Settings flags
 * carry spinner navigation, font changes and sync polling between screens. A long press in the
 * grid must go through showWeekViewContextMenu, which stores the touched time and entry that the
 * context menu handlers read later.
 */
package pelronor.bizcal;

import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

import pelronor.bizcal.actionbar.ActionButtonListener;
import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.actionbar.navigation.CalendarNavigationAdapter;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.util.AdsUtil;
import pelronor.bizcal.util.Util;

public class WeekActivity extends ThemeActivity implements ActionButtonListener {
	private WeekViewLeft weekViewLeft;
	private WeekView weekView;
	private WeekViewTop weekViewTop;
	/**
	 * Caps only the screen-based width computed at 192; the text-based minimum set at 82 is kept
	 * when it is larger than this cap.
	 */
	private final int max_size_week_view_left = 28;
	private int min_size_week_view_left = 22;
	private int min_size_week_view_top;
	private int all_day_height;
	private boolean sliderVisible;
	private MenuItem menu_item_toggle_drag_mode;
	private MenuItem menu_item_show_hide_slider;
	/**
	 * The three context_menu_ fields are set together by showWeekViewContextMenu and read by
	 * addEvent and onContextItemSelected; the entry may be null, and then the edit, delete and
	 * copy items are not offered.
	 */
	private long context_menu_start_time;
	private float context_menu_time_touched;
	private Entry context_menu_entry;
	private SeekBar seekBarDays;
	private long week_start_time;
	private Handler handlerRefresh;
	private Runnable runnableRefresh;
	/**
	 * The slider runs from 0 to maxDaysToShow - 1, and progress p means p + 1 days, so it covers 1
	 * to 14 days.
	 */
	private final int maxDaysToShow = 14;
	/**
	 * Non-null while sync polling is registered; onPause clears it, which lets checkActiveSync
	 * start a new round on the next resume.
	 */
	private Object handleStatusChangeListener;
	/**
	 * True when the previous activity was not this one; the first onResume then skips re-reading
	 * the date and skips the data refresh, and clears the flag.
	 */
	private boolean justCreated = false;
	private TimeZone currentTimeZone;
	private FavoriteCalendarLayout favCalLayout;
	private boolean dragModeEnabled = false;
	private ActionbarHandler actionbar;
	boolean optionMenuHasBeenCreated = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		GeneralActionbar.prepareWindowFeatures(this);

		super.onCreate(savedInstanceState, R.layout.week_activity, 2);

		// Ad mode forces drag mode off whatever the saved setting is, and onCreateOptionsMenu
		// hides the drag toggle in that mode.
		if (!Settings.getAdMode())
			dragModeEnabled = settings.getDragModeEnabled();
		else
			dragModeEnabled = false;

		actionbar = new ActionbarHandler(this, 1, false);
		CalendarNavigationAdapter cna = new CalendarNavigationAdapter(this, 1);
		actionbar.initNavigation(cna, cna, 1, false);

		getActionBar().setDisplayHomeAsUpEnabled(false);

		// Scale relative to a text size of 21, so a size of 21 gives 1.0 and 28 gives about 1.33;
		// the sizes below grow with it.
		float text_scale_time_aid = (float) settings.getStandardTextSize()
				/ 21f;

		// Text-based minimums: with text size 21 the header gets 21 + 3 = 24 and the side column
		// 21 + 7 = 28.
		min_size_week_view_top = Math.round(settings.getStandardTextSize() + 3);
		min_size_week_view_left = Math.round(settings.getStandardTextSize()
				+ (7 * text_scale_time_aid));

		// Today at midnight, used as the first day when the intent carries no startTime.
		final Calendar timeAid = Calendar.getInstance();
		timeAid.set(Calendar.HOUR_OF_DAY, 0);
		timeAid.set(Calendar.MINUTE, 0);
		timeAid.set(Calendar.SECOND, 0);
		timeAid.set(Calendar.MILLISECOND, 0);

		Intent callingIntent = getIntent();
		boolean fromWidget = callingIntent.getBooleanExtra(
				"pelronor.bizcal.start_from_widget", false);

		if (fromWidget) {
			long startTime = callingIntent.getLongExtra("startTime",
					timeAid.getTimeInMillis());
			settings.setDateToShow(startTime);
			// Clearing the flag in the stored intent keeps a recreated activity from applying the
			// widget date a second time.
			callingIntent.putExtra("pelronor.bizcal.start_from_widget", false);
			setIntent(callingIntent);
		}

		week_start_time = callingIntent.getLongExtra("startTime",
				timeAid.getTimeInMillis());
		// 0 means the intent set no day count, so both the count and the first-day alignment come
		// from the settings; an explicit count keeps startTime exactly as given.
		int days_to_show = callingIntent.getIntExtra("daysToShow", 0);
		if (days_to_show == 0) {
			int weekViewStartUpSet = settings.getWeekViewStartUpDays();
			int weekStartSetting = settings.getWeekViewStartsAt();
			timeAid.setTimeInMillis(week_start_time);
			days_to_show = weekViewStartUpSet;

			// 1-3: align to the configured first day of the week,
			// 4-7: shift by a fixed number of days
			if (weekStartSetting == 1
					|| weekStartSetting == 2
					|| weekStartSetting == 3) {
				int desiredDay = settings.getWeekStartDay();
				int actual_day_of_week = timeAid.get(Calendar.DAY_OF_WEEK);
				if (desiredDay != actual_day_of_week) {
					// Example with Monday (2) wanted: Wednesday (4) gives 2, two days back; Sunday
					// (1) gives -1 + 7 = 6, the previous Monday. Mode 2 on a Saturday or Sunday
					// subtracts 7 more, so Sunday gives -1 and moves forward to the next Monday;
					// mode 3 always subtracts 7, so Wednesday gives -5, the next Monday. A day
					// that already matches is never shifted.
					int days_to_subtract = actual_day_of_week - desiredDay;
					if (days_to_subtract < 0)
						days_to_subtract += 7;
					if (weekStartSetting == 3 ||
							(weekStartSetting == 2
									&& (
											actual_day_of_week == Calendar.SATURDAY ||
														actual_day_of_week == Calendar.SUNDAY
											)))
						days_to_subtract -= 7;
					
					timeAid.add(Calendar.DAY_OF_YEAR, - days_to_subtract);
				}
			} else if (weekStartSetting == 4)
				timeAid.add(Calendar.DAY_OF_YEAR, -1);
			else if (weekStartSetting == 5)
				timeAid.add(Calendar.DAY_OF_YEAR, -2);
			else if (weekStartSetting == 6)
				timeAid.add(Calendar.DAY_OF_YEAR, -3);
			else if (weekStartSetting == 7) {
				timeAid.add(Calendar.DAY_OF_YEAR, 1);
			}
			// Mode 0 leaves the intent's start time unchanged; any other mode takes the shifted
			// day, and a widget launch also stores it as the date to show.
			if (weekStartSetting != 0) {
				week_start_time = timeAid.getTimeInMillis();
				if (fromWidget)
					settings.setDateToShow(week_start_time);
			}
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		seekBarDays = ((SeekBar) findViewById(R.id.seekBarDays));
		sliderVisible = settings.getSliderVisible();
		updateSliderVisibility();

		// Side padding as a share of screen width: on a 1080 pixel wide screen, 1080 × 130 / 4800
		// = 29.25 rounds to 29 on the left and 33.75 rounds to 34 on the right.
		int padBorderLeft = (int) Math
				.round(((float) displaymetrics.widthPixels * ((float) 130 / (float) 4800)));
		int padBorderRight = (int) Math
				.round(((float) displaymetrics.widthPixels * ((float) 150 / (float) 4800)));
		seekBarDays.setPadding(padBorderLeft, 0, padBorderRight, 0);
		seekBarDays.setMax(maxDaysToShow - 1);

		seekBarDays.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBarDays,
							int progress, boolean fromUser) {
						seekBarChanged(progress);

					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		// weekView has not been looked up yet, so a listener call triggered here does nothing in
		// seekBarChanged; the day count reaches the grid through weekView.init below.
		seekBarDays.setProgress(days_to_show - 1);

		weekView = (WeekView) findViewById(R.id.weekView);
		weekViewTop = (WeekViewTop) findViewById(R.id.weekViewTop);
		weekViewLeft = (WeekViewLeft) findViewById(R.id.weekViewLeft);

		// The screen-based header height uses the display height capped at 800: at scale 1.0 that
		// gives 0.0375 × 800 = 30, which replaces the text-based 24 because it is larger.
		int min_size_week_view_top_;
		if (displaymetrics.heightPixels < 800)
			min_size_week_view_top_ = displaymetrics.heightPixels;
		else
			min_size_week_view_top_ = 800;
		int min_size_week_view_top_temp = Math.round(0.0375f * text_scale_time_aid
				* (float) min_size_week_view_top_);
		if (min_size_week_view_top_temp >= min_size_week_view_top)
			min_size_week_view_top = min_size_week_view_top_temp;
		// Screen-based side width: at scale 1.0 a 1080 pixel width gives 63, which is cut to 28
		// and then kept only if it is not below the text-based minimum.
		int min_size_week_view_left_ = Math.round(0.058333334f * text_scale_time_aid
				* (float) displaymetrics.widthPixels);
		if (min_size_week_view_left_ > max_size_week_view_left)
			min_size_week_view_left_ = max_size_week_view_left;
		if (min_size_week_view_left_ >= min_size_week_view_left)
			min_size_week_view_left = min_size_week_view_left_;

		// Height of the all-day row: at scale 1.0 a week-title font value of 100 gives 30 + 12 =
		// 42.
		all_day_height = Math.round((30f * text_scale_time_aid * settings
				.getFontWeekTitle()) / 100f + 12f * text_scale_time_aid);

		// All three views get the same start time and day count; weekViewLeft reads weekView's
		// vertical spacing, so weekView must be initialised first.
		weekView.init(week_start_time, days_to_show, weekViewTop, weekViewLeft,
				all_day_height, this);
		weekViewTop.init(min_size_week_view_top, min_size_week_view_left,
				week_start_time, days_to_show);
		weekViewLeft.init(min_size_week_view_top, all_day_height,
				min_size_week_view_left, weekView.get_v_space_top(),
				weekView.get_v_space_bottom(), this);

		favCalLayout = (FavoriteCalendarLayout) findViewById(R.id.favCalLayout);

		weekView.setDragMode(dragModeEnabled);

		registerForContextMenu(weekView);
		if (!settings.getLastActivity().equals("WeekActivity"))
			justCreated = true;

		// Remembered so that onResume can detect a change of the device time zone.
		currentTimeZone = Calendar.getInstance().getTimeZone();
		settings.checkUpdate(this);
		if (!Settings.getAdMode())
			this.setIconAndStringForDragMode(false);
	}

	/**
	 * Both methods persist the choice so a fresh start restores it in onResume.
	 */
	public void expandAllDayEvents() {
		weekView.expandAllDayEvents();
		settings.setWeekViewAllDayExpanded(true);
	}

	public void collapseAllDayEvents() {
		weekView.collapseAllDayEvents();
		settings.setWeekViewAllDayExpanded(false);
	}

	/**
	 * Persists the new mode, updates the action button and shows a toast with the new title.
	 */
	private void toggleDragMode() {
		dragModeEnabled = !dragModeEnabled;
		settings.setDragModeEnabled(dragModeEnabled);
		setIconAndStringForDragMode(true);
		weekView.setDragMode(dragModeEnabled);
	}

	private void setIconAndStringForDragMode(boolean showNotification) {
		int titleId = dragModeEnabled ? R.string.menu_enable_drag : R.string.menu_disable_drag;
		int iconId = dragModeEnabled ? R.attr.icon_action_drag : R.attr.icon_action_drag_off;
		actionbar.changeActionButton(R.id.menu_toggle_drag_mode,
				menu_item_toggle_drag_mode, titleId, iconId);

		if (showNotification)
			Toast.makeText(context, titleId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The new visibility is saved and the activity restarted, so onCreate applies it through
	 * updateSliderVisibility; the title is updated only if the menu already exists.
	 */
	private void toggleSliderVisibility() {
		sliderVisible = !sliderVisible;
		settings.setSliderVisible(sliderVisible);

		int showHideSlider = sliderVisible ? R.string.menu_hide_slider
				: R.string.menu_show_slider;
		if (menu_item_show_hide_slider != null)
			menu_item_show_hide_slider.setTitle(showHideSlider);

		MenuActions.restartActivity(this);
	}

	/**
	 * GONE rather than INVISIBLE lets the grid take over the slider's space.
	 */
	private void updateSliderVisibility() {
		if (sliderVisible)
			findViewById(R.id.seekBarDaysLayout).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.seekBarDaysLayout).setVisibility(View.GONE);
	}

	public void refreshData() {
		weekView.refreshData();
	}
	
	public void refreshFavoriteBar() {
		favCalLayout.init(this, -1, -1, false);
	}

	/**
	 * Moves the grid and the header to a new first day; the side column is not touched here, so
	 * onResume calls weekViewLeft.updateView afterwards.
	 */
	public void setWeekStartTime(long week_start_time) {
		this.week_start_time = week_start_time;
		weekView.setWeekStartTime(this.week_start_time, true);
		weekViewTop.setWeekStartTime(this.week_start_time, true);
	}

	/**
	 * Resolves the theme's windowTitleSize to a resource and reads it as a pixel size; returns -1
	 * if that resource defines no size.
	 */
	public int getTitleFrameHeight() {
		TypedValue value = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.windowTitleSize, value, true);
		int [] abAttrs = { android.R.attr.windowTitleSize };
		TypedArray abStyle = context.obtainStyledAttributes(value.data, abAttrs);
		int height = abStyle.getDimensionPixelSize(0, -1);
		abStyle.recycle();

		return height;
	}

	@Override
	public void onResume() {
		super.onResume();
		settings.checkTasksSupport(false);
		// Skipped on the first resume after arriving from another screen, because onCreate has
		// already used the intent and the settings date.
		if (!justCreated) {
			// Coming back from the day view or the event editor, the grid moves only if the stored
			// date has left the visible range.
			if (!Settings.NAVIGATION_SPINNER_SELECTED
					&& (settings.getLastActivity().equals("DayActivity") || settings
							.getLastActivity()
							.equals("NewEditEventActivity"))) {
				// The visible range is [first shown day, first shown day + days shown): with the
				// week starting on day 1, 2 days scrolled and 7 shown, it runs from day 3 up to
				// but not including day 10.
				final Calendar jc = Calendar.getInstance();
				jc.setTimeInMillis(weekView.getWeekStartTime());
				jc.add(Calendar.DAY_OF_YEAR, weekView.getDaysScrolled());
				long start_time = jc.getTimeInMillis();
				jc.add(Calendar.DAY_OF_YEAR, weekView.getDaysToShow());
				long end_time = jc.getTimeInMillis();

				final Calendar calendar = Calendar.getInstance();

				if (settings.getDateToShow() < start_time
						|| settings.getDateToShow() >= end_time) {
					int weekStartSetting = settings.getWeekViewStartsAt();
					calendar.setTimeInMillis(settings.getDateToShow());

					// Same week alignment as in onCreate, applied to the stored date without
					// resetting its time of day.
					if (weekStartSetting == 1
							|| weekStartSetting == 2
							|| weekStartSetting == 3) {
						int desiredDay = settings.getWeekStartDay();
						int actual_day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
						if (desiredDay != actual_day_of_week) {
							int days_to_subtract = actual_day_of_week - desiredDay;
							if (days_to_subtract < 0)
								days_to_subtract += 7;
							if (weekStartSetting == 3 ||
									(weekStartSetting == 2
											&& (
													actual_day_of_week == Calendar.SATURDAY ||
																actual_day_of_week == Calendar.SUNDAY
													)))
									days_to_subtract -= 7;
							
						calendar.add(Calendar.DAY_OF_YEAR, - days_to_subtract);
						}
				} else if (weekStartSetting == 4)
						calendar.add(Calendar.DAY_OF_YEAR, -1);
					else if (weekStartSetting == 5)
						calendar.add(Calendar.DAY_OF_YEAR, -2);
					else if (weekStartSetting == 6)
						calendar.add(Calendar.DAY_OF_YEAR, -3);
					else if (weekStartSetting == 7)
						calendar.add(Calendar.DAY_OF_YEAR, 1);

					long week_start_time = calendar.getTimeInMillis();
					setWeekStartTime(week_start_time);
					weekViewLeft.updateView();
				}
			} else {
				// For a spinner choice or any other last activity, the grid jumps straight to the
				// stored date without alignment; a spinner choice also resets the slider to the
				// start-up day count.
				if (Settings.NAVIGATION_SPINNER_SELECTED)
					seekBarDays.setProgress(settings.getWeekViewStartUpDays() - 1);

				long week_start_time = settings.getDateToShow();
				setWeekStartTime(week_start_time);
				weekViewLeft.updateView();
			}
		} else if (settings.getWeekViewAllDayExpanded()) {
			expandAllDayEvents();
			weekViewLeft.setShowCollapse(true);
		}
		if (!justCreated)
			refreshData();
		else
			justCreated = false;

		favCalLayout.init(this, -1, -1, false);

		// A font size change needs the sizes computed in onCreate, so the activity restarts; the
		// flag is cleared first so that the restart does not loop.
		if (Settings.FONT_SIZE_CHANGED) {
			Settings.FONT_SIZE_CHANGED = false;
			MenuActions.restartActivity(this);
		}

		// Polling resumes only if a countdown was still running when the activity paused.
		if (Settings.syncRefreshTimes > 0)
			checkActiveSync();
		weekView.stopDragging();
		actionbar.resumeNavigation();
		// Cleared only after the branches above have read it.
		Settings.NAVIGATION_SPINNER_SELECTED = false;
		if (!currentTimeZone.equals(Calendar.getInstance().getTimeZone())) {
			// Timezone has changed
			MenuActions.adjustDateToShow(currentTimeZone, Calendar
					.getInstance().getTimeZone(), this);
			// The stored date is first moved from the old zone to the new one, then shown, and the
			// remembered zone is updated before the restart.
			setWeekStartTime(settings.getDateToShow());
			currentTimeZone = Calendar.getInstance().getTimeZone();
			// Now restart WeekActivity to reflect timezone-change
			MenuActions.restartActivity(this);
		}

		// Rebuilding the menu recomputes whether the new-birthday item is shown.
		if (Birthday
			.calAddedOrRemoved(this))
			this.invalidateOptionsMenu();

		Util.showInterstitialAd(this, this.settings);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Polling is stopped only if it was started; clearing the handle lets checkActiveSync
		// start again on the next resume.
		if (this.handleStatusChangeListener != null) {
			ContentResolver
					.removeStatusChangeListener(handleStatusChangeListener);
			handlerRefresh.removeCallbacks(runnableRefresh);
			this.handleStatusChangeListener = null;
		}

		// Stores the first visible day, the week start plus the days scrolled, for the next resume
		// or screen, unless the spinner flag is set.
		final Calendar jc = Calendar.getInstance();
		jc.setTimeInMillis(weekView.getWeekStartTime());
		jc.add(Calendar.DAY_OF_YEAR, weekView.getDaysScrolled());
		if (!Settings.NAVIGATION_SPINNER_SELECTED)
			settings.setDateToShow(jc.getTimeInMillis());

		settings.setLastActivity("WeekActivity");

		weekView.stopDragging();

		if (Settings.UPDATE_WIDGETS_ON_PAUSE)
			MenuActions.updateWidgets(context, 500);
	}

	@Override
	public boolean onSearchRequested() {
		// The search view is set up only once; before the options menu exists it is set up with no
		// menu item.
		if (optionMenuHasBeenCreated)
			actionbar.showSearch("");
		else {
			actionbar.initSearch(null);
			actionbar.showSearch("");
		}

		return false;
	}

	private void checkActiveSync() {
		// Polling only starts when no countdown is running or when a pause stopped it. The counter
		// is 5 and is decremented on each run, so runs happen at 5, 13, 21, 29 and 37 seconds. Only
		// the first four can refresh, and the chain stops at the fifth.
		if (Settings.syncRefreshTimes <= 0 || handleStatusChangeListener == null) {
			final WeekActivity wa = this;
			handlerRefresh = new Handler();
			runnableRefresh = new Runnable() {
				public void run() {
					Settings.syncRefreshTimes--;
					if (Settings.syncRefreshTimes > 0) {
						if (Settings.refreshNow) {
							wa.runOnUiThread(new Runnable() {
								public void run() {
									refreshData();
								}
							});
							Settings.refreshNow = false;
							handlerRefresh.postDelayed(this, 8000);
						} else
							// keep polling until the refresh counter runs out
							handlerRefresh.postDelayed(this, 8000);
					}
				}
			};
			Settings.syncRefreshTimes = 5;
			Settings.refreshNow = false;
			// first check after five seconds, then every eight seconds
			handlerRefresh.postDelayed(runnableRefresh, 5000);
			// A finished round can leave its listener registered, so that listener is removed
			// before a new one is added and only one sync observer stays active.
			if (handleStatusChangeListener != null)
				ContentResolver.removeStatusChangeListener(handleStatusChangeListener);
			handleStatusChangeListener = ContentResolver.addStatusChangeListener(
					ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
					new SyncStatusObserver() {
						public void onStatusChanged(int which) {
							// Only raises the flag; the next poll run reads it and refreshes the
							// grid through runOnUiThread.
							Settings.refreshNow = true;
						}
					});
		}
	}

	/**
	 * Shows the visible range in the navigation adapter: with dateInitial on day 1, 2 days
	 * scrolled and 5 shown, it passes day 3 and day 8, the day after the last shown one.
	 */
	public void updateWeekText(long dateInitial, int days_scrolled,
			int days_to_show) {
		Calendar timeAid = Calendar.getInstance();
		timeAid.setTimeInMillis(dateInitial);
		timeAid.add(Calendar.DAY_OF_YEAR, days_scrolled);

		long firstDate = timeAid.getTimeInMillis();
		timeAid.add(Calendar.DAY_OF_YEAR, days_to_show);
		long secondDate = timeAid.getTimeInMillis();

		((CalendarNavigationAdapter) actionbar.getNavigationAdapter()).setTime(firstDate, secondDate);
	}

	/**
	 * Slider progress p shows p + 1 days; the call is ignored until weekView has been looked up in
	 * onCreate.
	 */
	public void seekBarChanged(int progress) {
		if (weekView != null)
			weekView.setDaysToShow(progress + 1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_week_activity, menu);

		// In ad mode the drag toggle is hidden; otherwise its title and icon are set from the
		// current mode.
		menu_item_toggle_drag_mode = menu.findItem(R.id.menu_toggle_drag_mode);
		if (!Settings.getAdMode())
			this.setIconAndStringForDragMode(false);
		else
			menu_item_toggle_drag_mode.setVisible(false);
			
		menu_item_show_hide_slider = menu.findItem(R.id.menu_show_hide_slider);
		int showHideSlider = sliderVisible ? R.string.menu_hide_slider
				: R.string.menu_show_slider;
		menu_item_show_hide_slider.setTitle(showHideSlider);

		// With task support the calendar item's title also covers lists; without it the add-task
		// item is hidden.
		if (settings.getTasksSupportEnabled())
			menu.findItem(R.id.menu_calendar).setTitle(R.string.select_calendars_and_lists);
		else
			menu.findItem(R.id.menu_add_task).setVisible(false); 

		actionbar.initSearch(menu.findItem(R.id.menu_search));
		actionbar.filterMenu(menu);

		optionMenuHasBeenCreated = true;
		// A birthday calendar id of -2 hides the new-birthday item.
		if (birthday.getCalID() == -2)
			menu.findItem(R.id.menu_new_birthday).setVisible(false); 
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.choose_action);
		// The item ids 0 to 5 here are the cases handled in onContextItemSelected; edit, delete
		// and copy (ids 2 to 4) appear only when an entry was touched, with task wording for a
		// TaskEntry.
		menu.add(Menu.NONE, 0, Menu.NONE, getString(R.string.newEvent));
		if (settings.getTasksSupportEnabled())
			menu.add(Menu.NONE, 5, Menu.NONE, getString(R.string.menu_add_new_task));
			
		menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.show_day));
		if (context_menu_entry != null)
			if (context_menu_entry instanceof CalendarEntry) {
				menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.editEvent));
				menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.deleteEvent));
				menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.copyEvent));
			} else if (context_menu_entry instanceof TaskEntry) {
				menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.menu_edit_task));
				menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.menu_delete_task));
				menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.menu_copy_task));
			}
	}

	/**
	 * Must run before the menu opens: onCreateContextMenu and onContextItemSelected read these
	 * fields rather than the menu info.
	 */
	public void showWeekViewContextMenu(long time, float time_touched,
			Entry entry) {
		context_menu_start_time = time;
		context_menu_time_touched = time_touched;
		context_menu_entry = entry;
		weekView.showContextMenu();
	}

	/**
	 * Only modes 1 to 3 align, and only when the shift is smaller than the number of days shown,
	 * so today stays visible; showing 3 days from Monday on a Friday gives 4, so the view starts
	 * on today. The offsets of modes 4 to 7 and the forward moves of modes 2 and 3 are not used
	 * here.
	 */
	private void gotoToday() {
		Calendar jc = Calendar.getInstance();
		jc.set(Calendar.HOUR_OF_DAY, 0);
		jc.set(Calendar.MINUTE, 0);
		jc.set(Calendar.SECOND, 0);
		jc.set(Calendar.MILLISECOND, 0);
		int weekStartSetting = settings.getWeekViewStartsAt();
		if (weekStartSetting == 1
				|| weekStartSetting == 2
				|| weekStartSetting == 3) {
			int desiredDay = settings.getWeekStartDay();
			int actual_day_of_week = jc.get(Calendar.DAY_OF_WEEK);
			if (desiredDay != actual_day_of_week) {
				int days_to_subtract = actual_day_of_week - desiredDay;
				if (days_to_subtract < 0)
					days_to_subtract += 7;
				if (days_to_subtract < weekView.getDaysToShow())
					jc.add(Calendar.DAY_OF_YEAR, -days_to_subtract);
			}
		}
		setWeekStartTime(jc.getTimeInMillis());
	}

	/**
	 * The picker opens at the current first day; the chosen day, at midnight, becomes the new
	 * first day with no week alignment.
	 */
	private void gotoDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(weekView.getWeekStartTime());

		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month,
					int monthDay) {
				final Calendar jc = Calendar.getInstance();
				jc.set(year, month, monthDay);
				jc.set(Calendar.HOUR_OF_DAY, 0);
				jc.set(Calendar.MINUTE, 0);
				jc.set(Calendar.SECOND, 0);
				jc.set(Calendar.MILLISECOND, 0);
				setWeekStartTime(jc.getTimeInMillis());
			}
		};
		DatePickerDialog dpd = new DatePickerDialog(this, listener, calendar
				.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
				.get(Calendar.DAY_OF_MONTH));

		dpd.show();
	}

	/**
	 * slideDown picks which slide animation pair runs; the context menu's show-day item uses the
	 * downward pair.
	 */
	public void showDay(long time, boolean slideDown) {
		Intent intent = new Intent(this, DayActivity.class);
		intent.putExtra("dayStartTime", time);
		startActivity(intent);
		if (slideDown)
			overridePendingTransition(R.anim.slide_down_in_fast,
					R.anim.slide_down_out_fast);
		else
			overridePendingTransition(R.anim.slide_up_in_fast,
					R.anim.slide_up_out_fast);
	}

	/**
	 * The start hour is the floor of the touched time, so 14.75 becomes 14.
	 */
	public void addEvent() {
		Intent intent = new Intent(this, NewEditEventActivity.class);
		intent.putExtra("startTime", context_menu_start_time);
		intent.putExtra("startHour", (int) Math.floor(context_menu_time_touched));
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		return this.onMenuOptionSelected(itemId);
	}

	/**
	 * Returns false only for ids it does not handle; Sync now also starts polling so that the grid
	 * refreshes while the sync runs.
	 */
	@Override
	public boolean onMenuOptionSelected(int itemId) {
		if (itemId == R.id.menu_new_birthday)
			birthday
				.newBirthday(this);
		else if (itemId == R.id.menu_search) {
			if (optionMenuHasBeenCreated)
				actionbar.showSearch("");
			else {
				actionbar.initSearch(null);
				actionbar.showSearch("");
			}

			return true;
		} else if (itemId == R.id.menu_calendar)
			MenuActions.startCalendarSelectionActivity(this, false, false);
		else if (itemId == R.id.menu_goto)
			gotoDate();
		else if (itemId == R.id.menu_today)
			gotoToday();
		else if (itemId == R.id.menu_sync_now) {
			MenuActions.syncNow(this);
			checkActiveSync();
		} else if (itemId == R.id.menu_settings) {
			MenuActions.startSettingsActivity(this);
		} else if (itemId == R.id.menu_help) {
			showHelp();
		} else if (itemId == R.id.menu_add_event) {
			MenuActions.startNewEventActivity(this, 0);
		} else if (itemId == R.id.menu_toggle_drag_mode) {
			if (!Settings.getAdMode())
				toggleDragMode();
		} else if (itemId == R.id.menu_show_hide_slider) {
			toggleSliderVisibility();
		} else if (itemId == R.id.menu_add_task)
			MenuActions.addTask(this, 0);
		else if (itemId == R.id.menu_upgrade)
			MenuActions.showUpgradeMessage(this);
		else
			return false;
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Cases 2 to 4 use context_menu_entry; onCreateContextMenu offers those items only when
		// the entry is a CalendarEntry or a TaskEntry.
		switch (item.getItemId()) {
		case 0:
			addEvent();
			return true;
		case 1:
			showDay(context_menu_start_time, true);
			return true;
		case 2:
			MenuActions.editEvent(this, context_menu_entry);
			return true;
		case 3:
			MenuActions.deleteEvent(this, context_menu_entry);
			return true;
		case 4:
			MenuActions.startCopyEventActivity(this, context_menu_entry, true);
			return true;
		case 5:
			MenuActions.addTask(this, context_menu_start_time);
			return true;
			
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public String getActivityName() {
		return "WeekActivity";
	}

	/**
	 * Gives the icon an action button starts with before setIconAndStringForDragMode updates it;
	 * returns 0 for any id not listed here.
	 */
	@Override
	public int getInitialIconForActionButton(int id) {
		if (id == R.id.menu_add_event)
			return R.attr.icon_action_addEvent;
		if (id == R.id.menu_toggle_drag_mode) {
			if (dragModeEnabled)
				return R.attr.icon_action_drag_off;
			else
				return R.attr.icon_action_drag;
		}
		if (id == R.id.menu_search)
			return R.attr.icon_action_search;
		
		return 0;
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
		 * With start view 1 the interstitial is shown on leaving; otherwise the next resume is
		 * flagged to show it.
		 */
		@Override
		public void onBackPressed() {
			super.onBackPressed();

			if (settings != null)
				if (settings.getStartView() == 1)
					AdsUtil.showInterstitialOnBackPress(this);
				else
					settings.setShowInterstitialOnResume(true);
		}
}
