/*
 * Lets the user pick a date range by tapping or dragging over a six-row month grid that
 * WidgetMonthDay draws. init stores the from and to dates and a mode, then initDateSelection sets
 * up monthView's highlight. setDate must run before touches can be mapped to days, because it
 * fixes the 42-day window from timeStart to timeEnd. Touches pass through onTouch to a
 * GestureDetector: onDown picks the first day, onScroll extends the range as the finger enters new
 * cells, and lifting the finger or a single tap hands control back to the parent activity through
 * saveAndFinish. When eventStartTime is non-zero, it is the earliest day accepted outside mode 0.
 */
package pelronor.bizcal;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Calendar;

public class DateSelectionView extends View implements GestureDetector.OnGestureListener, View.OnTouchListener {

	private Context context;
	// allows marking dates for 'start days' during day event creation/editing
	private WidgetMonthDay monthView; 
	private int showMonth; // the month for which days get drawn
	/**
	 * From and to dates of the selection; months are zero-based Calendar months, since they go
	 * straight into Calendar.set and are read back with Calendar.MONTH.
	 */
	private int fromYear;
	private int fromMonth;
	private int fromDay;
	private int toYear;
	private int toMonth;
	private int toDay;
	/**
	 * Selection mode; the code treats 0, 23 and 24 as moving the whole range, and 1 as choosing
	 * only its end date.
	 */
	private int mode;
	private boolean lastInputOk; // checks for valid input
	private DateSelectionActivity parent;
	/**
	 * Midnight of the first grid cell and midnight of the day after the last cell, both set by
	 * setDate.
	 */
	private long timeStart;
	private long timeEnd;
	private long eventStartTime; // if non zero, dates before it are rejected (unless mode is 0)
	private GestureDetector gestureDetector;
	private boolean no_more_touch_events = false; // set once finishing, further touches are ignored
	private int endViewNumber = 0; // the current mark to draw the frame to
	private boolean markMode = false;
	
	public DateSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		this.context = context;
		monthView = new WidgetMonthDay(100,Settings.getInstance(context).getFontMonthNumbers(), context, null);
		setOnTouchListener(this);
		
