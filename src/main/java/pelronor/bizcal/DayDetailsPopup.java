/*
 * Shows a popup listing one day's entries, sized from measured text and placed above or below the
 * tapped day. Both constructors set the day's time, the settings and the size caps.
 * initPopupWindow then inflates the layout and measures the header and every entry title to
 * estimate the width and height. It clamps both to the caps and attaches a DayDetailsListAdapter.
 * show or showInYearView must follow construction because they read the size set there, and show
 * also needs monthDay, which only the month constructor sets. A single tap on the popup opens the
 * day in a full view through showDay.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class DayDetailsPopup extends PopupWindow implements GestureDetector.OnGestureListener {

    /**
     * Set only by the month-view constructor; it stays null when the popup is built from the year
     * view, so only showInYearView suits that case.
     */
    private MonthDay monthDay;
    private Activity parentActivity;
    private Context context;
    /**
     * Pixel caps applied at the very end of initPopupWindow, after the text-based estimate.
     */
    private int max_width ;
    private int max_height;
    /**
     * Smallest width that still fits the combined weekday and date header, plus padding.
     */
    private float min_width;
    /**
     * Day in milliseconds, used for the header text, for the all-day checks on entries and as the
     * day opened by showDay.
     */
    private long time;
    private Settings settings;
	private ListView dayDetails;
	private DayDetailsListAdapter dayDetailsListAdapter;
	private GestureDetector gestureDetector;

    public DayDetailsPopup(MonthActivity parentActivity, MonthDay monthDay){
    	super(parentActivity.getApplicationContext());
        this.monthDay = monthDay;
        this.parentActivity = parentActivity;
        context = parentActivity.getApplicationContext();
        time = monthDay.getTimeInMillis();

		settings = Settings.getInstance(parentActivity);
		// Both branches give the same cap of 6.9 day-cell widths, so a 100 px cell caps the popup
		// at 690 px.
		if (settings.getTimeFormat()) {
			max_width = (int)Math.round(monthDay.getWidth() * 6.9);
		}
		else {
			max_width = (int)Math.round(monthDay.getWidth() * 6.9);
		}
				
        // Orientation 1 is portrait; both cases allow three day-cell heights.
        if (context.getResources().getConfiguration().orientation == 1) {
        	// in portrait mode
        	max_height = monthDay.getHeight() * 3;
        }
        else {
        	// in landscape mode
        	max_height = monthDay.getHeight() * 3;
        }
        initPopupWindow(monthDay.getCalendarData());
    }
    
    public DayDetailsPopup(YearActivity parentActivity, long time, ArrayList entries, int headerHeight, float pixelPerMonth){
    	super(parentActivity.getApplicationContext());
        this.parentActivity = parentActivity;
        context = parentActivity.getApplicationContext();
        this.time = time;
        
		settings = Settings.getInstance(parentActivity);
		DisplayMetrics metrics = new DisplayMetrics();
		this.parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Year view caps width at 95% of the screen, e.g. 1080 px gives 1026 px.
		max_width = Math.round(metrics.widthPixels * 0.95f);
		// Half of the height left after the header and half a month block, e.g. (1920 - 200 -
		// 400/2) * 0.5 = 760 px.
		max_height = Math.round((metrics.heightPixels - headerHeight - pixelPerMonth / 2) * 0.5f);

        initPopupWindow(entries);
    }

    private void initPopupWindow(ArrayList entries){

        LayoutInflater inflater = (LayoutInflater)parentActivity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.day_details, null, false);

    	// The content is set before sizing; width and height are only set once the measuring below
    	// is done.
    	setContentView(layout);
        float height;
        float width;

		DisplayMetrics metrics = new DisplayMetrics();

		parentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        TextView header_day = (TextView) layout.findViewById(R.id.dateText_day);
        TextView header_date = (TextView) layout.findViewById(R.id.dateText_date);
        String view_day_header_day = DateUtils.formatDateTime(parentActivity, time, DateUtils.FORMAT_SHOW_WEEKDAY).toUpperCase();        
        String view_day_header_date = DateUtils.formatDateTime(parentActivity, time, DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR);        
        // header_day briefly holds weekday and date joined so its bounds measure the full header
        // width; the two parts are split back out after measuring.
        String view_day_header = view_day_header_day+view_day_header_date;
        header_day.setText(view_day_header);
        
        // This view is never filled here; its paint serves as the measuring paint for entry titles
        // and time text.
        TextView dummy_text_view = (TextView) layout.findViewById(R.id.dummyTextView);
        
        Paint p = dummy_text_view.getPaint();
		Rect bounds = new Rect();
        
        // Font setting is a percentage, e.g. 150 turns a 20 px text size into 30 px; scaling must
        // happen before any bounds are measured below.
        if (settings.getFontMonthPopup() != 100) {
			header_day.getPaint().setTextSize(
					(header_day.getPaint().getTextSize() * settings
							.getFontMonthPopup()) / 100);
			header_date.getPaint().setTextSize(
					(header_date.getPaint().getTextSize() * settings
							.getFontMonthPopup()) / 100);
			p.setTextSize((p.getTextSize() * settings.getFontMonthPopup()) / 100);

        }
        
	    header_day.getPaint().getTextBounds(view_day_header, 0, view_day_header.length(), bounds );
	    
	    // High-density screens use dp-based padding of 5 and 4; others use a fixed 8 px, and both
	    // then get another 5 dp.
	    if (metrics.density >= 3) {
	        height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
	        width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
	    }
	    else {
	    	height = 8f;
	    	width = 8f;
	    }
		height = height + TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
		width = width + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
		// Above 100% the vertical padding grows by percent/400, e.g. 200% multiplies it by 1.5.
		if (settings.getFontMonthPopup() > 100) height = height * (1 + ((float) settings.getFontMonthPopup() / 400));

		// Height starts as one header line plus padding; entry lines are added below.
		float popup_height = header_day.getPaint().getFontSpacing() + height;
		header_day.setText(view_day_header_day);
		header_date.setText(view_day_header_date);
        // bounds still holds the combined header measured before the split, so the minimum width
        // covers both parts side by side.
        min_width = bounds.width() + width + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);

	    // A sample time range sets the width reserved for the time column; the 24-hour format
	    // needs no am/pm suffix.
	    String timeText = "00:00am-00:00am";
        if (settings.getTimeFormat()) {
            timeText = "00:00-00:00";
        }
	    p.getTextBounds(timeText, 0, timeText.length(), bounds );        
	    
	    int time_width = bounds.width();
	    // times is the time column plus 24 dp of spacing; max_width_time is the time width less 14
	    // dp and is used to correct task widths.
	    float times = time_width + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
	    int max_width_time = Math.round(bounds.width() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, metrics));

	    int popup_width_temp = 0;

	    CalendarEntry entry;
	    Entry entry2;
        // The raw list is cast element by element, so each element must be an Entry; entries that
        // are neither calendar entries nor tasks add only a plain row height below.
        for (Object entry3 : entries) {
            entry2 = (Entry) entry3;

            if (entry2 instanceof CalendarEntry) {
                entry = (CalendarEntry) entry2;
                p.getTextBounds(entry.getTitle(), 0, entry.getTitle().length(), bounds);
                int width_temp = bounds.width();
                // All-day calendar entries show no time, so their title may use the time column's
                // width.
                if (entry.isAllDay(time)) {
                    width_temp = width_temp - time_width;
                }
                if (width_temp > popup_width_temp) {
                    popup_width_temp = width_temp;
                }
                // When title plus time column overflow max_width, extra wrapped lines are added,
                // e.g. max_width 600, times 200, width2 800 gives (1 + 200/400) = 1.5 lines of
                // font spacing.
                float width2 = width_temp + times;
                if (width2 > max_width) {
                    float add = (1 + (width2 - max_width)
                            / (max_width - times)) * p.getFontSpacing();
                    popup_height = popup_height + add;
                }
            } else if (entry2 instanceof TaskEntry) {

                String title = entry2.getTitle();
                // Tasks reduce their measured title width by this correction; timed tasks subtract
                // half the time width less than all-day tasks.
                int correct = 0;
                if (!entry2.getAllDayFlag()) {
                    correct = max_width_time - time_width / 2;
                } else {
                    correct = max_width_time;
                }

                p.getTextBounds(title, 0, title.length(), bounds);

                int width_temp = bounds.width() - correct;
                if (width_temp > popup_width_temp) {
                    popup_width_temp = width_temp;
                }

                // Overflow for tasks uses the corrected title and the time column minus the same
                // correction.
                float width2 = bounds.width() - correct + (times - correct);
                if (width2 > max_width) {
                    float add = (1 + (width2 - max_width)
                            / (max_width - (times - correct)))
                            * p.getFontSpacing();
                    popup_height = popup_height + add;
                }
            }
        }
		
        // Width is time column + widest title + 8 dp, then clamped; the max check comes second, so
        // max_width wins when min_width is larger.
        float popup_width =  (times +  popup_width_temp + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics));        
        if (popup_width < min_width)  popup_width = min_width;
        if (popup_width > max_width)  popup_width = max_width;
        
        // Per-row padding: floor(21 / textSize) is 1 for a 14 px text and 0 once the text is
        // larger than 21 px, plus 1 and 4 dp.
        height = 1 + ((float)Math.floor((21 / p.getTextSize()))) + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
        if (settings.getFontMonthPopup() > 100) {
        	height = height * (1 + ((float)settings.getFontMonthPopup()/400));

        }


        // Each entry adds one line plus row padding, and 5 dp goes to the bottom; the total is
        // then capped at max_height.
        popup_height = popup_height + (entries.size() * (p.getFontSpacing() + height)) + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

        if (popup_height > max_height) popup_height = max_height;
        
        setWidth(Math.round(popup_width));
        setHeight(Math.round(popup_height));
        
        setFocusable(false);
        
        dayDetails = (ListView) layout.findViewById(R.id.dayDetailsListView);
        dayDetails.setFooterDividersEnabled(false);
        dayDetails.setFocusable(false);
        dayDetails.setDividerHeight(1);
        // The adapter gets the same list and day time that were measured above.
        dayDetailsListAdapter = new DayDetailsListAdapter(parentActivity, entries, time);
        dayDetails.setAdapter(dayDetailsListAdapter);
        dayDetails.setScrollbarFadingEnabled(false);
        
        // The interceptor only feeds the gesture detector and returns false, so the popup keeps
        // its normal touch handling.
        setTouchInterceptor(dayDetailsOnTouchListener);
      	gestureDetector = new GestureDetector(this);

    }
    
    /**
     * Puts the popup above the day cell with its right edge on the cell's right edge, or below the
     * cell if the top would reach into the header, e.g. a cell at (500, 800) 100 px wide with a
     * 690x300 popup gives y 500 and x -90, clamped to 0.
     */
    public void show(MonthLayout monthLayout, int headerHeight){
        int[] dayPos = new int[2];
        monthDay.getLocationOnScreen(dayPos);
        int x = 0; 
        int y = dayPos[1] - getHeight(); 
        
        if (y < headerHeight) {
            y = dayPos[1] + monthDay.getHeight(); 
            setAnimationStyle(R.style.Animation_DropDownDown);

        }
        else {
            setAnimationStyle(R.style.Animation_DropDownUp);
        }

        x = dayPos[0] - getWidth() + monthDay.getWidth(); 
        if (x < 0) {
        	x = 0;
        }
        
        // Any exception from showing is swallowed, so a failed show leaves no popup on screen.
        try {
		    showAtLocation(monthLayout, Gravity.NO_GRAVITY, x, y);
        }
        catch (Exception e) {
        	
        }
        
    }

    /**
     * Same placement as show, but from cell bounds passed in by the year view instead of a
     * MonthDay.
     */
    public void showInYearView(YearView yearViewLayout, int dayX, int dayY, int dayWidth, int dayHeight, int headerHeight){
        int x = 0; 
        int y = dayY - getHeight(); 
        
        if (y < headerHeight) {
            y = dayY + dayHeight; 
            setAnimationStyle(R.style.Animation_DropDownDown);

        }
        else {
            setAnimationStyle(R.style.Animation_DropDownUp);
        }

        x = dayX - getWidth() + dayWidth; 
        if (x < 0) {
        	x = 0;
        }
        
        try {
		    showAtLocation(yearViewLayout, Gravity.NO_GRAVITY, x, y);
        }
        catch (Exception e) {
        	
        }
        
    }

    private View.OnTouchListener dayDetailsOnTouchListener = new View.OnTouchListener(){
        public boolean onTouch(View v, MotionEvent event){
       		gestureDetector.onTouchEvent(event);
            return false;    
        }
    };

    public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Any single tap opens the day; the returned true is not used, since the interceptor always
	 * returns false.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		showDay();

		return true;
	}
	
    /**
     * Only milliseconds are cleared, so the passed time keeps its hour and minute; the settings
     * choose between a day view and a one-day week view, each with its own extra key.
     */
    public void showDay(){
        Calendar startTime = Calendar.getInstance(TimeZone.getDefault());
        startTime.setTimeInMillis(time);
        startTime.set(Calendar.MILLISECOND, 0);

        if (!settings.getPopupOpensWeekView()) {
            Intent calendarIntent = new Intent(parentActivity, DayActivity.class);
            calendarIntent.putExtra("dayStartTime", startTime.getTimeInMillis());
            parentActivity.startActivity(calendarIntent);
        }
        else {
            Intent calendarIntent = new Intent(parentActivity, WeekActivity.class);
            calendarIntent.putExtra("startTime", startTime.getTimeInMillis());
            calendarIntent.putExtra("daysToShow", 1);
            parentActivity.startActivity(calendarIntent);
        }
        
    }
}
