/*
 * Supplies the rows of the agenda home-screen widget's list through RemoteViews. onDataSetChanged
 * reloads the per-widget settings, loads entries from today on, and flattens them into mEntryList
 * with a day-header row before each day's entries. It keeps daysForEntries aligned with mEntryList
 * index by index. getViewAt then turns each position into either a header row (today, tomorrow or
 * a date) or an event/task row with a color swatch and time and location text. It applies the
 * colors and font sizes cached by loadSettings and optionally sets click fill-in intents.
 * loadSettings must run before rows are built, because getViewAt reads only the cached fields.
 */
package pelronor.bizcal.appwidget.holo.agenda;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

import pelronor.bizcal.CalendarEntries;
import pelronor.bizcal.CalendarEntry;
import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.Entry;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.TaskEntry;
import pelronor.bizcal.appwidget.holo.BaseWidgetFactory;
import pelronor.bizcal.appwidget.holo.WidgetPreferenceUtils;
import pelronor.bizcal.preference.ColorPickerPreference;

public class AgendaWidgetFactory extends BaseWidgetFactory {

	private Calendar mCalendar;
	/**
	 * Parallel to mEntryList: the same index holds the start-of-day millis of that row's day, as a
	 * Long.
	 */
	private ArrayList daysForEntries;
	/**
	 * Midnight today. Header rows compare their day against this value and the next day start to
	 * choose "today" or "tomorrow".
	 */
	private long mDayStartTime;
	
	/**
	 * The parsed list preference values, passed straight to loadScrollingAgendaData.
	 */
	private int mHideEvents;
	private int mHideAllDay;
	
	private boolean mShowEndTime;
	private boolean mShowLocation;
	private boolean mShowLocationBtn;
	private Bitmap mMapIcon;
	
	private int mTextColorDay;
	private int mTextColorTitle;
	private int mTextColorTimeAndLocation;

	/**
	 * Percentages applied to the matching default sizes below: size = default * value / 100.
	 */
	private int mFontSizeDay;
	private int mFontSizeTitle;
	private int mFontSizeTimeAndLocation;
	
	private boolean mUseAppFontSizes;
	
	/**
	 * Default text sizes in density-independent units, set once in the constructor.
	 */
	private int mFontSizeDayDef;
	private int mFontSizeTitleDef;
	private int mFontSizeTimeAndLocationDef;

	private boolean mUseAppCalendars;

	/**
	 * When false, getViewAt sets no click fill-in intents.
	 */
	private boolean mSetIntents;

  public AgendaWidgetFactory(Context context, int appWidgetId, boolean isSingleLineLayout, boolean setIntents) {
  	super(context, appWidgetId);
  	
  	mUseSingleLineLayout = isSingleLineLayout;
  	mSetIntents = setIntents;

  	if (isSingleLineLayout) {
      // The swatch bitmap side length comes from the small text size; the one-line layout uses its
      // own smaller-line dimension.
      mColorSize = (int) mResources.getDimension(R.dimen.holo_widget_textsize_small_oneline);
  	} else {
    	mColorSize = (int) mResources.getDimension(R.dimen.holo_widget_textsize_small);
  	}
  	
  	float density = mResources.getDisplayMetrics().density;
  	
  	// getDimension returns pixels, so dividing by density gives a density-independent value. For
  	// example, 28 px at density 2.0 gives 14, which RemoteViews later passes to setTextSize as a
  	// float.
  	mFontSizeDayDef = (int) (mResources.getDimension(R.dimen.holo_widget_textsize_small) / density);
    mFontSizeTimeAndLocationDef = (int) (mResources.getDimension(R.dimen.holo_widget_textsize_tiny) / density);
    mFontSizeTitleDef = (int) (mResources.getDimension(R.dimen.holo_widget_textsize_small) / density);
  }

