/*
 * Supplies the rows of the day app widget's list as RemoteViews. onDataSetChanged first calls
 * loadSettings, which copies this widget's preferences into fields, and then loads the entries
 * from WidgetProvider.loadDataDay, starting at the day start fixed in the constructor. getViewAt
 * turns one entry into a row: a color square, the title, time and location, a day-offset or date
 * label for entries on a later day, and click fill-in intents. The constructor decides once
 * whether rows use the one-line or the two-line layout, and getViewAt reads the fields that
 * loadSettings fills.
 */
package pelronor.bizcal.appwidget.holo.day;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pelronor.bizcal.CalendarEntries;
import pelronor.bizcal.CalendarEntry;
import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.Entry;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.TaskEntry;
import pelronor.bizcal.WidgetProvider;
import pelronor.bizcal.appwidget.holo.BaseWidgetFactory;
import pelronor.bizcal.appwidget.holo.WidgetPreferenceUtils;
import pelronor.bizcal.preference.ColorPickerPreference;

public class DayWidgetFactory extends BaseWidgetFactory {

	// preference values
	private int mDayWidgetShows;
	/**
	 * When true, the time text is built with the end time (getTimeString mode 1) instead of mode
	 * 0.
	 */
	private boolean mShowEndTime;
	private boolean mShowLocation;
	private boolean mShowLocationBtn;
	/**
	 * Selects the label for entries on later days: 0 gives "+days", 1 gives dd.MM., 2 gives MM/dd,
	 * and any other value gives an empty label.
	 */
	private int mDateFormat;
	private int mHideEvents;
	private int mHideAllDay;
    private int mWidgetItemStarts;
	private int mTextColorTitle;
	private int mTextColorTimeAndLocation;
	/**
	 * A percentage, not a size: rows use mFontSizeTitleDef times this value divided by 100.
	 */
	private int mFontSizeTitle;
	private int mFontSizeTimeAndLocation;
	private boolean mUseAppFontSizes;
	private boolean mUseAppCalendars;

	/**
	 * A scratch calendar reused by getViewAt to move an event's begin to the start of its day.
	 */
	private Calendar mCalendar;
	/**
	 * Midnight of the day on which the factory was built; it is used both as the range start for
	 * loading and as the reference for day offsets.
	 */
	private long mDayStartTime;
	private long mTimeInMillis;
	
	
	/**
	 * Side length in pixels of the square color bitmap; it depends on the layout chosen in the
	 * constructor.
	 */
	private int mColorSize;
	/**
	 * Base text sizes: the pixel dimension divided by display density. For example, 24px at
	 * density 2.0 gives 12, which the font percentages then scale.
	 */
	private int mFontSizeTimeAndLocationDef;
	private int mFontSizeTitleDef;
    /**
     * The navigation icon tinted with the title color; it is rebuilt on every loadSettings call.
     */
    private Bitmap mMapIcon;
    
	/**
	 * listLayout true selects the one-line row layout; this choice is fixed for the factory's
	 * lifetime.
	 */
	public DayWidgetFactory(Context context, int appWidgetId, boolean listLayout, long timeInMillis) {
		super(context, appWidgetId);
		
		mUseSingleLineLayout = listLayout;
		mTimeInMillis = timeInMillis;
		mCalendar = Calendar.getInstance();
		mDayStartTime = CalendarUtils.getStartOfToday();
		mCalendar.setTimeInMillis(mDayStartTime);
		
		Resources res = context.getResources();
		// The one-line layout uses its own small text dimension for the color square, so the
		// square matches the line height.
		if (mUseSingleLineLayout) {
			mColorSize = (int) res.getDimension(R.dimen.holo_widget_textsize_small_oneline);
		} else {
			mColorSize = (int) res.getDimension(R.dimen.holo_widget_textsize_small);
		}
		DisplayMetrics dm = res.getDisplayMetrics();
		mFontSizeTimeAndLocationDef = (int)(res.getDimension(R.dimen.holo_widget_textsize_tiny)/dm.density);
		mFontSizeTitleDef = (int)(res.getDimension(R.dimen.holo_widget_textsize_small)/dm.density);
	}
	
