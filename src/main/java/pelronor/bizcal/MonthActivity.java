/*
 * Shows a scrollable month grid and routes touch gestures, menu choices and lifecycle events to
 * it. Two MonthLayout pages sit in a ViewSwitcher: a vertical fling fills the hidden page with the
 * next or previous month and animates it in. A drag across cells marks a range, and releasing
 * opens WeekActivity for exactly those days. The shown month is saved to settings in onPause and
 * restored in onResume, and a short timer loop refreshes the grid while a sync is active.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Calendar;
import java.util.TimeZone;

import pelronor.bizcal.actionbar.ActionButtonListener;
import pelronor.bizcal.actionbar.ActionbarHandler;
import pelronor.bizcal.actionbar.GeneralActionbar;
import pelronor.bizcal.actionbar.navigation.CalendarNavigationAdapter;
import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.themes.ThemeHandler;
import pelronor.bizcal.util.AdsUtil;
import pelronor.bizcal.util.Util;

public class MonthActivity extends ThemeActivity implements ViewSwitcher.ViewFactory , Animation.AnimationListener , GestureDetector.OnGestureListener , View.OnTouchListener, ActionButtonListener {
    
    /**
     * Touch position of the last down event, recorded in onDown.
     */
    private PointF startPoint = new PointF();
    /**
     * Grid cell index (row * 7 + column, 0..41) where the current drag began; endViewNumber is the
     * cell it has reached so far.
     */
    private int startViewNumber = 0;
    private int endViewNumber = 0;
    /**
     * Counts scroll events spent waiting in onScroll before the cell directly above or below the
     * start is marked.
     */
    private int scrollCounter = 0;
	/**
	 * Number of scroll events ignored for a one-row vertical drag, so a slightly shaky tap does
	 * not mark a whole week.
	 */
	private final int scrollTimesTilMark = 5;
	
    private Animation inAnimPrev;
    private Animation inAnimNext;
    private Animation outAnimPrev;
    private Animation outAnimNext;
    private GestureDetector gestureDetector;
    private ViewSwitcher viewSwitcher;
    private FavoriteCalendarLayout favCalLayout;

    /**
     * Month modes stored in settings: bars or text for events in the day cells.
     */
    public static int MODE_SHOW_BARS = 0;
    public static int MODE_SHOW_TEXT = 1;
    private int mode;
    /**
     * True from onDown until the drag is released or cancelled; only while it is true do scroll
     * events mark cells.
     */
    private boolean markMode;
    private ActionbarHandler actionbar;
    /**
     * Token returned by ContentResolver.addStatusChangeListener; when non-null, a sync refresh
     * loop is running and must be torn down in onPause.
     */
    private Object handleStatusChangeListener;
    private Handler handlerRefresh;
    private Runnable runnableRefresh;
    private boolean optionMenuHasBeenCreated;
    private int startDay;
    private TimeZone currentTimeZone;
    /**
     * Pixel size of one visible grid column and row; 0 means not yet measured, which getViewNumber
     * checks for.
     */
    private float width_per_day = 0;
    private float height_per_day = 0;
	/**
	 * Zero-based column of Saturday and Sunday in the full seven-column week, used to skip hidden
	 * weekend columns when mapping touches.
	 */
	private int posSat;
	private int posSun;
	/**
	 * Minimum fling distance and velocity in pixels, replaced in onCreate by half the screen
	 * density in dpi.
	 */
	private int swipe_y_min_distance_and_velocity = 100;
	private int numberOfDays = 7;
    /**
     * Set when a fling changes the month, so the ACTION_UP of that same gesture does not open the
     * week view for a marked range.
     */
    private boolean monthJustChanged = false;
    private int old_width =  -1;
    private int old_height = -1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        GeneralActionbar.prepareWindowFeatures(this);
        // Window features are prepared before the base class receives the layout.
        super.onCreate(savedInstanceState, R.layout.month_activity, 2);

        actionbar = new ActionbarHandler(this, 2, false);
        CalendarNavigationAdapter navAdapter = new CalendarNavigationAdapter(this, 0);
        actionbar.initNavigation(navAdapter, navAdapter, 0, false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        startDay = settings.getWeekStartDay();
        // Interstitial display on resume is turned off here; onBackPressed turns it on again when
        // needed.
        settings.setShowInterstitialOnResume(false);
        
        Intent intent = getIntent();
        boolean startFromWidget = intent.getBooleanExtra("pelronor.bizcal.start_from_widget",
                false);
        // A widget launch jumps to the time it passed; the extra is then reset and written back,
        // so a later recreation with the same intent does not jump again.
        if (startFromWidget) {
            long time = intent.getLongExtra("startTime", CalendarUtils.getStartOfToday());
            settings.setDateToShow(time);
            intent.putExtra("pelronor.bizcal.start_from_widget", false);
            setIntent(intent);
        }
        
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewswitcher);
        viewSwitcher.setFactory(this);
        viewSwitcher.getCurrentView().requestFocus();
        
        int name = ThemeHandler.getNameForTheme(ThemeHandler.getCurrentThemeName(this));
        
        // Only the dark theme gets a 3 dp top padding; the +0.5 rounds it, e.g. density 2.0 gives
        // 6.5, which becomes 6 px.
        if (name == R.string.theme_name_dark) {
            final float scale = this.getResources().getDisplayMetrics().density;
            int pixels = (int) (3 * scale + 0.5f);
            viewSwitcher.setPadding(0, pixels, 0, 0);
        }
        
        inAnimPrev = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
        outAnimPrev = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
        inAnimNext = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
        outAnimNext = AnimationUtils.loadAnimation(this, R.anim.slide_up_out);
        
        gestureDetector = new GestureDetector(this);

        favCalLayout = (FavoriteCalendarLayout) findViewById(R.id.favCalLayout);
        
        mode = settings.getMonthMode();

        // checkUpdate runs only on later starts; on the first start the help screen is opened with
        // request code 42, and onActivityResult then shows the consent dialog.
        if(!settings.getFirstStart()){
        	settings.checkUpdate(this);
        }
        
        if (settings.getFirstStart()) {
        	if (Build.MANUFACTURER.contains("Amazon")) {
        		LocalCalendarActivity.createLocalCalendarForKindleFire(this);
            }
        	Intent i_help = new Intent(this, HelpActivity.class);
            startActivityForResult(i_help, 42);
        } else if (settings.needCalendarConfig()) {
			MenuActions.startCalendarSelectionActivity(this, true, false);
		}
        
        Calendar cal = Calendar.getInstance();
        // Time zone at creation; onResume compares it with the current one and restarts the
        // activity if it differs.
        currentTimeZone = cal.getTimeZone();
        
        setIconAndStringForTextBarsMode();
        
    	// Fling threshold scales with the screen: a densityDpi of 320 gives 160 px for both
    	// distance and velocity.
    	swipe_y_min_distance_and_velocity = this.getResources().getDisplayMetrics().densityDpi/2;    	
    }

    /**
     * Fills the seven weekday headers in week-start order and hides Saturday or Sunday when
     * settings hide them. It also recomputes cell size and weekend positions for getViewNumber.
     * startDay uses Calendar constants (1 = Sunday), so idx_start_day ranges from -1 to 5.
     */
    private void makeDayHeaders() {

    	numberOfDays = 7;
    	
    	if (!settings.getMonthShowSaturday())
    		numberOfDays--;
    	if (!settings.getMonthShowSunday())
    		numberOfDays--;
    	
        int idx_start_day = startDay - 2;
        int[] ids = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7};
        for (int i = 0; i < 7; i++) {
        	// Maps header slot i to a Calendar weekday: with a Monday start (startDay 2, idx 0), i
        	// = 0 gives 2 (Monday) and i = 6 gives (7 % 7) + 1 = 1 (Sunday).
        	int dayNumber = ((i + 1 + idx_start_day) % 7) + 1;

        	TextView dayTextView = (TextView) findViewById(ids[i]);
        	
        	if ((dayNumber == Calendar.SATURDAY && !settings.getMonthShowSaturday()) || 
        			(dayNumber == Calendar.SUNDAY && !settings.getMonthShowSunday())) {
        			dayTextView.setVisibility(View.GONE);
        	} else {
        		dayTextView.setVisibility(View.VISIBLE);
        		dayTextView.setText(DateUtils.getDayOfWeekString(dayNumber, DateUtils.LENGTH_MEDIUM));
        	}
        }
        // Widths split across only the visible columns, heights always across six rows; before
        // layout the view size is 0, so getViewNumber recomputes later.
        width_per_day = (float)viewSwitcher.getCurrentView().getWidth()/(float)numberOfDays;
        height_per_day = (float)viewSwitcher.getCurrentView().getHeight()/(float)6;
        
       	// Weekend column in the full week: with a Monday start, posSat = 7 - 0 - 2 = 5; posSun = 1
       	// - 0 - 2 = -1 wraps to 1 - 0 + 5 = 6. With a Sunday start (idx -1), posSat = 6 and posSun
       	// = 0.
       	posSat = (Calendar.SATURDAY-idx_start_day-2);
       	if (posSat<0)
       		posSat = Calendar.SATURDAY - idx_start_day + 5;
       	posSun = (Calendar.SUNDAY-idx_start_day-2);
       	if (posSun<0)
       		posSun = Calendar.SUNDAY - idx_start_day + 5;
    }

    private MenuItem menu_item_toggle_bars_text;
    
    /**
     * Flips between bars and text, persists the choice, updates the action button and redraws the
     * current month.
     */
    private void toggleBarsText() {
        if (mode == MODE_SHOW_BARS) {
            mode = MODE_SHOW_TEXT;
        } else {
            mode = MODE_SHOW_BARS;
        }
        setIconAndStringForTextBarsMode();
        settings.setMonthMode(mode);

        refreshData();
    }

    /**
     * The button offers the mode not currently shown: in bars mode it reads "show text" with the
     * bars icon. This runs in onCreate before the menu exists and again in onCreateOptionsMenu
     * once the item is known.
     */
    private void setIconAndStringForTextBarsMode() {
        
        int stringId = R.string.menu_show_bars;
        int iconId = R.attr.icon_action_toggle_text;
        if (mode == MODE_SHOW_BARS) {
            stringId = R.string.menu_show_text;
            iconId = R.attr.icon_action_toggle_bars;
        }
        
        actionbar.changeActionButton(R.id.menu_toggle_bars_text, 
                menu_item_toggle_bars_text, stringId, iconId);
    }
    
    public int getMode() {
        return mode;
    }
    
    /**
     * Only the visible page is refreshed; the hidden page gets its month set when the next fling
     * switches to it.
     */
    public void refreshData() {
        MonthLayout v = (MonthLayout) viewSwitcher.getCurrentView();
        v.refreshData();
    }
    
    public void refreshFavoriteBar() {
        favCalLayout.init(this, -1, -1, false);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        settings.checkTasksSupport(false);
        Calendar cal = Calendar.getInstance();
        // Restores the month saved by onPause or set by a widget or another screen.
        cal.setTimeInMillis(settings.getDateToShow());
        
        MonthLayout v = (MonthLayout) viewSwitcher.getCurrentView();
        v.setMonthYear(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
        updateMonthYear(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
        
        // The week start may have been changed in settings while the activity was paused.
        if (settings.getWeekStartDay() != startDay) {
            weekStartChanged();
        }
        
        if (Settings.FONT_SIZE_CHANGED) {
            Settings.FONT_SIZE_CHANGED = false;
            MenuActions.restartActivity(this);
        }
        
        favCalLayout.init(this, -1, -1, false);
        v = (MonthLayout) viewSwitcher.getCurrentView();
        v.resume();
        
        // A sync started elsewhere sets syncRefreshTimes, so the refresh loop is resumed here.
        if (Settings.syncRefreshTimes > 0) {
            checkActiveSync();
        }
        
        // Headers are rebuilt on every resume because settings for weekend visibility or week
        // start may have changed.
        makeDayHeaders();
        monthJustChanged = false;
        actionbar.resumeNavigation();
        Settings.NAVIGATION_SPINNER_SELECTED = false;
        
        // cal was created in this resume, so its zone is the device's current one.
        if(!currentTimeZone.equals(cal.getTimeZone())) {
            // timezone changed so we restart the activity
            currentTimeZone = cal.getTimeZone();
            MenuActions.restartActivity(this);
            
        }
        if (Birthday.calAddedOrRemoved(this)) {
        	invalidateOptionsMenu();
        }
        Util.showInterstitialAd(this, settings);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops the sync observer and any pending refresh run so neither outlives the paused
        // activity.
        if(handleStatusChangeListener!=null) {
            ContentResolver.removeStatusChangeListener(handleStatusChangeListener);
            handlerRefresh.removeCallbacks(runnableRefresh);
            handleStatusChangeListener = null;
        }
        
        Calendar cal = Calendar.getInstance();
        MonthLayout v = (MonthLayout) viewSwitcher.getCurrentView();
        // Saves day 1 of the shown month at hour and minute 0 with milliseconds cleared. It is
        // skipped when the navigation spinner has already chosen another view, so that choice's
        // date is not overwritten.
        cal.set(v.getYear(), v.getMonth(), 1, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (!Settings.NAVIGATION_SPINNER_SELECTED) {
            settings.setDateToShow(cal.getTimeInMillis());
        }
        
        settings.setLastActivity("MonthActivity");
        monthJustChanged = false;
        
        if (Settings.UPDATE_WIDGETS_ON_PAUSE) {
            MenuActions.updateWidgets(context, 500);
        }
    }
    
    @Override
    public boolean onSearchRequested() {
        // Search is initialised lazily when the options menu has not created it yet.
        if (optionMenuHasBeenCreated) {
            actionbar.showSearch("");
        } else {
            actionbar.initSearch(null);
            actionbar.showSearch("");
        }
        return false;
    }
    
    /**
     * Starts a timed refresh loop after a sync begins. It first runs after 5 s, then every 8 s,
     * and decrements syncRefreshTimes from 5 each run. Runs occur at 5, 13, 21, 29 and 37 s, and
     * the loop stops when the count hits 0. A run redraws the grid only if the sync observer has
     * set refreshNow since the last run.
     */
    private void checkActiveSync() {
        // A loop already running with a live observer is left alone rather than started twice.
        if(Settings.syncRefreshTimes > 0 && handleStatusChangeListener != null) {
            return;
        }
        
        handlerRefresh = new Handler();
        runnableRefresh = new Runnable() {
            @Override
            public void run() {
                Settings.syncRefreshTimes--;
                if(Settings.syncRefreshTimes > 0) {
                    if (Settings.refreshNow) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshData();
                            }
                        });
                        Settings.refreshNow = false;
                        handlerRefresh.postDelayed(this, 8000);
                    } else {
                        handlerRefresh.postDelayed(this, 8000);
                    }
                }
            }
        };
        Settings.syncRefreshTimes = 5;
        Settings.refreshNow = false;
        handlerRefresh.postDelayed(runnableRefresh, 5000);
        
        if(handleStatusChangeListener != null) {
            ContentResolver.removeStatusChangeListener(handleStatusChangeListener);
        }
        handleStatusChangeListener = ContentResolver.addStatusChangeListener(
                ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE,
                new SyncStatusObserver() {
                    @Override
                    public void onStatusChanged(int which) {
                        // Any change of active sync status only sets the flag; the next timer run
                        // does the redraw.
                        Settings.refreshNow = true;
                    }
                });
    }
    
    /**
     * Clears the selection before redrawing, because the selected cell index would point to a
     * different date after the columns shift.
     */
    private void weekStartChanged() {
        startDay = settings.getWeekStartDay();
        MonthLayout v = (MonthLayout) viewSwitcher.getCurrentView();
        
        // deselect the selected day from old week position
        MonthDay sDay = v.getSeletedMonthDay();
        if (sDay != null) {
            sDay.setSelected(false);
        }
        
        refreshData();
    }
    
    /**
     * Moves the navigation adapter to the given month: day 1, or today's day when it is the
     * current month.
     */
    public void updateMonthYear(int month, int year) {
        Calendar cal = Calendar.getInstance();
        // Day 1 is set before the month: if today were the 31st and the month became February, the
        // lenient Calendar would roll into March.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.YEAR, year);
        Calendar cal_now = Calendar.getInstance();
        
        // If the asked month is the actual month we set the date to today
        if(cal_now.get(Calendar.MONTH)==cal.get(Calendar.MONTH) && 
                cal_now.get(Calendar.YEAR)==cal.get(Calendar.YEAR)){
            cal.set(Calendar.DAY_OF_MONTH, cal_now.get(Calendar.DAY_OF_MONTH));
        }
        CalendarNavigationAdapter adapter = (CalendarNavigationAdapter) actionbar
                .getNavigationAdapter();
        adapter.setTime(cal.getTimeInMillis(), 0);
    }
    
    /**
     * Clears the drag marks on the outgoing page, loads month + 1 of the current page into the
     * hidden page, then animates it in sliding up.
     */
    private void doNext() {
        clearMarks();
        ((MonthLayout) viewSwitcher.getCurrentView()).leaveView();
        MonthLayout v = (MonthLayout) viewSwitcher.getNextView();
        v.setMonthYear(((MonthLayout) viewSwitcher.getCurrentView()).getMonth() + 1,
                ((MonthLayout) viewSwitcher.getCurrentView()).getYear());
        
        viewSwitcher.setInAnimation(inAnimNext);
        viewSwitcher.setOutAnimation(outAnimNext);
        
        viewSwitcher.showNext();
        v.invalidate();
    }
    
    /**
     * Same as doNext but with month - 1 and the slide-down animations; the ViewSwitcher only has
     * two pages, so the hidden one is always reused.
     */
    private void doPrev() {
        clearMarks();
        ((MonthLayout) viewSwitcher.getCurrentView()).leaveView();
        MonthLayout v = (MonthLayout) viewSwitcher.getNextView();
        v.setMonthYear(((MonthLayout) viewSwitcher.getCurrentView()).getMonth() - 1,
                ((MonthLayout) viewSwitcher.getCurrentView()).getYear());
        
        viewSwitcher.setInAnimation(inAnimPrev);
        viewSwitcher.setOutAnimation(outAnimPrev);
        
        viewSwitcher.showNext();
        v.invalidate();
    }
    
    @Override
    public View makeView() {
        View v = new MonthLayout(this);
        v.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        v.setOnTouchListener(this);
        return v;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        
        // The detector runs first, so a fling in this event sets monthJustChanged before the
        // ACTION_UP check below reads it.
        gestureDetector.onTouchEvent(ev);
        
        int action = ev.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
            if (markMode) {
                markMode = false;
                // A release after dragging across at least two cells opens those days in the week
                // view, unless the gesture was a month-changing fling.
                if (Math.abs(startViewNumber - endViewNumber) > 0 && !monthJustChanged ) {
                    showSelectedDays();
                }
            }
            monthJustChanged = false;
            break;
        default:
            // do nothing
            break;
        }

        // Always consumes the event so the page keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Each new touch starts a fresh range: marks cleared, start and end on the touched cell,
     * marking enabled.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        clearAllMarks();
        startPoint.x = e.getX();
        startPoint.y = e.getY();
        startViewNumber = endViewNumber = getViewNumber(e.getX(), e.getY());
        scrollCounter = 0;
        monthJustChanged=false;
        markMode = true;
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // swipe up: next month
            if (e1.getY() - e2.getY() > swipe_y_min_distance_and_velocity && Math.abs(velocityY) > swipe_y_min_distance_and_velocity) {
            	monthJustChanged = true;
            	doNext();
            }
            // swipe down: previous month
            else if (e2.getY() - e1.getY() > swipe_y_min_distance_and_velocity && Math.abs(velocityY) > swipe_y_min_distance_and_velocity) {
            	monthJustChanged = true;
            	doPrev();
            } else {
                openPopup();
            }
        } catch (Exception e) {
            // nothing
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // A long press adds an event at the time of the selected day; with no selection it does
        // nothing.
        MonthDay sDay = ((MonthLayout)viewSwitcher.getCurrentView()).getSeletedMonthDay();
        if (sDay!=null) {
        	addEvent(sDay.getTimeInMillis());
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (markMode) {
            int viewNumber = getViewNumber(e2.getX(), e2.getY());

        	// wait for a few scroll events before marking the cell one row away
            if ((Math.abs(startViewNumber - viewNumber) == 7) && 
            		( scrollCounter < scrollTimesTilMark )) {
            	scrollCounter++;
            	return false;
            }
        	
            if (viewNumber != endViewNumber) {
                endViewNumber = viewNumber;
                
                // More than 13 cells apart (about two rows) cancels the range: marking stops, both
                // ends reset to 0 and the selection is cleared, so nothing is marked below.
                if (Math.abs(startViewNumber - viewNumber) > 13) {
                    markMode = false;
                    startViewNumber = 0;
                    endViewNumber = 0;
                    ((MonthLayout)viewSwitcher.getCurrentView()).clearSelectedDay();
                }
                
                // if user moved to a different view we have to
                // clear the marks from the view user came from
                clearAllMarks();
                
                // now we mark all the views the user has passed
                if(Math.abs(startViewNumber - endViewNumber) > 0) {
                    // Cells are marked in index order, so a range wraps across rows, e.g. start 3
                    // and end 9 marks the rest of row 0 and the first three cells of row 1.
                    int first = startViewNumber;
                    int last = endViewNumber;
                    if (first > last) {
                        first = endViewNumber;
                        last = startViewNumber;
                    }
                    for (int i = first; i <= last; i++) {
                        ((MonthLayout)viewSwitcher.getCurrentView()).markDay(i, true);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        openPopup();
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return openPopup();
    }

    /**
     * Unmarks only the current start..end range, in either direction; clearAllMarks instead
     * unmarks all 42 cells (6 rows of 7).
     */
    private void clearMarks() {
        if (startViewNumber > endViewNumber) {
            for (int i = endViewNumber; i <= startViewNumber; i++) {
                ((MonthLayout)viewSwitcher.getCurrentView()).markDay(i, false);
            }
        } else {
            for (int i = startViewNumber; i <= endViewNumber; i++) {
                ((MonthLayout)viewSwitcher.getCurrentView()).markDay(i, false);
            }
        }
        
    }
    
    private void clearAllMarks() {
        for (int i = 0; i < 42; i++) {
            ((MonthLayout)viewSwitcher.getCurrentView()).markDay(i, false);
        }
    }

    /**
     * Opens the day popup only when the current page asks for it and reports whether it did.
     */
    private boolean openPopup() {
        if(((MonthLayout)viewSwitcher.getCurrentView()).getWantsToOpenPopup()) {
            ((MonthLayout)viewSwitcher.getCurrentView()).showPopup();
            return true;
        }
        
        return false;
    }

    
    /**
     * Converts a touch point to a cell index 0..41. With 100 px columns and 60 px rows, x = 250
     * and y = 130 give column 2, row 2 and index 16. Hidden weekend columns are skipped by
     * shifting the column right. For example, with a Sunday start and Sunday hidden, posSun is 0,
     * so visible column 0 becomes cell column 1 (Monday).
     */
    private int getViewNumber(float x, float y) {
        // Size is recomputed here because makeDayHeaders may have run before the page was laid
        // out.
        if(width_per_day==0) {
            width_per_day = (float)viewSwitcher.getCurrentView().getWidth()/(float)numberOfDays;
            height_per_day = (float)viewSwitcher.getCurrentView().getHeight()/(float)6;
        }
        int xx = (int) Math.floor(x / width_per_day);
        int yy = (int) Math.floor(y / height_per_day);
        
        if (!settings.getMonthShowSaturday()) {
        	if (posSat<=xx)
        		xx = xx + 1;       		
        }
        if (!settings.getMonthShowSunday()) {
        	if (posSun<=xx) 
        		xx = xx + 1;
        }
        
        // Clamping keeps touches outside the grid, or shifted past the last column, inside the 7 x
        // 6 cell range.
        if(xx<0) {
            xx = 0;
        }
        if(xx>6) {
            xx = 6;
        }
        if(yy<0) {
            yy = 0;
        }
        if(yy>5) {
            yy = 5;
        }
        return xx + (yy * 7);
    }

    /**
     * Opens WeekActivity for the marked cells. Start 10 and end 4 give len = 7 and first = 4, so
     * it shows seven days from cell 4's date at the start of that day.
     */
    private void showSelectedDays() {
        clearAllMarks();
        ((MonthLayout)viewSwitcher.getCurrentView()).leaveView();
        
        int len = Math.abs(startViewNumber - endViewNumber) + 1;
        int first = Math.min(startViewNumber, endViewNumber);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(((MonthLayout)viewSwitcher.getCurrentView()).getMonthDay(first).getTimeInMillis());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        
        Intent intent = new Intent(this, WeekActivity.class);
        intent.putExtra("startTime", cal.getTimeInMillis());
        intent.putExtra("daysToShow", len);
        startActivity(intent);
        
        // The slide animation is used only when the drag went forward through the grid.
        if (startViewNumber < endViewNumber) {
            overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
        }
    }
    
    public int getStartDay() {
        return this.startDay;
    }
    
    /**
     * Leaves the current page before starting the new-event screen with the given start time.
     */
    public void addEvent(long startTime) {
        ((MonthLayout)viewSwitcher.getCurrentView()).leaveView();
        
        Intent i = new Intent(this, NewEditEventActivity.class);
        i.putExtra("startTime", startTime);
        startActivity(i);
    }
    
    /**
     * Jumps the visible page straight to a month with no slide animation and syncs the navigation
     * adapter.
     */
    private void showMonth(int month, int year) {
        
        MonthLayout monthView = (MonthLayout) viewSwitcher.getCurrentView();
        monthView.setMonthYear(month, year);
        updateMonthYear(month, year);
        monthView.invalidate();
    }
    
    /**
     * Picks a month through a date dialog preset to day 1 of the shown month; only the chosen
     * month and year are used.
     */
    private void gotoDate() {
        int year = ((MonthLayout)viewSwitcher.getCurrentView()).getYear();
        int month = ((MonthLayout)viewSwitcher.getCurrentView()).getMonth();
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                    int dayOfMonth) {
                showMonth(monthOfYear, year);
            }
        };
        
        DatePickerDialog dpd = new DatePickerDialog(this, dateSetListener, year, month, 1);
        dpd.show();
    }
    
    private void gotoToday(){
        Calendar cal = Calendar.getInstance();
        showMonth(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_month_activity, menu);
        actionbar.initSearch(menu.findItem(R.id.menu_search));
        
        menu_item_toggle_bars_text = menu.findItem(R.id.menu_toggle_bars_text);
        setIconAndStringForTextBarsMode();
        if(settings.getTasksSupportEnabled()) {
            MenuItem menuItem = menu.findItem(R.id.menu_calendar);
            menuItem.setTitle(R.string.select_calendars_and_lists);
        } else {
            MenuItem menuItem = menu.findItem(R.id.menu_add_task);
            menuItem.setVisible(false);
        }
        actionbar.filterMenu(menu);
        optionMenuHasBeenCreated = true;
        
        // When the birthday calendar id is -2, the new-birthday item is hidden.
        if(birthday.getCalID()==-2) {
        	menu.findItem(R.id.menu_new_birthday).setVisible(false);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuOptionSelected(item.getItemId());
    }
    
	@Override
	public boolean onMenuOptionSelected(int itemID) {
		// The selected day's time is passed to new event and task only if that day is still
		// selected; otherwise 0 is passed.
		MonthDay sDay = ((MonthLayout) viewSwitcher.getCurrentView())
				.getSeletedMonthDay();
		long time = 0;
		if (sDay != null && sDay.getSelected()) {
			time = sDay.getTimeInMillis();
		}
		((MonthLayout) viewSwitcher.getCurrentView()).leaveView();

		if (itemID == R.id.menu_new_birthday) {
			birthday.newBirthday(this);
			return true;
		}

		if (itemID == R.id.menu_calendar) {
			MenuActions.startCalendarSelectionActivity(this, false, false);
			return true;
		}

		if (itemID == R.id.menu_goto) {
			gotoDate();
			return true;
		}

		if (itemID == R.id.menu_today) {
			gotoToday();
			return true;
		}

		if (itemID == R.id.menu_sync_now) {
			MenuActions.syncNow(this);
			// After starting a sync, the refresh loop is started so the grid picks up synced
			// events.
			checkActiveSync();
			return true;
		}

		if (itemID == R.id.menu_settings) {
			MenuActions.startSettingsActivity(this);
			return true;
		}

		if (itemID == R.id.menu_help) {
			showHelp();
			return true;
		}

		if (itemID == R.id.menu_toggle_bars_text) {
			toggleBarsText();
			return true;
		}

		if (itemID == R.id.menu_search) {
			actionbar.showSearch("");
			return true;
		}

		if (itemID == R.id.menu_add_event) {
			MenuActions.startNewEventActivity(this, time);
			return true;
		}

		if (itemID == R.id.menu_add_task) {
			MenuActions.addTask(this, time);
			return true;
		}

		if (itemID == R.id.menu_upgrade) {
			MenuActions.showUpgradeMessage(this);
			return true;
		}

		// Unhandled ids return false so the base class can process them.
		return false;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 returning OK means another screen stored a new date in settings, which is
        // then shown here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(settings.getDateToShow());
            ((MonthLayout)viewSwitcher.getCurrentView()).setMonthYear(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
        }  else if (requestCode == 42){
        	// after first start, ask for consent
        	settings.showConsentDialog(this);
        }
    }

    @Override
    public String getActivityName() {
        return "MonthActivity";
    }
    
    @Override
    public int getInitialIconForActionButton(int buttonId) {
        if (buttonId == R.id.menu_add_event) {
            return R.attr.icon_action_addEvent;
        } else if (buttonId == R.id.menu_toggle_bars_text) {
            if (mode == MODE_SHOW_BARS) {
                return R.attr.icon_action_toggle_bars;
            } else {
                return R.attr.icon_action_toggle_text;
            }
        }
        return 0;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        
    }

    @Override
    public void onAnimationStart(Animation animation) {
        
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (settings != null) {
            if (settings.getStartView() == 0) {
                AdsUtil.showInterstitialOnBackPress(this);
            } else {
                settings.setShowInterstitialOnResume(true);
            }
        }
    }
}
