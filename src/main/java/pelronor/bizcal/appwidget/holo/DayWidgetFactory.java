/*
 * Supplies the rows of a home-screen widget that lists entries loaded from today onward.
 * onDataSetChanged reads this widget's preferences, refreshes today's start, and replaces
 * mDayEvents with the entries returned by WidgetProvider.loadDataDay. getViewAt draws a color
 * square and a title for each entry, a time and location line for calendar entries, and for
 * entries on a later day a "+n" offset or a short date. mCalendar is reused as scratch space while
 * rows are built.
 */
package pelronor.bizcal.appwidget.holo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import pelronor.bizcal.CalendarEntries;
import pelronor.bizcal.CalendarEntry;
import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.Entry;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.TaskEntry;
import pelronor.bizcal.WidgetProvider;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class DayWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context mContext;
	private int mAppWidgetId;

	/**
	 * Starts empty so getCount returns 0 before the first refresh; each refresh swaps in a new
	 * list.
	 */
	private ArrayList<Entry> mDayEvents = new ArrayList<Entry>();
	private Calendar mCalendar;
	private long mDayStartTime;
	
	private int mDateFormat;
	private int mDayWidgetShows;
	
	private int mHideEvents;
	private boolean mShowEndTime;
	private boolean mShowLocation;
	private int mHideAllDay;
	
	private int mWidgetDateStarts, mWidgetItemStarts;
	
	/**
	 * Milliseconds in a 24-hour day, used to turn the gap between day starts into a day count.
	 */
	private final static long mMillisPerDay = 86400000;
	private int mColorSize;
	private boolean mUseAppCalendars;

	public DayWidgetFactory(Context context, int appWidgetId) {
		super();
		this.mContext = context;
        this.mAppWidgetId = appWidgetId;
        // Today's start is taken when the factory is built and taken again on every refresh.
        mCalendar = Calendar.getInstance();
        mDayStartTime = CalendarUtils.getStartOfToday();
    	mCalendar.setTimeInMillis(mDayStartTime);

    	// Pixel side length of the color square, rounded to whole pixels.
    	mColorSize = context.getResources().getDimensionPixelSize(R.dimen.holo_widget_textsize_small);
	}

	public void onCreate() {
	}

	public void onDestroy() {
	}

	public int getCount() {
		if(mDayEvents!=null) return mDayEvents.size();
		else return 0;
	}

	public RemoteViews getViewAt(int pos) {
		RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_holo_day_listitem);
		
	    Entry entry = mDayEvents.get(pos);

		Bitmap bm = Bitmap.createBitmap(mColorSize, mColorSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setColor(entry.getColor());

        // As in the agenda rows: calendar entries are filled, tasks are outlined with a stroke of
        // a fifth of the side, and any other kind keeps Paint's default fill style.
        if(entry instanceof CalendarEntry){
        	paint.setStyle(Paint.Style.FILL);
        }else if(entry instanceof TaskEntry){
        	paint.setStyle(Paint.Style.STROKE);
        	paint.setStrokeWidth(mColorSize/5f);
        }

        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        row.setImageViewBitmap(R.id.widget_day_event_color, bm);
        
		String tempStr = "";
		// A null title leaves the title view empty instead of showing "null".
		if(entry.getTitle()!=null) tempStr = tempStr + entry.getTitle();
		row.setTextViewText(R.id.widget_day_event_title, tempStr);
		
		if(entry instanceof CalendarEntry){
			// Only calendar entries show the time and location line; task rows hide it.
			row.setViewVisibility(R.id.widget_day_time_and_location_layout, View.VISIBLE);

		    if(!entry.getAllDayFlag()){
		        // The reference time passed to getTimeString is the start of the day the entry
		        // begins on.
		        mCalendar.setTimeInMillis(CalendarUtils.getStartOfDay(entry.getBegin()));
		        long time = mCalendar.getTimeInMillis();

		        if(mShowEndTime) tempStr = entry.getTimeString(1, time,Settings.getInstance(mContext).getTimeFormat());
		        else tempStr = entry.getTimeString(0, time,Settings.getInstance(mContext).getTimeFormat());
		    }else{
		    	tempStr = mContext.getResources().getString(R.string.alldayCheckBox).toLowerCase();
		    }

		    if(mShowLocation && entry.getLocation()!=null){
		    	tempStr = tempStr +", "+entry.getLocation();
		    }  
		    
		    row.setTextViewText(R.id.widget_day_event_time, tempStr);
		}else if(entry instanceof TaskEntry){
			row.setViewVisibility(R.id.widget_day_time_and_location_layout, View.GONE);
		}
		
		// entries on a later day show their distance or date
		if(!CalendarUtils.isSameDay(mDayStartTime, entry.getBegin()) && mDayStartTime < entry.getBegin()){
				tempStr = "";
				// Format 0 rounds the day gap, so two days ahead gives 172800000 / 86400000 =
				// "+2", and a 23-hour gap across a clock change still rounds to "+1".
				switch(mDateFormat){
					case 0: tempStr = tempStr + "+" + String.valueOf(Math.round(Float.valueOf(CalendarUtils.getStartOfDay(entry.getBegin())-mDayStartTime).floatValue()/mMillisPerDay));
							break;
					// Formats 1 and 2 show the begin date as "dd.MM." or "MM/dd" in the default
					// locale; any other value leaves the label empty.
					case 1: SimpleDateFormat date_format = new SimpleDateFormat("dd.MM.");
							tempStr = tempStr + date_format.format(entry.getBegin());
							break;
					case 2: date_format = new SimpleDateFormat("MM/dd");
							tempStr = tempStr + date_format.format(entry.getBegin());
							break;
				}
	
				// Calendar entries show the label in its own view; tasks show it beside the title.
				if(entry instanceof CalendarEntry){
			    	row.setTextViewText(R.id.widget_day_event_plus, tempStr);
			    	row.setViewVisibility(R.id.widget_day_event_plus, View.VISIBLE);
			    	row.setViewVisibility(R.id.widget_day_event_title_plus, View.GONE);
				}else if(entry instanceof TaskEntry){
					row.setTextViewText(R.id.widget_day_event_title_plus, tempStr);
					row.setViewVisibility(R.id.widget_day_event_title_plus, View.VISIBLE);
					row.setViewVisibility(R.id.widget_day_event_plus, View.GONE);
				}
		}else{
			// Entries from today or earlier show neither label.
			row.setViewVisibility(R.id.widget_day_event_plus, View.GONE);
			row.setViewVisibility(R.id.widget_day_event_title_plus, View.GONE);
		}
		
		return(row);
	}

	public RemoteViews getLoadingView() {
		return(null);
	}

	public int getViewTypeCount() {
		return(1);
	}

	public long getItemId(int pos) {
		return(pos);
	}

	public boolean hasStableIds() {
		return(false);
	}

	public void onDataSetChanged() {      
		// Reads the same per-widget preferences file as the agenda widget.
		SharedPreferences prefs = mContext.getSharedPreferences("Widget"+mAppWidgetId, Context.MODE_PRIVATE);
		mUseAppCalendars = prefs.getBoolean("use_app_calendars", true);

		Settings settings = Settings.getInstance(mContext);
        if(!settings.needCalendarConfig() && mUseAppCalendars) {
            CalendarEntries.checkSyncEvents(mContext,true,true);
        }
		
        // The "shows" value is passed to loadDataDay together with the hide settings below.
        String tempString = WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_day_widget_shows", mAppWidgetId,"3");
        mDayWidgetShows = Integer.parseInt(tempString);

		mShowEndTime = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, "holo_widget_show_end_time", mAppWidgetId, true);
		mShowLocation = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, "holo_widget_show_location", mAppWidgetId, true);

        tempString = WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_day_dateformat", mAppWidgetId, "0");
        mDateFormat = Integer.parseInt(tempString);

        tempString = WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_hide_events_when", mAppWidgetId, "1");
        mHideEvents = Integer.parseInt(tempString);

        tempString = WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_hide_all_day", mAppWidgetId, "0");
        mHideAllDay = Integer.parseInt(tempString);

        tempString = WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_day_widget_date_starts", mAppWidgetId, "5");
        mWidgetDateStarts = Integer.parseInt(tempString);

        tempString = WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_day_widget_item_starts", mAppWidgetId, "5");
        mWidgetItemStarts = Integer.parseInt(tempString);

		// Today's start is refreshed on every update so the "+n" and date labels are measured from
		// the current day.
		mDayStartTime = CalendarUtils.getStartOfToday();
		mDayEvents = WidgetProvider.loadDataDay(mDayStartTime, mHideEvents, mHideAllDay, mDayWidgetShows, mContext, mUseAppCalendars, mAppWidgetId);
    }
}
