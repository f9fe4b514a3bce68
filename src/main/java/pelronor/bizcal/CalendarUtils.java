/*
 * Static helpers for epoch-millisecond dates, using the device's default time zone and locale
 * through Calendar.getInstance. They cover day boundaries, picking the first month of a year view,
 * localized date, duration and weekday strings, week numbers for a chosen week start, and
 * time-zone labels. The time-zone helpers rely on the timezone_values and timezone_labels resource
 * arrays lining up by index: getLimitNumberOfTimeZones uses getTimeZonePosition to find a label
 * for a stored id and getOffSetString to prefix it. Nothing is cached, so results that read the
 * current time change as the clock moves.
 */
package pelronor.bizcal;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Every member is static, so callers use the class directly.
 */
public abstract class CalendarUtils {


    /**
     * Only year and day-of-year are compared, so 23:59 and 00:01 of the next day give false even
     * though they are two minutes apart.
     */
    public static boolean isSameDay(final long date1, final long date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(date2);

        return ((cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR) == cal2
                .get(Calendar.DAY_OF_YEAR)));
    }

    /**
     * Truncates to local midnight and then adds a calendar day rather than 86400000 ms, so a
     * daylight-saving day still ends at the next midnight. Adding to DAY_OF_YEAR on Dec 31 rolls
     * into Jan 1 of the next year.
     */
    public static long getStartOfNextDay(final long date) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(date);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        cal1.add(Calendar.DAY_OF_YEAR, 1);

        return cal1.getTimeInMillis();
    }

    /**
     * Same truncation as getStartOfNextDay without the add; getStartOfToday does the same to the
     * current time.
     */
    public static long getStartOfDay(final long date) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(date);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        return cal1.getTimeInMillis();
    }

    public static long getStartOfToday() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        return now.getTimeInMillis();
    }

    /**
     * Get the first day of the month to start the year view with.
     */
    public static long getDateForYearView(final long date, final boolean keepCurrentMonth, final int monthsToShow, final boolean keepMonthInCurrentYear) {
        Calendar now = Calendar.getInstance();
        final int currentYear = now.get(Calendar.YEAR);
        final int currentMonth = now.get(Calendar.MONTH);

        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(date);
        // Clamp to the 1st of the given month at 00:00:00.000 before any month is chosen.
        startDate.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), 1, 0, 0, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        // Full-year view: if the current month is June, a March date in the current year becomes
        // June 1 when keepCurrentMonth is set and January 1 otherwise. A date in another year
        // always starts in January.
        if (monthsToShow == 12) {
            if(startDate.get(Calendar.YEAR) == currentYear && keepCurrentMonth) {
                startDate.set(Calendar.MONTH, currentMonth);
            } else {
                startDate.set(Calendar.MONTH, 0);
            }
        }

        // Applies for any monthsToShow and overrides the choice above, but only for dates in the
        // current year.
        if (keepMonthInCurrentYear && startDate.get(Calendar.YEAR) == currentYear) {
            startDate.set(Calendar.MONTH, currentMonth);
        }

        return startDate.getTimeInMillis();
    }

    /**
     * If we are in the current year the month should be this month if the given
     * month is January.
     */
    public static long getCurrentMonthIfInStartOfCurrentYear(final long startDate) {
        Calendar now = Calendar.getInstance();
        final int currentYear = now.get(Calendar.YEAR);
        final int currentMonth = now.get(Calendar.MONTH);

        Calendar startDateCal = Calendar.getInstance();
        startDateCal.setTimeInMillis(startDate);
        // Only January of the current year is replaced. Other months and years come back
        // unchanged, with their day and time fields as given.
        if(currentYear == startDateCal.get(Calendar.YEAR) && startDateCal.get(Calendar.MONTH) == Calendar.JANUARY) {
            startDateCal.set(Calendar.MONTH, currentMonth);
        }

        return startDateCal.getTimeInMillis();
    }

    public static String getDateAsString(final long date, final int dateFormatId, Context context) {
        // Id 3 gives an abbreviated date without weekday, 0 an abbreviated weekday and date, and 1
        // an abbreviated weekday only. Any other id, such as 2, gives the full weekday and date.
        int flags = DateUtils.FORMAT_SHOW_DATE;
        if (dateFormatId != 3) {
            flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
        }
        if (dateFormatId == 0 || dateFormatId == 3) {
            flags |= DateUtils.FORMAT_ABBREV_ALL;
        }
        if (dateFormatId == 1) {
            flags |= DateUtils.FORMAT_ABBREV_WEEKDAY;
        }
        return (DateUtils.formatDateTime(context, date, flags));
    }

    public static String getMinutesAsString(long minutes, Context context) {
        String minutesAsString = "";
        String and = " " + context.getString(R.string.and) + " ";
        // Three bands. Under 60, including 0 and negative values, only minutes are shown. Under
        // 2880, 90 gives "1 hour and 30 minutes". From 2880 on, 3000 gives 2 days with 120 left,
        // which is 2 hours and 0 minutes, so "2 days and 2 hours".
        if (minutes < 60) {
            minutesAsString = minutes + " " + context.getString(R.string.minutes);
        } else if (minutes < (60 * 48)) {
            // Below 2 days let's use hours
            int theMinutes = (int) minutes;
            int hours = theMinutes / 60;
            minutes = theMinutes % 60;

            if (hours == 1) {
                minutesAsString = hours + " " + context.getString(R.string.hour);
            } else {
                minutesAsString = hours + " " + context.getString(R.string.hours);
            }

            if (minutes > 0) {
                minutesAsString += and + minutes + " " + context.getString(R.string.minutes);
            }
        } else {
            // More than 48 hours show days and hours
            int theMinutes = (int) minutes;
            int days = theMinutes / (60 * 24);
            if (days == 1) {
                minutesAsString = days + " " + context.getString(R.string.day);
            } else {
                minutesAsString = days + " " + context.getString(R.string.days);
            }

            theMinutes %= (60 * 24);
            int hours = theMinutes / 60;
            minutes = theMinutes % 60;
            if (hours == 1) {
                minutesAsString += and + hours + " " + context.getString(R.string.hour);
            } else if (hours > 0) {
                minutesAsString += and + hours + " " + context.getString(R.string.hours);
            }

            if (minutes > 0) {
                minutesAsString += and + minutes + " " + context.getString(R.string.minutes);
            }
        }

        return minutesAsString;
    }

    /**
     * Get the correct week number
     */
    public static int getWeekNumber(Calendar cal, int startDayOfWeek) {
        // Only a start day exactly one day after or one day before the Calendar's first day of
        // week is adjusted; other gaps return WEEK_OF_YEAR as is.
        int weekOfYearDiff = cal.getFirstDayOfWeek() - startDayOfWeek;
        int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
        // Example: the Calendar starts on Sunday (1) and the user starts on Monday (2). A Sunday
        // then belongs to the previous week. At week 0 the caller's cal is moved back one day to
        // read the last week of the prior year.
        if (weekOfYearDiff == -1 && cal.get(Calendar.DAY_OF_WEEK) == cal.getFirstDayOfWeek()) {
            weekOfYear--;
            if (weekOfYear == 0) {
                cal.add(Calendar.DAY_OF_YEAR, -1);
                weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
            }
        } else if (weekOfYearDiff == 1 && cal.get(Calendar.DAY_OF_WEEK) == startDayOfWeek) {
            weekOfYear++;
            int maxWeekNum = cal.getActualMaximum(Calendar.WEEK_OF_YEAR);
            if (weekOfYear > maxWeekNum) {
                weekOfYear = 1;
            }
        }
        return weekOfYear;
    }

    /**
     * Maps two-letter uppercase weekday codes to short localized names. Any other code gives an
     * empty string.
     */
    public static String getDayName(String day) {
        String dayName = "";
        if (day.equals("SU")) {
            dayName = DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_SHORT);
        } else if (day.equals("MO")) {
            dayName = DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_SHORT);
        } else if (day.equals("TU")) {
            dayName = DateUtils.getDayOfWeekString(Calendar.TUESDAY, DateUtils.LENGTH_SHORT);
        } else if (day.equals("WE")) {
            dayName = DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_SHORT);
        } else if (day.equals("TH")) {
            dayName = DateUtils.getDayOfWeekString(Calendar.THURSDAY, DateUtils.LENGTH_SHORT);
        } else if (day.equals("FR")) {
            dayName = DateUtils.getDayOfWeekString(Calendar.FRIDAY, DateUtils.LENGTH_SHORT);
        } else if (day.equals("SA")) {
            dayName = DateUtils.getDayOfWeekString(Calendar.SATURDAY, DateUtils.LENGTH_SHORT);
        }
        return dayName;
    }

    public static String[] getLimitNumberOfTimeZones(Context context, boolean onlyRecentlyUsed) {
        String[] timeZones;
        String[] timeZonesLabels;
        // For recently used ids, each label is found by locating the id in timezone_values and
        // reading timezone_labels at that index. An id that is not found takes the label at index
        // 0.
        if (onlyRecentlyUsed) {
            timeZones = Settings.getInstance(context).getSortedRecentlyUsedTimeZones();
            timeZonesLabels = new String[timeZones.length];
        } else {
            timeZones = context.getResources().getStringArray(R.array.timezone_values);
            timeZonesLabels = context.getResources().getStringArray(R.array.timezone_labels);
        }

        for (int i = 0; i < timeZones.length; i++) {
            TimeZone timeZoneOld = TimeZone.getTimeZone(timeZones[i]);
            StringBuilder timeZoneString = getOffSetString(timeZoneOld);
            if (onlyRecentlyUsed) {
                timeZonesLabels[i] = timeZoneString.append(context.getResources().getStringArray(R.array.timezone_labels)[getTimeZonePosition(timeZones[i], context, true)]).toString();
            } else {
                // The full resource list is prefixed in place, relying on both arrays having the
                // same order and length.
                timeZonesLabels[i] = timeZoneString.append(timeZonesLabels[i]).toString();
            }
        }
        return timeZonesLabels;
    }

    public static StringBuilder getOffSetString(TimeZone timeZone) {
        // The offset is taken at the current instant, so it includes daylight saving in effect
        // now. For example, -19800000 ms gives "(GMT-5:30) " and +9 h gives "(GMT+9:00) ". Hours
        // are not zero-padded.
        int offset = timeZone.getOffset(System.currentTimeMillis());
        int absOffset = Math.abs(offset);
        StringBuilder offsetString = new StringBuilder();
        offsetString.append("GMT");
        if (offset < 0) {
            offsetString.append('-');
        } else {
            offsetString.append('+');
        }
        offsetString.append(absOffset / 3600000L);
        offsetString.append(':');

        int min = ((absOffset) / 60000) % 60;
        if (min < 10) {
            offsetString.append('0');
        }
        offsetString.append(min);

        offsetString.insert(0, "(");
        offsetString.append(") ");
        return offsetString;
    }


    /**
     * Case-insensitive linear search for the first match. No match returns 0, which cannot be told
     * apart from a match at index 0.
     */
    public static int getTimeZonePosition(String timeZoneId, Context context, boolean timeZoneValues) {
        int position = 0;
        String[] timeZones;
        if (timeZoneValues) {
            timeZones = context.getResources().getStringArray(R.array.timezone_values);
        } else {
            timeZones = context.getResources().getStringArray(R.array.timezone_labels);
        }
        for (int i = 0; i < timeZones.length; i++) {
            if (timeZones[i].equalsIgnoreCase(timeZoneId)) {
                position = i;
                break;
            }
        }
        return position;

    }

    public static long getDailyDifferenceBetween(Calendar startDate, Calendar endDate) {
        if(startDate == null || endDate == null )
            return 0;

        long dayDiff = 0;
        // The clone keeps startDate unchanged while stepping forward.
        Calendar nextDay = (Calendar) startDate.clone();

        // Counts one-day steps until nextDay is no longer before endDate, so part of a day counts
        // as a whole one. From Mon 10:00, an end of Tue 10:00 gives 1 and Tue 10:01 gives 2. An
        // end at or before the start gives 0. The loop takes time proportional to the number of
        // days.
        while (nextDay.before(endDate)) {
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            dayDiff++;
        }

        return dayDiff;
    }
}
