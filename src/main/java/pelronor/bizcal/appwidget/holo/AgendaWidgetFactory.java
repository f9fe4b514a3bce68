/*
 * Supplies the rows of a scrolling agenda home-screen widget. onDataSetChanged reads this widget's
 * preferences, loads up to 40 entries starting at today's start, and flattens them day by day into
 * entryList, putting a header marker before each day that has entries. daysForEntries runs in
 * parallel and holds that day's start for every position. getViewAt then reads both lists to draw
 * either a date header or an entry row, styles it from the loaded colors and font sizes, and
 * attaches click fill-in intents. Rows can only be built after onDataSetChanged has filled the
 * lists; before that getCount reports 0.
 */
package pelronor.bizcal.appwidget.holo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Calendar;

import pelronor.bizcal.CalendarEntries;
import pelronor.bizcal.CalendarEntry;
import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.Entry;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.TaskEntry;
import pelronor.bizcal.preference.ColorPickerPreference;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AgendaWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	/**
	 * Caps how many entries are requested from the loader, not how many rows appear: each day with
	 * entries adds one more header row.
	 */
	private static final int mMaxEntries = 40;

	private int mAppWidgetId;

	private Calendar mCalendar;
	/**
	 * Mixes DayHeaderClass markers and Entry objects; index i of daysForEntries is the day-start
	 * millis for index i here, so both lists must always grow together.
	 */
	private ArrayList<Object> entryList;
	private ArrayList<Long> daysForEntries;
	/**
	 * Navigation icon for the location button, tinted with the title color and rebuilt on every
	 * refresh.
	 */
	private Bitmap mMapIcon;

	private int mHideEvents;
	private long mDayStartTime;
	private int mHideAllDay;

	private boolean mShowEndTime;
	private boolean mShowLocation;
	private boolean mUseAppFontSizes;
	/**
	 * The three sizes below are percentages applied to the matching default sizes in the Def
	 * fields.
	 */
	private int mFontSizeDay;
	private int mFontSizeTimeAndLocation;
	private int mFontSizeTitle;
	/**
	 * Defaults are the dimension in pixels divided by screen density and truncated, e.g. 28px at
	 * density 2.0 gives 14.
	 */
	private int mFontSizeDayDef;
	private int mFontSizeTimeAndLocationDef;
	private int mFontSizeTitleDef;
	private int mTextColorDay;
	private int mTextColorTitle;
	private int mTextColorTimeAndLocation;
	private int mColorSize;
	private boolean mUseAppCalendars;

	private Context mContext;

	public AgendaWidgetFactory(Context context, int appWidgetId) {
		super();

		Log.d("LOGGA", "AgendaWidgetFactory: id: "+appWidgetId);

		mContext = context;
		mAppWidgetId = appWidgetId;
		
    	Resources res = context.getResources();
    	
    	// Pixel side length of the square color marker bitmap drawn for each entry.
    	mColorSize = (int)res.getDimension(R.dimen.holo_widget_textsize_small);

    	float pixelDensity = res.getDisplayMetrics().density;

    	mFontSizeDayDef = (int) (res.getDimension(R.dimen.holo_widget_textsize_small) / pixelDensity);
    	mFontSizeTimeAndLocationDef = (int) (res.getDimension(R.dimen.holo_widget_textsize_tiny) / pixelDensity);
    	mFontSizeTitleDef = (int) (res.getDimension(R.dimen.holo_widget_textsize_small) / pixelDensity);
	}

	@Override
	public void onCreate() {
	}

	@Override
	public int getCount() {
		if(entryList!=null) return entryList.size();
		else return 0;
	}
	

	@Override
	public long getItemId(int position) {
		// Positions double as ids, which is why hasStableIds reports false.
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_holo_agenda_listitem);

		String eventId = null;
		String eventLocation = null;

		// An exact class comparison tells header markers from entries; everything else in the list
		// is cast to Entry.
		Object obj = entryList.get(position);
        long entryTime = daysForEntries.get(position).longValue();
        if(obj.getClass().equals(DayHeaderClass.class)){
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(entryTime);

			String dateStr;
			// Header labels rely on exact millis equality: today's start gives "today", the start
			// of the next day gives "tomorrow", and any other day is formatted as a date.
			if(cal.getTimeInMillis()==mDayStartTime) {
				dateStr = mContext.getString(R.string.menu_today);
			} else if(cal.getTimeInMillis()==CalendarUtils.getStartOfNextDay(mDayStartTime)) {
				dateStr = mContext.getString(R.string.tomorrow);
			} else {
				dateStr = CalendarUtils.getDateAsString(cal.getTimeInMillis(), 1, mContext);
			}

			row.setTextViewText(R.id.widget_agenda_event_header_title, dateStr);

			row.setViewVisibility(R.id.widget_agenda_event_header_title, View.VISIBLE);
			
			// The same layout serves headers and entries, so every view the other kind uses has to
			// be hidden explicitly.
			row.setViewVisibility(R.id.widget_agenda_event_title, View.GONE);
			row.setViewVisibility(R.id.widget_agenda_event_time, View.GONE);
			row.setViewVisibility(R.id.widget_agenda_event_color, View.GONE);
			row.setViewVisibility(R.id.widget_agenda_event_location, View.GONE);

        }else{
	        Entry entry = (Entry) entryList.get(position);
	        
	        String tempStr="";
	        
	        if(!entry.getAllDayFlag()){
	        	// Mode 1 includes the end time and mode 0 only the start; the row's day start is
	        	// passed so the text is built relative to that day.
	        	if(mShowEndTime) tempStr = entry.getTimeString(1, entryTime, Settings.getInstance(mContext).getTimeFormat());
	        	else tempStr = entry.getTimeString(0, entryTime, Settings.getInstance(mContext).getTimeFormat());
	        }else{
	        	tempStr = mContext.getString(R.string.alldayCheckBox).toLowerCase();
	        }
        	
        	eventLocation = entry.getLocation();
	        // With a location the text becomes, for example, "10:00, Room 4" and the map icon is
	        // shown; otherwise the icon is hidden.
	        if(mShowLocation&&eventLocation!=null){
	            tempStr = tempStr + ", " + entry.getLocation();
	            row.setImageViewBitmap(R.id.widget_agenda_event_location, mMapIcon);
	        	row.setViewVisibility(R.id.widget_agenda_event_location, View.VISIBLE);
	        } else row.setViewVisibility(R.id.widget_agenda_event_location, View.GONE);
	        
			row.setViewVisibility(R.id.widget_agenda_event_time, View.VISIBLE);
	        row.setTextViewText(R.id.widget_agenda_event_time, tempStr);
	
	        row.setTextViewText(R.id.widget_agenda_event_title, entry.getTitle());
	
	        Bitmap bm = Bitmap.createBitmap(mColorSize, mColorSize, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bm);
	        Paint paint = new Paint();
	        paint.setAntiAlias(true);
	
	        paint.setColor(entry.getColor());
	
	        // Calendar entries get a filled square; tasks get an outline whose stroke is a fifth
	        // of the side (20px gives 4px) and their time line is hidden.
	        if(entry instanceof CalendarEntry){
	        	paint.setStyle(Paint.Style.FILL);
	        }else if(entry instanceof TaskEntry){
	        	row.setViewVisibility(R.id.widget_agenda_event_time, View.GONE);
	        	paint.setStyle(Paint.Style.STROKE);
	        	paint.setStrokeWidth(mColorSize/5f);
	        }
	
	        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
	        row.setImageViewBitmap(R.id.widget_agenda_event_color, bm);
	
	        row.setViewVisibility(R.id.widget_agenda_event_color, View.VISIBLE);
	        
	        row.setViewVisibility(R.id.widget_agenda_event_header_title, View.GONE);
	        row.setViewVisibility(R.id.widget_agenda_event_title, View.VISIBLE);

			// Any entry that is not a CalendarEntry is cast to TaskEntry, so the list may only
			// hold these two kinds.
			if (entry instanceof CalendarEntry) {
				eventId = entry.getEventId();
			}else{
				eventId = ((TaskEntry) entry).getOriginalTasksId();
			}
        }

    	// Colors and text sizes are set on all views, including hidden ones, so the choice does
    	// not depend on row kind.
    	row.setInt(R.id.widget_agenda_event_header_title, "setTextColor", mTextColorDay);
		// Size equals default times percentage; a default of 14 at 50 percent gives 7.
		row.setFloat(R.id.widget_agenda_event_header_title, "setTextSize", mFontSizeDayDef * (mFontSizeDay/100f));

        row.setInt(R.id.widget_agenda_event_title, "setTextColor", mTextColorTitle);
		row.setFloat(R.id.widget_agenda_event_title, "setTextSize", mFontSizeTitleDef * (mFontSizeTitle/100f));

        row.setInt(R.id.widget_agenda_event_time, "setTextColor", mTextColorTimeAndLocation);
		row.setFloat(R.id.widget_agenda_event_time, "setTextSize", mFontSizeTimeAndLocationDef * (mFontSizeTimeAndLocation/100f));

	    Intent fillInIntent = new Intent();

		Bundle extras = new Bundle();
		String launchEvenData;
		// Entry rows launch with "5,<id>,<day millis>"; headers, and entries whose id is null,
		// fall back to "2,<day millis>".
		if (eventId != null) {
			launchEvenData = "5," + eventId+","+entryTime;
			// The location icon gets its own fill-in intent flagging a maps launch with the
			// location text.
			if(mShowLocation && eventLocation !=null) {
				Bundle locationExtras = new Bundle();
				locationExtras.putBoolean("start.the.google.maps.intent", true);
				locationExtras.putString("alternativeLauncherExtra",eventLocation);
				Intent myIntent = new Intent();
				myIntent.putExtras(locationExtras);
				row.setOnClickFillInIntent(R.id.widget_agenda_event_location, myIntent);
			}
		}else{
			launchEvenData = "2,"+String.valueOf(entryTime);
		}
	    extras.putString("alternativeLauncherExtra", launchEvenData);
        fillInIntent.putExtras(extras);
        row.setOnClickFillInIntent(R.id.widget_agenda_item, fillInIntent);

		return(row);
	}

	@Override
	public int getViewTypeCount() {
		// Only one row layout is used; header and entry differ just by view visibility.
		return(1);
	}

	@Override
	public boolean hasStableIds() {
		return(false);
	}

	@Override
	public void onDataSetChanged() {
		// Each widget instance keeps its settings in its own private preferences file named after
		// its widget id.
		SharedPreferences prefs = mContext.getSharedPreferences("Widget"+ mAppWidgetId, Context.MODE_PRIVATE);
		mUseAppCalendars = prefs.getBoolean("use_app_calendars", true);

		Settings settings = Settings.getInstance(mContext);
        // Events are synced only when the app's calendars are configured and this widget uses
        // them.
        if(!settings.needCalendarConfig() && mUseAppCalendars) {
            CalendarEntries.checkSyncEvents(mContext,true,true);
        }

        mShowEndTime = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, "holo_widget_show_end_time", mAppWidgetId, true);

		mShowLocation = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, "holo_widget_show_location", mAppWidgetId, true);

		String tempString = WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_hide_events_when", mAppWidgetId, "1");
		// List preferences are stored as strings; a non-numeric value makes parseInt throw
		// NumberFormatException.
		mHideEvents = Integer.parseInt(tempString);

        tempString = WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_hide_all_day", mAppWidgetId, "0");
        mHideAllDay = Integer.parseInt(tempString);

		mTextColorDay = WidgetPreferenceUtils.getColorPickerPreferenceValue(mContext, "holo_widget_widget_color_text_day", mAppWidgetId, 0x80ffffff);
		mTextColorTitle = WidgetPreferenceUtils.getColorPickerPreferenceValue(mContext, "holo_widget_widget_color_text_title", mAppWidgetId, Color.WHITE);
		mTextColorTimeAndLocation = WidgetPreferenceUtils.getColorPickerPreferenceValue(mContext, "holo_widget_widget_color_text_timeandlocation", mAppWidgetId, 0x80ffffff);

        // setup fontsizes
        mUseAppFontSizes = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, "holo_widget_fontsizes_likeapp", mAppWidgetId, false);
        // Font percentages come either from the app's agenda settings or from this widget's own
        // seek bars, which default to 50.
        if(mUseAppFontSizes) {
        	mFontSizeDay = settings.getFontAgendaDate();
        	mFontSizeTimeAndLocation = settings.getFontAgendaTime();
            mFontSizeTitle = settings.getFontAgendaTitle();
        }else{
        	mFontSizeDay = WidgetPreferenceUtils.getSeekBarPreferenceValue(mContext, "holo_widget_fontsizes_day", mAppWidgetId, 50);
        	mFontSizeTimeAndLocation = WidgetPreferenceUtils.getSeekBarPreferenceValue(mContext, "holo_widget_fontsizes_timeandlocation", mAppWidgetId, 50);
        	mFontSizeTitle = WidgetPreferenceUtils.getSeekBarPreferenceValue(mContext, "holo_widget_fontsizes_title", mAppWidgetId, 50);
        }

		Resources res = mContext.getResources();
		int icon_target_size = (int) res.getDimension(R.dimen.touch_target_min_small);
		// The icon is sized to the minimum touch target and recolored to match the title text.
		mMapIcon = ColorPickerPreference.flattenExtensionIcon(res.getDrawable(R.drawable.action_config_navigateto_dark), mTextColorTitle, icon_target_size);

		mCalendar = Calendar.getInstance();
		// mCalendar starts exactly at today's start, which is what lets the header comparisons in
		// getViewAt match "today".
		mDayStartTime = CalendarUtils.getStartOfToday();
        mCalendar.setTimeInMillis(mDayStartTime);

		// START to load events
        int entriesCount = mMaxEntries;
        int day = 0;

		CalendarEntries entries = CalendarEntries.loadScrollingAgendaData(mCalendar.getTimeInMillis(), mHideEvents, mHideAllDay, entriesCount, mContext, mUseAppCalendars, mAppWidgetId);

		entryList = new ArrayList<>();
		daysForEntries = new ArrayList<>();

        // The loop stops at the begin time of the last loaded entry; with no entries it stays 0,
        // which is earlier than today, so nothing is added.
        long lastDayToShow = 0;
        ArrayList<Entry> dayEntries = entries.getAllEntries();
        if(dayEntries.size()>0){
            Entry e = dayEntries.get(dayEntries.size()-1);
			lastDayToShow = e.getBegin();
        }
		// Walks one day at a time, never more than 365 days, asking the loader for each date's
		// entries.
		while(mCalendar.getTimeInMillis()<=lastDayToShow && day < 365){
			dayEntries = entries.getDayEntries(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
			// Days without entries get no header, so the list has no empty days.
			if(dayEntries.size()>0) {
				DayHeaderClass h = new DayHeaderClass();
				// The header and each of that day's entries record the same day start, keeping
				// both lists aligned.
				daysForEntries.add(mCalendar.getTimeInMillis());

				entryList.add(h);
				entryList.addAll(dayEntries);
                for (int i=0;i<dayEntries.size();i++){
                    daysForEntries.add(mCalendar.getTimeInMillis());
                }
			}
			// Adding a day can land off midnight around a clock change; the checks below snap it
			// back to midnight.
			mCalendar.add(Calendar.DAY_OF_YEAR, 1);
			day++;
			// fix for daylight saving
			if(mCalendar.get(Calendar.HOUR_OF_DAY)==23){
				mCalendar.add(Calendar.DAY_OF_YEAR, 1);
				mCalendar.set(Calendar.HOUR_OF_DAY,0);
			}else if(mCalendar.get(Calendar.HOUR_OF_DAY)==1)mCalendar.set(Calendar.HOUR_OF_DAY,0);
		}
	}

	@Override
	public void onDestroy() {
	}
	
	/**
	 * Empty marker object that stands for a date header row in entryList.
	 */
	private class DayHeaderClass {
		public DayHeaderClass() {
		}
	}
}