  @Override
  public RemoteViews getViewAt(int position) {

    RemoteViews rv = null;

		// A fresh RemoteViews is built for each call. A position past the end of mEntryList gets
		// this layout with nothing bound.
		if (mUseSingleLineLayout) {
			rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_holo_listitem_oneline);
		} else {
			rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_holo_listitem_twolines);
		}

    if (mEntryList != null && mEntryList.size() > position) {

      String text = "";
      String event_id = null;
      String location = null;
      // The day for this row, read from the parallel list filled in onDataSetChanged.
      long dayTime = (Long)daysForEntries.get(position);
      
      if (mEntryList.get(position).getClass().equals(DayHeaderClass.class)) {
      	Calendar c = Calendar.getInstance();
      	c.setTimeInMillis(dayTime);
      	String s = null;
      	// An exact millisecond match is needed here, which holds because onDataSetChanged keeps
      	// its calendar at 00:00 when it stores day values.
      	if (c.getTimeInMillis() == mDayStartTime) {
      		s = mContext.getString(R.string.menu_today);
      	} else if (c.getTimeInMillis() == CalendarUtils.getStartOfNextDay(mDayStartTime)) {
      		s = mContext.getString(R.string.tomorrow);
      	} else {
      		// Days other than today and tomorrow use date format 1.
      		s = CalendarUtils.getDateAsString(c.getTimeInMillis(), 1, mContext);
      	}
      	rv.setTextViewText(R.id.widget_agenda_event_header_title, s);
      	rv.setViewVisibility(R.id.widget_agenda_event_header_title, View.VISIBLE);
      	rv.setViewVisibility(R.id.widget_agenda_event_title, View.GONE);
      	rv.setViewVisibility(R.id.widget_agenda_event_time, View.GONE);
    		rv.setViewVisibility(R.id.widget_agenda_event_color, View.GONE);
    		rv.setViewVisibility(R.id.widget_agenda_event_location, View.GONE);
    		rv.setViewVisibility(R.id.widget_agenda_event_location_text, View.GONE);
      } else {
      	Entry e = (Entry)mEntryList.get(position);
      	
      	if (!e.getAllDayFlag()) {
      		if (mShowEndTime) {
      			// Mode 1 gives the time string with the end time, and mode 0 gives it without,
      			// relative to this row's day.
      			text = e.getTimeString(1, dayTime, Settings.getInstance(mContext).getTimeFormat());
      		} else {
      			text = e.getTimeString(0, dayTime, Settings.getInstance(mContext).getTimeFormat());
      		}
      		
      	} else {
      		// All-day entries show the lowercased all-day label instead of a time.
      		text = mContext.getString(R.string.alldayCheckBox).toLowerCase();
      	}
      	
      	location = e.getLocation();
      	// In the two-line layout the location is appended to the time text. The one-line layout
      	// shows it in its own text view further down instead.
      	if (!mUseSingleLineLayout && mShowLocation && location != null) {
      		text += ", " + location;
      	}
      	
      	// The map button appears only in the two-line layout, and only for entries that have a
      	// location.
      	if (!mUseSingleLineLayout && mShowLocationBtn && location != null) {
    			rv.setImageViewBitmap(R.id.widget_agenda_event_location, mMapIcon);
    	    rv.setViewVisibility(R.id.widget_agenda_event_location, View.VISIBLE);
    		} else {
    	    rv.setViewVisibility(R.id.widget_agenda_event_location, View.GONE);
    		}
      	
      	if (mUseSingleLineLayout && mShowLocation && location != null) {
    			rv.setViewVisibility(R.id.widget_agenda_event_location_text, View.VISIBLE);
    			rv.setTextViewText(R.id.widget_agenda_event_location_text, location);
    		} else {
    	    rv.setViewVisibility(R.id.widget_agenda_event_location_text, View.GONE);
    		}
      	
    		rv.setTextViewText(R.id.widget_agenda_event_time, text);
      	
    		if (!mUseSingleLineLayout) {
      		rv.setViewVisibility(R.id.widget_agenda_event_time, View.VISIBLE);
      	} else {
      		// In the one-line layout an all-day entry hides its time view entirely rather than
      		// showing the label.
      		if (!e.getAllDayFlag()) {
    		  	rv.setViewVisibility(R.id.widget_agenda_event_time, View.VISIBLE);
        } else {
        	rv.setViewVisibility(R.id.widget_agenda_event_time, View.GONE);
        }
      	}
    		
      	rv.setTextViewText(R.id.widget_agenda_event_title, e.getTitle());
      	
      	// A square swatch of side mColorSize, drawn in the entry's color. Calendar entries are
      	// filled; tasks are outlined with a stroke of mColorSize / 5, so 20 px gives 4 px.
      	Bitmap b = Bitmap.createBitmap(mColorSize, mColorSize, Bitmap.Config.ARGB_8888);
    		Canvas canvas = new Canvas(b);
    		Paint paint = new Paint();
    		paint.setAntiAlias(true);
    		paint.setColor(e.getColor());
    		if (e instanceof CalendarEntry) {
    			paint.setStyle(Paint.Style.FILL);
    		} else if (e instanceof TaskEntry) {
    			// This runs after the visibility choices above, so task rows always hide the time
    			// view.
    			rv.setViewVisibility(R.id.widget_agenda_event_time, View.GONE);
    			paint.setStyle(Paint.Style.STROKE);
    			paint.setStrokeWidth(mColorSize / 5f);
    		}
    		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
    		rv.setImageViewBitmap(R.id.widget_agenda_event_color, b);
      	rv.setViewVisibility(R.id.widget_agenda_event_color, View.VISIBLE);
      	
    		// Reset the day header and event title visibility
  	  	rv.setViewVisibility(R.id.widget_agenda_event_header_title, View.GONE);
      	rv.setViewVisibility(R.id.widget_agenda_event_title, View.VISIBLE);
      	
      	// Any entry that is not a CalendarEntry is cast to TaskEntry, and its task id is used as
      	// the click id.
      	if (e instanceof CalendarEntry) {
      		event_id = e.getEventId();
      	} else {
      		event_id = ((TaskEntry)e).getOriginalTasksId();
      	}
      }

      // Colors and sizes are applied to every row, header or entry, so header rows also get the
      // day color and size.
      rv.setInt(R.id.widget_agenda_event_header_title, "setTextColor", mTextColorDay);
      // Example: a default of 14 and a percentage of 120 gives 14 * 1.2 = 16.8. The seek bar
      // default of 50 halves the default size.
      rv.setFloat(R.id.widget_agenda_event_header_title, "setTextSize", (mFontSizeDayDef * (mFontSizeDay/100f)));
      rv.setInt(R.id.widget_agenda_event_title, "setTextColor", mTextColorTitle);
      rv.setFloat(R.id.widget_agenda_event_title, "setTextSize", (mFontSizeTitleDef * (mFontSizeTitle/100f)));
  		rv.setInt(R.id.widget_agenda_event_time, "setTextColor", mTextColorTimeAndLocation);
      rv.setFloat(R.id.widget_agenda_event_time, "setTextSize", (mFontSizeTimeAndLocationDef * (mFontSizeTimeAndLocation/100f)));
  		if (mUseSingleLineLayout) {
  			rv.setInt(R.id.widget_agenda_event_location_text, "setTextColor", mTextColorTimeAndLocation);
  			rv.setFloat(R.id.widget_agenda_event_location_text, "setTextSize", (mFontSizeTimeAndLocationDef * (mFontSizeTimeAndLocation/100f)));
  		}
      
      // Update the item click
    	if (mSetIntents) {
        Intent fillInIntent = new Intent();
        Bundle extras = new Bundle();
        String option = null;
      	// Entry rows carry an id and send "5,<id>,<day millis>". Header rows have no id and send
      	// "2,<day millis>".
      	if (event_id != null) {
        	option = "5," + event_id + "," + dayTime;
          // The location button gets its own fill-in with the maps flag and the location text, so
          // clicks on it are told apart from clicks on the whole row.
          if (mShowLocationBtn && location != null) {
          	Bundle bundle = new Bundle();
          	bundle.putBoolean("start.the.google.maps.intent", true);
          	bundle.putString("alternativeLauncherExtra", location);
            Intent fillInLocationIntent = new Intent();
            fillInLocationIntent.putExtras(bundle);
            rv.setOnClickFillInIntent(R.id.widget_agenda_event_location, fillInLocationIntent);
          }
      	} else {
        	option = "2," + String.valueOf(dayTime);
      	}
      	extras.putString("alternativeLauncherExtra", option);
      	fillInIntent.putExtras(extras);
      	rv.setOnClickFillInIntent(R.id.widget_agenda_item, fillInIntent);
    	}
    }
    
    return rv;
  }

  @Override
  public void loadSettings() {
  	// Each widget instance keeps its own preferences file, named "Widget" followed by its id.
  	SharedPreferences pref = mContext.getSharedPreferences("Widget" + mAppWidgetId, Context.MODE_PRIVATE);
    mUseAppCalendars = pref.getBoolean("use_app_calendars", true);

    Settings settings = Settings.getInstance(mContext);
    
    // Check the synced events when no calendar config is needed and the app's calendars are used
  	if (!settings.needCalendarConfig() && mUseAppCalendars) {
  		// Sync events are checked only when no calendar setup is pending and the widget uses the
  		// app's calendars.
  		CalendarEntries.checkSyncEvents(mContext, true, true, true);
  	}
  	
  	mShowEndTime = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, 
  			"holo_widget_show_end_time", 
  			mAppWidgetId, 
  			true);
  	
  	mShowLocation = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, 
  			"holo_widget_show_location", 
  			mAppWidgetId, 
  			true);
  	
  	mShowLocationBtn = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, 
  			"holo_widget_show_location_btn", 
  			mAppWidgetId, 
  			true);
  	
  	// Integer.parseInt throws NumberFormatException if the stored list value is not numeric.
  	mHideEvents = Integer.parseInt(WidgetPreferenceUtils.getListPreferenceValue(mContext, 
			"holo_widget_hide_events_when", 
			mAppWidgetId, 
			"1"));
  	
  	mHideAllDay = Integer.parseInt(WidgetPreferenceUtils.getListPreferenceValue(mContext, 
  			"holo_widget_hide_all_day", 
  			mAppWidgetId, 
  			"0"));
  	
  	mTextColorDay = WidgetPreferenceUtils.getColorPickerPreferenceValue(mContext, 
			"holo_widget_widget_color_text_day", 
			mAppWidgetId, 
			0x99ffffff);
  	
  	mTextColorTitle = WidgetPreferenceUtils.getColorPickerPreferenceValue(mContext, 
			"holo_widget_widget_color_text_title", 
			mAppWidgetId, 
			0xffffffff);
  	
  	mTextColorTimeAndLocation = WidgetPreferenceUtils.getColorPickerPreferenceValue(mContext, 
			"holo_widget_widget_color_text_timeandlocation", 
			mAppWidgetId, 
			0x99ffffff);
  	// The map icon is a square of the minimum small touch-target size, tinted with the title
  	// color, so it must be rebuilt whenever that color changes.
  	int s = (int) mResources.getDimension(R.dimen.touch_target_min_small);
    mMapIcon = ColorPickerPreference.flattenExtensionIcon(
    		mResources.getDrawable(R.drawable.action_config_navigateto_dark), mTextColorTitle, s, s);

    mUseAppFontSizes = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, 
							"holo_widget_fontsizes_likeapp", 
							mAppWidgetId, 
							false);
    // With "like app" on, the app's agenda font settings replace the widget's own seek bar values,
    // which default to 50.
    if (mUseAppFontSizes) {
  		mFontSizeDay = settings.getFontAgendaDate();
  		mFontSizeTimeAndLocation = settings.getFontAgendaTime();
  		mFontSizeTitle = settings.getFontAgendaTitle();
    } else {
    	mFontSizeDay = WidgetPreferenceUtils.getSeekBarPreferenceValue(mContext,
					  			"holo_widget_fontsizes_day",
					  			mAppWidgetId,
					  			50);
    	mFontSizeTimeAndLocation = WidgetPreferenceUtils.getSeekBarPreferenceValue(mContext,
					  			"holo_widget_fontsizes_timeandlocation",
					  			mAppWidgetId,
					  			50);
    	mFontSizeTitle = WidgetPreferenceUtils.getSeekBarPreferenceValue(mContext,
					  			"holo_widget_fontsizes_title",
					  			mAppWidgetId,
					  			50);
    }
  }

  @Override
  public void onDataSetChanged() {
		// Settings are loaded first because the hide options and calendar choice are passed to the
		// data load below.
		loadSettings();

		mCalendar = Calendar.getInstance();
		// The loop starts at midnight today. Both lists are rebuilt from scratch on every data
		// change.
		mDayStartTime = CalendarUtils.getStartOfToday();
		mCalendar.setTimeInMillis(mDayStartTime);
		
		// Load some entries
		CalendarEntries calendarEntries = CalendarEntries.loadScrollingAgendaData(mCalendar.getTimeInMillis(), mHideEvents, mHideAllDay, 40, mContext, mUseAppCalendars, mAppWidgetId);
  	mEntryList = new ArrayList();
  	daysForEntries = new ArrayList();
  	
  	// The begin time of the last entry sets the upper bound of the day loop. With no entries the
  	// bound stays 0, the loop never runs, and both lists stay empty.
  	ArrayList allEntries = calendarEntries.getAllEntries();
  	long startTimeLast = 0;
  	if (allEntries.size() > 0) {
  		Entry entry = (Entry) allEntries.get(allEntries.size() - 1);
  		startTimeLast = entry.getBegin();
  	}
		while (mCalendar.getTimeInMillis() <= startTimeLast) {
			ArrayList dayEntries = calendarEntries.getDayEntries(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
			if (dayEntries.size() > 0) {
				// Each non-empty day adds one header row plus its entries. Each of those rows gets
				// one daysForEntries value, so the two lists stay the same length.
				DayHeaderClass d = new DayHeaderClass();
				daysForEntries.add(mCalendar.getTimeInMillis());
				mEntryList.add(d);
				
				mEntryList.addAll(dayEntries);
				for (int j=0; j<dayEntries.size(); j++) {
					daysForEntries.add(mCalendar.getTimeInMillis());
				}
			}
			mCalendar.add(Calendar.DAY_OF_YEAR, 1);
			// If stepping a day lands on 23:00 or 01:00 instead of midnight, the calendar is moved
			// back to 00:00 of the intended day. For example, 23:00 on day D becomes day D+1 at
			// 23:00 and then D+1 at 00:00. This keeps the stored millis equal to the start-of-day
			// values used by the header checks.
			if (mCalendar.get(Calendar.HOUR_OF_DAY) == 23) {
				mCalendar.add(Calendar.DAY_OF_YEAR, 1);
				mCalendar.set(Calendar.HOUR_OF_DAY, 0);
			} else if (mCalendar.get(Calendar.HOUR_OF_DAY) == 1) {
				mCalendar.set(Calendar.HOUR_OF_DAY, 0);
			}
  	}
  }
}
