/*
 * Lists appointments in one of two modes picked by init. Single-day mode loads one day's
 * CalendarEntries, and horizontal flings move DayActivity to the next or previous day. Scroll mode
 * has the adapter load days_to_load days and asks it for more past or future days as the list
 * reaches its top or bottom. init must run before the other methods because it creates the adapter
 * and the gesture detector. Item clicks go to loadAppointmentView on the parent activity, which is
 * cast to DayActivity or AppointmentListActivity depending on the mode.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;

public class DayEntriesListView extends ListView implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private CalendarEntries entries;
	private Activity parentActivity;
	private long start_time;
	private long end_time;
	private boolean searchMode; 
	private boolean onlyOneDay; 
	/**
	 * Set by an accepted fling so the tap that ends a swipe does not open an entry; cleared on
	 * every setStartTime.
	 */
	private boolean noClickEvent;
	private DayEntriesListAdapter dayEntriesListAdapter;
	private GestureDetector gestureDetector;
    /**
     * Replaced in init by half the screen's dpi, e.g. 480 dpi gives 240 px.
     */
    private int swipe_x_min_distance = 100;
    private long lastFlingTime;
    /**
     * Passed to the adapter as the number of days to load before the start in scroll mode.
     */
    private final int go_back_days = 0;
    private int days_to_load = 21;
	/**
	 * Shared calendar that setStartTime moves forward a day to find the end time; it is reused,
	 * not recreated.
	 */
	private Calendar cal = Calendar.getInstance();

	
	public DayEntriesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	

	protected float getTopFadingEdgeStrength() {
		return 0.0f;
	}

	/**
	 * The parent must be a DayActivity when onlyOneDay is true and an AppointmentListActivity
	 * otherwise, because the click and day handlers cast to those types.
	 */
	public void init(long time, boolean onlyOneDay, Activity parentActivity, boolean searchMode, String filter){

		this.onlyOneDay = onlyOneDay;
		this.parentActivity = parentActivity;
		this.searchMode = searchMode;

		setFooterDividersEnabled(false);
		setFocusable(false);
		setScrollbarFadingEnabled(false);

		DisplayMetrics metrics = new DisplayMetrics();
		parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		swipe_x_min_distance = (int) (metrics.densityDpi / 2);
		
		dayEntriesListAdapter = new DayEntriesListAdapter(this, searchMode, parentActivity);
		// The filter only applies in search mode.
		if (searchMode) {
		   dayEntriesListAdapter.setFilter(filter);
		}
		// Loads data before the adapter is attached; in single-day mode this also updates the
		// DayActivity's date text.
		setStartTime(time, false);

		setAdapter(dayEntriesListAdapter);
		
		setOnTouchListener(this);
		
		gestureDetector = new GestureDetector(this);
		
		setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id){
				// In single-day mode a click is dropped while noClickEvent is set after a swipe.
				if ((onlyOneDay) && (!noClickEvent)){
					((DayActivity)parentActivity).loadAppointmentView(dayEntriesListAdapter.getEntryAt(position));
				}
				else if (!onlyOneDay) {
					((AppointmentListActivity)parentActivity).loadAppointmentView(dayEntriesListAdapter.getEntryAt(position), dayEntriesListAdapter.getDaysForEntriesAt(position));
				}
			}
		});

		if (!onlyOneDay) {
			setOnScrollListener(new OnScrollListener() {

				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// The loading guard stops repeated scroll callbacks from starting overlapping
					// loads; the top check runs first, so a list that fits on one screen asks for
					// past entries.
					if (!dayEntriesListAdapter.getLoading()) {
						if (firstVisibleItem == 0) {
							// List is show on top => load more past entries
							dayEntriesListAdapter.loadMore(true);

						} else if (firstVisibleItem + visibleItemCount == totalItemCount) {
							// List is show on last position => load more future
							// entries
							dayEntriesListAdapter.loadMore(false);

						}
					}
				}
			});
		}

	}

	/**
	 * Clears the current entries before loading from the new start time.
	 */
	public void reload(long newStartTime, boolean force){
		dayEntriesListAdapter.clearEntrys();
		setStartTime(newStartTime, force);
	}

    /**
     * Builds a new adapter with the filter, carrying over multi-select mode, checked items and any
     * pending marked range; a startTime of 0 keeps the current start.
     */
    public void reloadFilteredListView(String filter, long startTime, boolean force) {
        if (startTime == 0) {
            startTime = this.start_time;
        }

        boolean multiSelect = dayEntriesListAdapter.getMultiSelectMode();
        ArrayList selectedItems = dayEntriesListAdapter.getCheckedItemTags();
 
        // -1 marks that no range is to be restored.
        long markRange = -1;
        int markDays = -1;
        
        if (dayEntriesListAdapter.getMarkRangeAfterReload()) {
        	markRange = dayEntriesListAdapter.getMarkStartTime();
        	markDays = dayEntriesListAdapter.getMarkDays();        	
        }

        dayEntriesListAdapter = new DayEntriesListAdapter(this, searchMode, parentActivity);
        dayEntriesListAdapter.setMultiSelectMode(multiSelect);
        dayEntriesListAdapter.setCheckedItemTags(selectedItems);
        dayEntriesListAdapter.setFilter(filter);
        if (markRange != -1 && markDays != -1) {
        	dayEntriesListAdapter.markRangeAfterReload(markRange, markDays);
        }
        this.setAdapter(dayEntriesListAdapter);
        System.gc();
        dayEntriesListAdapter.initMoreDays(startTime, days_to_load, 0, force);

    }

    
	/**
	 * In single-day mode end_time is one millisecond before the same time on the next day, e.g. a
	 * midnight start ends at 23:59:59.999; year, month and day are read before the calendar is
	 * moved.
	 */
	public void setStartTime(long time, boolean force) {
		
		this.start_time = time; 
		cal.setTimeInMillis(this.start_time);
		noClickEvent = false;
		if (onlyOneDay) {
			// onlyOneDay mode
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			cal.add(Calendar.DATE, 1);
			end_time = cal.getTimeInMillis() - 1;
			// entries must be rebuilt for the new range before the day's entries are read from it.
			loadData();
			dayEntriesListAdapter.initOneDay(entries.getDayEntries(year, month, day), start_time, end_time);
			((DayActivity)parentActivity).updateDayTextView(start_time);

		}
		else {
			// scroll mode
			dayEntriesListAdapter.initMoreDays(this.start_time, days_to_load, go_back_days, force);
		}
	}
	
	public long getStartTime() {
		return start_time;
	}

	public int getGoBackDays(){
		return go_back_days;
	}

	public int getDaysToLoad(){
		return days_to_load;
	}

	public void setDaysToLoad(int days){
		days_to_load = days;
	}

	public Activity getParentActivity(){
		return parentActivity;
	}
	
	private void loadData() {
		entries = new CalendarEntries(start_time, end_time, parentActivity.getApplicationContext());
	}
	
	/**
	 * Returns false so the list still scrolls and handles item clicks after the gesture detector
	 * sees the event.
	 */
	public boolean onTouch(View arg0, MotionEvent event) {		
		gestureDetector.onTouchEvent(event);
		return false;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Only in single-day mode. A swipe needs horizontal travel over the threshold, horizontal speed
	 * over 50, and 250ms since the last accepted swipe. Leftward goes to the next day, rightward
	 * to the previous. Exceptions are ignored, and false lets the list keep handling the gesture.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		if (onlyOneDay) {
			try {
				// right to left swipe
				if (e1.getX() - e2.getX() > swipe_x_min_distance
						&& Math.abs(velocityX) > 50
						&& Math.abs(System.currentTimeMillis() - lastFlingTime) > 250) {
					noClickEvent = true;
					lastFlingTime = System.currentTimeMillis();
					
					((DayActivity) parentActivity).doNext();
				}
				// left to right swipe
				else if (e2.getX() - e1.getX() > swipe_x_min_distance
						&& Math.abs(velocityX) > 50
						&& Math.abs(System.currentTimeMillis() - lastFlingTime) > 250) {
					noClickEvent = true;
					lastFlingTime = System.currentTimeMillis();

					((DayActivity) parentActivity).doPrev();
				}

			} catch (Exception e) {
			}
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	/**
	 * Taps are left to the item click listener.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