	/**
	 * position indexes mEntryList as loaded by the last onDataSetChanged call.
	 */
	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews rv;
		if (mUseSingleLineLayout) {
			rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_holo_listitem_oneline);
		} else {
			rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_holo_listitem_twolines); 
		}

		Entry event = (Entry) mEntryList.get(position);

		// A fresh bitmap is drawn for every row.
		Bitmap outBitmap = Bitmap.createBitmap(mColorSize, mColorSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(event.getColor());
		// Calendar events are drawn as filled squares. Tasks are drawn as outlines with a stroke a
		// fifth of the side, for example 4px for a 20px square. Any other Entry keeps Paint's
		// default FILL style.
		if (event instanceof CalendarEntry) {
			paint.setStyle(Paint.Style.FILL);
		} else if (event instanceof TaskEntry) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(mColorSize / 5f);
		}
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
		rv.setImageViewBitmap(R.id.widget_agenda_event_color, outBitmap);
		rv.setViewVisibility(R.id.widget_agenda_event_color, View.VISIBLE);
		
		// A null title becomes an empty string rather than the text "null".
		String title = "";
		if (event.getTitle() != null) {
			title += event.getTitle();
		}
		rv.setTextViewText(R.id.widget_agenda_event_title, title);
		
		String time = "";
		String location = null;
		String id = null;

		if (event instanceof CalendarEntry) {
			id = event.getEventId();
			rv.setViewVisibility(R.id.widget_time_and_location_layout, View.VISIBLE);
			// For timed events, begin is reduced to the start of its day through mCalendar before
			// it is passed to getTimeString together with the app's time format.
			if (!event.getAllDayFlag()) {
				long begin;
				begin = event.getBegin();
				mCalendar.setTimeInMillis(CalendarUtils.getStartOfDay(begin));
				begin = mCalendar.getTimeInMillis();
				if(mShowEndTime) {
					time += event.getTimeString(1, begin, Settings.getInstance(mContext).getTimeFormat());
				} else {
					time += event.getTimeString(0, begin, Settings.getInstance(mContext).getTimeFormat());
				}
			} else {
				// All-day events show the lower-cased all-day label instead of a time.
				time += mContext.getResources().getString(R.string.alldayCheckBox).toLowerCase();
			}
			
			location = event.getLocation();
			// Only the two-line layout appends ", location" to the time text; the one-line layout
			// shows the location in a separate view further down.
			if (mShowLocation && !mUseSingleLineLayout && location != null) {
				time += ", " + location;
			}

			// The map button appears only in the two-line layout, only when enabled, and only when
			// a location exists; otherwise it is removed with GONE.
			if (!mUseSingleLineLayout && mShowLocationBtn && location != null) {
				rv.setImageViewBitmap(R.id.widget_agenda_event_location, mMapIcon);
				rv.setViewVisibility(R.id.widget_agenda_event_location, View.VISIBLE);
			} else {
				rv.setViewVisibility(R.id.widget_agenda_event_location, View.GONE);
			}
			
			rv.setTextViewText(R.id.widget_agenda_event_time, time);
			// The two-line layout always shows the time row. The one-line layout hides it for
			// all-day events, where it would hold only the all-day label.
			if (!mUseSingleLineLayout) {
				rv.setViewVisibility(R.id.widget_agenda_event_time, View.VISIBLE);
			} else {
				if (!event.getAllDayFlag()) {
					rv.setViewVisibility(R.id.widget_agenda_event_time, View.VISIBLE);
				} else {
					rv.setViewVisibility(R.id.widget_agenda_event_time, View.GONE);
				}
			}
			if (mShowLocation && mUseSingleLineLayout && location != null) {
				rv.setViewVisibility(R.id.widget_agenda_event_location_text, View.VISIBLE);
				rv.setTextViewText(R.id.widget_agenda_event_location_text, location);
			} else {
				rv.setViewVisibility(R.id.widget_agenda_event_location_text, View.GONE);
			}
		} else if (event instanceof TaskEntry) {
			// Tasks use their original tasks id for the click intent and show no time or location:
			// the one-line layout hides the two single views, and the two-line layout hides the
			// whole time-and-location block.
			id = ((TaskEntry)event).getOriginalTasksId();
			if (mUseSingleLineLayout) {
				rv.setViewVisibility(R.id.widget_agenda_event_time, View.GONE);
				rv.setViewVisibility(R.id.widget_agenda_event_location_text, View.GONE);
			} else {
				rv.setViewVisibility(R.id.widget_time_and_location_layout, View.GONE);
			}
		}
		
		rv.setInt(R.id.widget_agenda_event_title, "setTextColor", mTextColorTitle);
		// The size is the base size times the percentage, for example a base of 14 at 50 gives
		// 7.0. The "+" label on the title line is given the same size as the title.
		rv.setFloat(R.id.widget_agenda_event_title, "setTextSize", (float) mFontSizeTitleDef * (mFontSizeTitle / 100f));
		rv.setFloat(R.id.widget_day_event_title_plus, "setTextSize", (float) mFontSizeTitleDef * (mFontSizeTitle / 100f));
		
		rv.setInt(R.id.widget_agenda_event_time, "setTextColor", mTextColorTimeAndLocation);
		rv.setFloat(R.id.widget_agenda_event_time, "setTextSize", (float) mFontSizeTimeAndLocationDef  * (mFontSizeTimeAndLocation / 100f));
		rv.setFloat(R.id.widget_day_event_plus, "setTextSize", (float) mFontSizeTimeAndLocationDef  * (mFontSizeTimeAndLocation / 100f));
		if (mUseSingleLineLayout) {
			rv.setFloat(R.id.widget_agenda_event_location_text, "setTextSize", (float) mFontSizeTimeAndLocationDef  * (mFontSizeTimeAndLocation / 100f));
			rv.setInt(R.id.widget_agenda_event_location_text, "setTextColor", mTextColorTimeAndLocation);
		}

		// A label is shown only for entries that begin on a later day than mDayStartTime; same-day
		// and earlier entries get no label.
		if (!CalendarUtils.isSameDay(mDayStartTime, event.getBegin()) && mDayStartTime < event.getBegin()) {
			switch (mDateFormat) {
			case 0: // +days
				// The difference in milliseconds between the two day starts is divided by 86400000
				// and rounded, so a day of 23 or 25 hours still counts as one. For example, two
				// days later with a 25-hour day gives 2.04, which rounds to 2.
				title = "+" + String.valueOf(Math.round((float)(CalendarUtils.getStartOfDay(event.getBegin()) - mDayStartTime) / 86400000f));
				break;
			case 1: // dd.MM.
				// SimpleDateFormat here uses the default locale and the default time zone.
				SimpleDateFormat day = new SimpleDateFormat("dd.MM.");
				title = day.format(event.getBegin());
				break;
			case 2: // MM/dd
				SimpleDateFormat rDay = new SimpleDateFormat("MM/dd");
				title = rDay.format(event.getBegin());
				break;
			default:
				title = "";
				break;
			}
			// The one-line layout always puts the label on the time line. In the two-line layout,
			// calendar events also use the time line, while tasks use the title line because their
			// time block is hidden.
			if (mUseSingleLineLayout) {
				rv.setTextViewText(R.id.widget_day_event_plus, title);
				rv.setViewVisibility(R.id.widget_day_event_plus, View.VISIBLE);
				rv.setViewVisibility(R.id.widget_day_event_title_plus, View.GONE);
			} else {
				if (event instanceof CalendarEntry) {
					rv.setTextViewText(R.id.widget_day_event_plus, title);
					rv.setViewVisibility(R.id.widget_day_event_plus, View.VISIBLE);
					rv.setViewVisibility(R.id.widget_day_event_title_plus, View.GONE);
				} else if (event instanceof TaskEntry) {
					rv.setTextViewText(R.id.widget_day_event_title_plus, title);
					rv.setViewVisibility(R.id.widget_day_event_title_plus, View.VISIBLE);
					rv.setViewVisibility(R.id.widget_day_event_plus, View.GONE);
				}
			}
		} else {
			// Both labels are hidden explicitly, since the row layout is inflated fresh and only
			// the views set here change.
			rv.setViewVisibility(R.id.widget_day_event_plus, View.GONE);
			rv.setViewVisibility(R.id.widget_day_event_title_plus, View.GONE);
		}

		// Only entries with an id get click actions. The row's extra packs "5,id,begin" into one
		// comma-separated string.
		if (id != null) {
			Intent fillInIntent = new Intent();
			Bundle extras = new Bundle();
			extras.putString("alternativeLauncherExtra", "5," + id + "," + event.getBegin());
			fillInIntent.putExtras(extras);
			rv.setOnClickFillInIntent(R.id.widget_agenda_item, fillInIntent);
			
			// The location button gets its own fill-in intent, carrying the location string and
			// the maps flag under the same extra key.
			if (mShowLocationBtn && location != null) {
				Bundle extras2 = new Bundle();
				extras2.putBoolean("start.the.google.maps.intent", true);
				extras2.putString("alternativeLauncherExtra", location);
				Intent fillInIntent2 = new Intent();
				fillInIntent2.putExtras(extras2);
				rv.setOnClickFillInIntent(R.id.widget_agenda_event_location, fillInIntent2);
			}
		}
		
		return rv;
		
	}
	
	@Override
	public void loadSettings() {
		// Reads use_app_calendars from the SharedPreferences file named "Widget" plus the widget
		// id, defaulting to true.
		mUseAppCalendars = mContext.getSharedPreferences("Widget"+mAppWidgetId, 0).getBoolean("use_app_calendars", true);
		
		Settings settings = Settings.getInstance(mContext);
		// Events are synced only when the app's calendar configuration is complete and this widget
		// uses the app's calendars.
		if (!settings.needCalendarConfig() && mUseAppCalendars) {
			CalendarEntries.checkSyncEvents(mContext, true, true, true);
		}

		// List values are stored as strings and parsed here; a non-numeric stored value makes
		// Integer.parseInt throw NumberFormatException.
		mDayWidgetShows = Integer.parseInt(WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_day_widget_shows", mAppWidgetId, "3"));
		mShowEndTime = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, "holo_widget_show_end_time", mAppWidgetId, true);
		mShowLocation = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, "holo_widget_show_location", mAppWidgetId, true);
		mShowLocationBtn = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, "holo_widget_show_location_btn", mAppWidgetId, true);
		mDateFormat = Integer.parseInt(WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_day_dateformat", mAppWidgetId, "0"));
		mHideEvents = Integer.parseInt(WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_hide_events_when", mAppWidgetId, "1"));
		mHideAllDay = Integer.parseInt(WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_hide_all_day", mAppWidgetId, "0"));
	    mWidgetItemStarts = Integer.parseInt(WidgetPreferenceUtils.getListPreferenceValue(mContext, "holo_widget_day_widget_item_starts", mAppWidgetId, "4"));
	
	    mTextColorTitle = WidgetPreferenceUtils.getColorPickerPreferenceValue(mContext, "holo_widget_widget_color_text_title", mAppWidgetId, Color.WHITE);
		mTextColorTimeAndLocation = WidgetPreferenceUtils.getColorPickerPreferenceValue(mContext, "holo_widget_widget_color_text_timeandlocation", mAppWidgetId, 0x99ffffff);
		// The map icon is sized to the small minimum touch target and tinted with the title color
		// read just above, so the colors must be loaded first.
		int iconSize = (int) mResources.getDimension(R.dimen.touch_target_min_small);
		mMapIcon = ColorPickerPreference.flattenExtensionIcon(mResources.getDrawable(R.drawable.action_config_navigateto_dark), mTextColorTitle, iconSize, iconSize);

		
		mUseAppFontSizes = WidgetPreferenceUtils.getBooleanPreferenceValue(mContext, "holo_widget_fontsizes_likeapp", mAppWidgetId, false);
		// Font percentages come either from the app's agenda settings or from this widget's two
		// seek-bar values, which default to 50.
		if (mUseAppFontSizes) {
			mFontSizeTimeAndLocation = settings.getFontAgendaTime();
			mFontSizeTitle = settings.getFontAgendaTitle();
		} else {
			mFontSizeTimeAndLocation = WidgetPreferenceUtils.getSeekBarPreferenceValue(mContext, "holo_widget_fontsizes_timeandlocation", mAppWidgetId, 50);
			mFontSizeTitle = WidgetPreferenceUtils.getSeekBarPreferenceValue(mContext, "holo_widget_fontsizes_title", mAppWidgetId, 50);
		}
	}
	
	/**
	 * Settings are reloaded before every data load, because loadDataDay takes the hide, show and
	 * calendar options as arguments.
	 */
	@Override
	public void onDataSetChanged() {
		loadSettings();
	    mEntryList = WidgetProvider.loadDataDay(mDayStartTime, mHideEvents, mHideAllDay, mDayWidgetShows, mContext, mUseAppCalendars, mAppWidgetId);
	}
	
}
