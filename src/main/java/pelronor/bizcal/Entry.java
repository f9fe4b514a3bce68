/*
 * Abstract base for calendar entries. It holds begin and end times in milliseconds, title, color,
 * alarm flag and layout state (overlap, all-day draw days, week-view slot), and derives display
 * values from them. Subclasses decide the all-day tests, read-only status and recurrence rule.
 * getAllDayBeginEnd and getTimeString compute the day span and the time label shown in calendar
 * grids, using CalendarUtils day helpers.
 */
package pelronor.bizcal;

import android.os.Build;
import android.text.Html;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class Entry {

	protected long begin;
	protected long end;
	protected boolean allDay;
	protected int color;
	protected String title;

	protected boolean hasAlarm;

	protected String description;
	protected String location;
	protected String eventId;
	/**
	 * 60 * 60 * 1000 = 3,600,000 milliseconds.
	 */
	final int millisPerHour = 60 * 60 * 1000;
	
	/**
	 * One Calendar per entry, reused by each call to getAllDayBeginEnd.
	 */
	protected Calendar cal = Calendar.getInstance();

	// true when this entry overlaps with another entry
	protected boolean overlap = false;
	// the number of days an all-day entry is drawn over
	protected int allDayDrawDays = 0;
	
	protected int slotInWeekView = 0;

	public abstract boolean isAllDay(long startTime);
	public abstract boolean isAllDay(int eventDay, int beginDay, int endDay);
	public abstract boolean isReadOnly();
	public abstract String getRrule();
	
	public Entry(){
		
	}
	
	public String getEventId() {
		return eventId;
	}
	
	public String getLocation() {
		// An empty location is reported as null, the same as a missing one.
		if (location == null || location.length() == 0)
			return null;
		return location;
	}

	public String getTitle() {
		if (title == null) 
			return "";
		return title;
	}
	
	public String getDescription() {
		// Null, empty, or a single whitespace character all count as no description.
		if (description == null || description.length() == 0 || 
				(description.length() == 1 && Character.getDirectionality(description.charAt(0)) == Character.DIRECTIONALITY_WHITESPACE)) {
			return null;
		} else if (Build.MANUFACTURER.contains("HTC")) {
			if (description.contains("<html>")) {
				// The greedy pattern removes everything from the first "<!--" to the last "-->" on
				// a single line, then surrounding whitespace is trimmed.
				String s = Html.fromHtml(description).toString().replaceAll("<!--.*-->", "").trim();
				// 160 is a non-breaking space
				if (s.length() == 0 || (s.length() == 1 && s.codePointAt(0) == 160)) {
					return null;
				} else {
					return s;
				}
			} else {
				return description;
			}			
		} else {
			return description;
		}
	}
	public int getColor() {
		return color;
	}

	public long getBegin() {
		return begin;
	}

	public long getEnd() {
		return end;
	}

	public void setBegin(long begin) {
		this.begin = begin;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public boolean getAllDayFlag() {
		return allDay;
	}

	public boolean hasAlarm() {
		return hasAlarm;
	}
	public void setHasAlarm(boolean hasAlarm) {
		this.hasAlarm = hasAlarm;
	}

	public void setOverlap(boolean overlap) {
		this.overlap = overlap;
	}

	public boolean getOverlap() {
		return overlap;
	}

	public int getAllDayDrawDays() {
		return allDayDrawDays;
	}

	public void setAllDayDrawDays(int allDayDrawDays) {
		this.allDayDrawDays = allDayDrawDays;
	}
	
	/**
	 * Returns two boxed Long values, begin then end, as the span used for all-day drawing.
	 */
	public ArrayList getAllDayBeginEnd() {
		ArrayList beginEnd = new ArrayList();
		if (allDay) {
			beginEnd.add(begin);
			beginEnd.add(end);
		}
		else if (!CalendarUtils.isSameDay(begin, end)) {
			cal.setTimeInMillis(begin);
			// Seconds are not checked, so 00:00:30 counts the same as 00:00.
			if (cal.get(Calendar.HOUR_OF_DAY) > 0 || cal.get(Calendar.MINUTE) > 0)
				beginEnd.add(CalendarUtils.getStartOfNextDay(begin));
			else
				beginEnd.add(begin);
			beginEnd.add(CalendarUtils.getStartOfDay(end));
		}
		else { 
			beginEnd.add(begin);
			beginEnd.add(end);
		}
		return beginEnd;
	}

	public String getTimeString(int mode, long gridDate, boolean twentyFourHour) {
		String timeString = "";
		Time time = new Time();
		// mode 2 shows only the end time, mode 1 shows begin and end
		if (mode != 2) {
			// Begin is shown only when it falls on the grid day; otherwise " ... " marks a start
			// on an earlier day.
			if (CalendarUtils.isSameDay(begin, gridDate)) {
				time.set(begin);
				// "%I:%M%P" is the 12-hour form with lowercase am/pm, e.g. "09:30am".
				timeString = (twentyFourHour) ? time.format("%H:%M") : time.format("%I:%M%P"); 
			}
			else
				timeString = " ... ";
		}
		else
			timeString = "";
		if (mode == 1 || mode == 2) {
			// End is shown when it is earlier than gridDate plus 86,400,000 ms; e.g. mode 1,
			// 24-hour, begin 09:00 on the grid day and end on the next day gives "09:00- ... ".
			if (end < (gridDate + 24 * 3600 * 1000)) {
				time.set(end);
				timeString = mode != 2 ? timeString + "-" : timeString; 
				timeString = (twentyFourHour) ? timeString + time.format("%H:%M") : timeString + time.format("%I:%M%P");
			}
			else {
				timeString = mode != 2 ? timeString + "-" : timeString;
				timeString = timeString + " ... ";
			}
		}

		return timeString;
	}
	
	public void setSlotInWeekView(int slot) {
		slotInWeekView = slot;
	}
	
	public int getSlotInWeekView() {
		return slotInWeekView;
	}
}