		gestureDetector = new GestureDetector(this);
		
	}

	// initialize and customize
 	public void init( DateSelectionActivity parent_activity, int _fromYear, int _fromMonth, int _fromDay, int _toYear, int _toMonth, int _toDay, int _mode ){
		parent = parent_activity;	
		fromYear = _fromYear;
		fromMonth = _fromMonth;
		fromDay = _fromDay;
		toYear = _toYear;
		toMonth = _toMonth;		
		toDay = _toDay;
		mode = _mode;
		initDateSelection(); 
	}
 	
	/**
	 * In mode 1 the lower bound becomes midnight of the from date and only the to date is
	 * highlighted, with a zero span. Modes 0, 23 and 24 clear the bound and highlight the whole
	 * span starting at the from date. Any other mode leaves monthView unchanged.
	 */
	public void initDateSelection(){
		if( monthView != null && (mode != 0 && mode != 23 && mode != 24) ){
			if( mode == 1 ){
			    Calendar cal = Calendar.getInstance();
			    cal.set(fromYear, fromMonth, fromDay, 0, 0);
			    cal.set(Calendar.SECOND,0);
			    cal.set(Calendar.MILLISECOND,0);
				eventStartTime = cal.getTimeInMillis();
				monthView.setSelectedDate(toYear, toMonth, toDay);
				monthView.initDateSelection( 0, eventStartTime );
			}			
		} else if( monthView != null && mode != 1 ){
			// drawing single days, i.e. from date is highlighted
			eventStartTime = 0;
			Calendar cal = Calendar.getInstance();
			cal.set( fromYear, fromMonth, fromDay, 0, 0);
			long from = cal.getTimeInMillis();
			cal.set( toYear, toMonth, toDay, 0, 0);
			// Length of the span in days, rounded so that an hour gained or lost to daylight
			// saving still counts as whole days; from the 1st to the 4th gives 3. Both dates use
			// one Calendar, so the seconds it kept from getInstance cancel out.
			int days = Math.round( (cal.getTimeInMillis() - from)/86400000f );
			monthView.setSelectedDate(fromYear, fromMonth, fromDay);
			monthView.initDateSelection( days, eventStartTime );
		}
	}

	// select a date in the picker (external event)
	public void setSelectedDate( int year, int month, int day, int _mode ){
		// A _mode of -1 means the view's current mode.
		if( _mode == -1 ){
			_mode = mode;
		}
		// Moving the from date shifts the to date by the same number of milliseconds, so the span
		// is kept: the 1st to the 3rd moved to the 10th becomes the 10th to the 12th. Mode 1
		// changes only the to date.
		if( _mode == 0 || mode==23 || mode == 24 ){
			// multi day mode
			Calendar cal_prev = Calendar.getInstance();
			cal_prev.set(fromYear, fromMonth, fromDay, 0, 0);
			cal_prev.set(Calendar.SECOND,0);
			cal_prev.set(Calendar.MILLISECOND,0);
			long millis = cal_prev.getTimeInMillis();
			cal_prev.set(year, month, day, 0, 0);
			cal_prev.set(Calendar.SECOND,0);
			cal_prev.set(Calendar.MILLISECOND,0);
			if( cal_prev.getTimeInMillis() != millis ){
				Calendar cal_to = Calendar.getInstance();
				cal_to.set(toYear, toMonth, toDay, 0, 0);
				cal_to.set(Calendar.SECOND,0);
				cal_to.set(Calendar.MILLISECOND,0);
				cal_to.setTimeInMillis(cal_to.getTimeInMillis() + (cal_prev.getTimeInMillis() - millis) );
				toYear = cal_to.get(Calendar.YEAR);
				toMonth = cal_to.get(Calendar.MONTH);
				toDay = cal_to.get(Calendar.DAY_OF_MONTH);
			}
			fromYear = year;
			fromMonth = month;
			fromDay = day;	
		} else if( _mode == 1 ){
			// end mode
			toYear = year;
			toMonth = month;
			toDay = day;		
		}
		if( monthView != null )
			monthView.setSelectedDate(year, month, day);
	}
	
	public void setDate(int year, int month){		
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, 1, 0, 0);
		
		// Read back from the Calendar, so an out-of-range month such as 12 comes back normalized
		// by the lenient Calendar.
		showMonth = cal.get(Calendar.MONTH); 
		int firstDayOfWeekPrefs = Settings.getInstance(context).getWeekStartDay(); 
		// Number of days the first cell lies before the 1st. A difference of 0 becomes 7, so the
		// grid always opens with at least one day of the previous month; a difference of 3 starts
		// it three days before the 1st.
		int firstDow = cal.get(Calendar.DAY_OF_WEEK) - firstDayOfWeekPrefs;
		if (firstDow <= 0){  
			firstDow += 7; 
		}
		cal.add(Calendar.DAY_OF_YEAR, -firstDow);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		timeStart = cal.getTimeInMillis();
		// always 6 lines
		cal.add(Calendar.DAY_OF_YEAR, 42  );
		timeEnd = cal.getTimeInMillis();
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Draws the window fixed by setDate; until setDate runs, timeStart and timeEnd are 0.
		if( monthView != null )
			monthView.drawAllDays(getWidth(), getHeight(), showMonth, timeStart,timeEnd, canvas, MonthActivity.MODE_SHOW_BARS, 4, true, true, context, true, -1, true);						
	}
	
	public int getFromYear(){return fromYear;}
	public int getFromMonth(){return fromMonth;}
	public int getFromDay(){return fromDay;}
	public int getToYear(){return toYear;}
	public int getToMonth(){return toMonth;}
	public int getToDay(){return toDay;}
	public long getEventStartTime(){return eventStartTime;}
	public long getTimeStart() {return timeStart;}
	public long getTimeEnd() {return timeEnd;}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Once finishing has started, later events are ignored here. The detector runs first, so
		// on the release of a tap onSingleTapUp has already set no_more_touch_events and the check
		// below does not call saveAndFinish a second time. Returning true keeps the rest of the
		// gesture coming to this view.
		if( !no_more_touch_events ){
			gestureDetector.onTouchEvent(event);
		
			int eventAction = event.getAction();
			switch (eventAction & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// finger is up
				if( markMode ){
					markMode = false;
					if( lastInputOk && !no_more_touch_events )
						parent.saveAndFinish();
				}
				break;
				
			default:
				break;
			}
		}	
		return true;
	}
	
	/**
	 * Maps a touch to a cell of the 7 by 6 grid and adds that many days to timeStart with
	 * Calendar.add, which keeps the result at midnight. With width 700 and height 600 each cell is
	 * 100 by 100, so a touch at (250, 130) is column 2, row 1, which is 9 days after timeStart.
	 */
	private long getStartOfTappedDay(MotionEvent event){
		float blockWidth = getWidth()/7.0f;
		float blockHeight = getHeight()/6.0f;
		int blockNumberX = (int)(Math.floor(event.getX()/blockWidth));
		int blockNumberY = (int)(Math.floor(event.getY()/blockHeight));
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeStart);
		cal.add(Calendar.DAY_OF_YEAR, 7*blockNumberY + blockNumberX);
		return cal.getTimeInMillis();
	}
	
	/**
	 * Uses the same cell arithmetic but returns the cell index, 0 to 41 for touches inside the
	 * view; onScroll compares it with endViewNumber so that it acts only when the finger enters a
	 * new cell.
	 */
	private int getViewNumber( MotionEvent event ){
		float blockWidth = getWidth()/7.0f;
		float blockHeight = getHeight()/6.0f;
		int blockNumberX = (int)(Math.floor(event.getX()/blockWidth));
		int blockNumberY = (int)(Math.floor(event.getY()/blockHeight));
		return 7*blockNumberY + blockNumberX;
	}
	
	private void endTimeBeforeStartTime(){
		// With lastInputOk false, releasing the finger does not save and a single tap is ignored.
		lastInputOk = false;
		Toast.makeText(parent, parent.getString(R.string.end_time_before_start), Toast.LENGTH_SHORT).show();	
	}
	
	@Override
	public boolean onDown(MotionEvent event) {
		// Records the starting cell for onScroll and treats the input as valid until a check below
		// fails.
		endViewNumber = getViewNumber( event );
		markMode = true;
		lastInputOk = true;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getStartOfTappedDay(event));
		
		// Accepts the day when there is no lower bound, when the day is on or after
		// eventStartTime, or in mode 0 whatever the bound; the picker then moves to the day's
		// month.
		if( eventStartTime == 0 || (eventStartTime > 0 && cal.getTimeInMillis() >= eventStartTime ) || mode == 0){
			// if mode == 0 allow marking even when further forward than end date (start mode)						
			setSelectedDate(cal.get(Calendar.YEAR ), cal.get(Calendar.MONTH ), cal.get(Calendar.DAY_OF_MONTH), mode);
			
			// reload not necessary, only update date selection
			if( monthView != null )
				monthView.setReloadEntries(false);
			parent.setPickerDate(cal.get(Calendar.YEAR ), cal.get(Calendar.MONTH));
			invalidate();
		} else {
			endTimeBeforeStartTime();
		}
		// onTouch discards this return value.
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// are we still dragging the same date?
		if( markMode ){
			int modeNumber = getViewNumber( e2 );
			if( modeNumber != endViewNumber ){
				endViewNumber = modeNumber;
				
				Calendar currentSelection = Calendar.getInstance();
				currentSelection.setTimeInMillis(getStartOfTappedDay(e2));
				
				// Same acceptance rule as onDown; a rejected cell shows the toast and blocks
				// saving when the finger lifts.
				if( eventStartTime == 0 || (eventStartTime > 0 && currentSelection.getTimeInMillis() >= eventStartTime ) ||  mode == 0){
					// if mode == 0 allow marking even when further forward than end date (start mode)
					lastInputOk = true;
					Calendar cal = Calendar.getInstance();										
					cal.set(fromYear, fromMonth, fromDay, 0, 0);
					cal.set(Calendar.SECOND,0);
					cal.set(Calendar.MILLISECOND,0);
					// A day before the from date becomes the new from date, the to date stays, and
					// the new day becomes the lower bound. For example, the 5th to the 5th dragged
					// to the 2nd gives the 2nd to the 5th, a span of 3.
					if( cal.after(currentSelection) ){
						// make end picker date start picker date and set start date to new selection
						fromYear = currentSelection.get(Calendar.YEAR);
						fromMonth = currentSelection.get(Calendar.MONTH);
						fromDay = currentSelection.get(Calendar.DAY_OF_MONTH);
						if( monthView != null)
							monthView.setSelectedDate(fromYear, fromMonth, fromDay);						
						Calendar cal2 = Calendar.getInstance();	
						cal2.set( toYear, toMonth, toDay, 0, 0);
						cal2.set(Calendar.SECOND,0);
						cal2.set(Calendar.MILLISECOND,0);
						int days = Math.round( (cal2.getTimeInMillis() - currentSelection.getTimeInMillis())/86400000f );
						eventStartTime = currentSelection.getTimeInMillis();
						monthView.initDateSelection(days, eventStartTime);
					} else {
						// Otherwise the dragged day becomes the to date, and midnight of the from
						// date becomes the lower bound.
						eventStartTime = cal.getTimeInMillis();
						setSelectedDate(currentSelection.get(Calendar.YEAR ), currentSelection.get(Calendar.MONTH ), currentSelection.get(Calendar.DAY_OF_MONTH), 1);
						monthView.initDateSelection(0, eventStartTime);
					}					
					// reload not necessary, only update date selection					
					if( monthView != null )
						monthView.setReloadEntries(false);		
					invalidate();
				} else {
					endTimeBeforeStartTime();
				}
			}			
		}		
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A valid tap blocks further touches and calls saveAndFinish 100 ms later through a
		// Handler on the current thread, after this touch has been dispatched.
		if( lastInputOk ){
			no_more_touch_events  = true;
			Handler updateProgressHandler = new Handler();		
			updateProgressHandler.postDelayed(new Runnable(){
				public void run(){
					parent.saveAndFinish();
				}
			}, 100);
			return true;
		}
		return false;
	}
	
	// UNUSED OVERRIDES
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}
}
