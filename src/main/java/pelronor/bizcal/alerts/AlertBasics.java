/*
 * Holds one calendar alert as an Entry, adding its calendar id, status, attendee flag and
 * per-calendar notification settings read from shared preferences at construction. The ringtone
 * preference decides whether hasCustomNotificationChannel lazily creates a notification channel,
 * and the channel version is persisted so later instances reuse it. The static getNextAlertTime
 * asks the calendar provider for the earliest scheduled alert in the next four weeks.
 */
package pelronor.bizcal.alerts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import pelronor.bizcal.CalendarEntries;
import pelronor.bizcal.DisplayList;
import pelronor.bizcal.Entry;
import pelronor.bizcal.util.NotificationChannelUtil;

public class AlertBasics extends Entry{
	private String calendarId;
	private int status;
	private boolean hasAttendeeData;
	private String customRingtoneUri;
	private int customNotificationChannelVersion;

	AlertBasics(Context context, String id, String title, String location, String description, long begin, long end, boolean alldayEvent, String CalendarId, boolean hasAttendeeData, int status){
		this.eventId = id;
		this.title = title;
		this.location = location;
		this.description = description;
		this.begin = begin;
		this.end = end;
		this.allDay = alldayEvent;
		this.calendarId = CalendarId;
		this.hasAttendeeData = hasAttendeeData;
		this.status = status;

		customRingtoneUri = context.getSharedPreferences("individualRingtones", 0).getString(CalendarId, null);
		// The stored value's first character is dropped, and only the remainder is passed on as
		// the ringtone URI.
		if(customRingtoneUri != null) customRingtoneUri = customRingtoneUri.substring(1);
		// Version 0 is the default when nothing is stored, and it means no custom channel has been
		// created for this calendar yet.
		customNotificationChannelVersion = context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE).getInt(getCustomNotificationChannelBaseId(), 0);
	}

	/**
	 * Both overloads ignore the requested day and report the event's own all-day flag.
	 */
	public boolean isAllDay(long day) {return allDay;}
	public boolean isAllDay(int year, int month, int day) {return allDay;}
	public String getCalendarId() {return calendarId;}
	public int getStatus() {return status;}
	public void setTitle(String value) {this.title = value;}
	public boolean hasAttendeeData(){return hasAttendeeData;}

	public boolean isReadOnly() {return false;}
	public String getRrule() {return null;}

	public boolean hasCustomNotificationChannel(Context context){
		// The channel is created only once: after version 1 is stored, later calls and new
		// instances skip this block. The channel name falls back to the raw calendar id when the
		// calendar lookup returns null.
		if(customRingtoneUri != null && customNotificationChannelVersion == 0){
			customNotificationChannelVersion = 1;
			DisplayList calendar = CalendarEntries.getCalendarById(calendarId, context);
			NotificationChannelUtil.createCustomNotificationChannel(context,
					calendar != null? calendar.getName() : calendarId, customNotificationChannelVersion, customRingtoneUri, false, null, null, getCustomNotificationChannelBaseId());
			context.getSharedPreferences("NotificationChannelIds", Context.MODE_PRIVATE).edit()
					.putInt(getCustomNotificationChannelBaseId(), customNotificationChannelVersion).apply();
		}
		// A stored version counts even when no ringtone preference is set any more.
		return customNotificationChannelVersion > 0;
	}

	public int getCustomNotificationChannelVersion(){
		return customNotificationChannelVersion;
	}

	public String getCustomNotificationChannelBaseId(){
		return NotificationChannelUtil.getChannelBaseId(calendarId);
	}

	/**
	 * Returns the alarm time of the earliest alert with state 0 (scheduled) due between now and
	 * four weeks ahead. It returns Long.MAX_VALUE if no row matches or the query fails, and never
	 * a time earlier than the moment of return.
	 */
	static long getNextAlertTime(Context context){
		long now = System.currentTimeMillis();
		// 604800000 ms is one week, so the window spans 28 days.
		long plusFourWeeks = System.currentTimeMillis() + 604800000L*4;
		String[] selectionArgs = {String.valueOf(now), String.valueOf(plusFourWeeks)};

		Uri uri = CalendarContract.CalendarAlerts.CONTENT_URI;
		Uri.Builder builder = uri.buildUpon();
		String selection = "(state=0 AND alarmTime>=? AND alarmTime<=?)";
		String query_columns[] = {"alarmTime", "state"};
		String sortOrder = "alarmTime ASC";
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(builder.build(), query_columns, selection, selectionArgs, sortOrder);
		}catch(Exception e){}

		long result = Long.MAX_VALUE;
		if(cur != null && cur.getCount() > 0 && cur.moveToFirst()){
			result = cur.getLong(0);
		}
		if(cur != null) cur.close();
		return Math.max(System.currentTimeMillis(), result);
	}
}
