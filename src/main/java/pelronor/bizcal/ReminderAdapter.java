/*
 * Binds reminder rows from a cursor to list item views, filling in a time line, the title, an
 * optional location and a color strip. The color comes from a per-calendar color saved in
 * preferences, else from the cursor's calendar color, and on Jelly Bean and later a nonzero event
 * color overrides both. The preferences map is read once, in the constructor, so colors saved
 * later are not seen by this adapter. The time line depends on whether the event is all-day,
 * whether it starts and ends on the same day, and whether that day is today.
 */
package pelronor.bizcal;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class ReminderAdapter extends ResourceCursorAdapter {

    /**
     * 3,600,000 ms; used only for the 26-hour bound that separates one-day from multi-day all-day
     * events.
     */
    private final long millisPerHour = 1000 * 60 * 60;
    /**
     * Keyed by calendar id as a string; values are cast to Integer at bind time, so every stored
     * value must be an Integer.
     */
    private Map<String, ?> calendarColors;
    
    public ReminderAdapter(Context context) {
        // Starts with no cursor, so the list stays empty until one is supplied.
        super(context, R.layout.reminder_listitem, null);

        SharedPreferences calColors = context.getSharedPreferences("calColors", Context.MODE_PRIVATE);
        calendarColors = calColors.getAll();
    }
    
    public void bindView(View view, Context context, Cursor cursor) {

        TextView entryTime = (TextView) view.findViewById(R.id.entryTime);
        // Fixed column positions: 1 begin, 2 end, 3 title, 4 location, 5 all-day flag, 7 calendar
        // color, 12 calendar id, 13 event color; the query must keep this order.
        long beginTime = cursor.getLong(1);
        long endTime = cursor.getLong(2);
        boolean allDay = cursor.getInt(5) != 0;
        String title = cursor.getString(3);
        String location = cursor.getString(4);
        String calendarId = cursor.getString(12);

        int color;
        if (calendarColors.containsKey(calendarId))
            color = (Integer) calendarColors.get(calendarId);
        else {
            color = cursor.getInt(7);       // fallback: calendar color
            // on sdk version >= 16 the calendar color is darkened
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                color = CalendarClass.darkenColor(color);

        }
                
        // If column 13 cannot be read, eventColor stays 0 and the color chosen above is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int eventColor = 0;
            try {
                eventColor = cursor.getInt(13);
            } catch (Exception e) { }
            if (eventColor != 0)
                color = CalendarClass.repairIndividualColor(eventColor);
        } 


        String dateStr = "";
        String timeStr = "";
        boolean timeFormat = DateFormat.is24HourFormat(context);

        // All-day times mark UTC midnight; subtracting the local offset moves them to local
        // midnight, so isSameDay and the date strings see the right day. E.g. in UTC+2, 00:00 UTC
        // minus 7,200,000 ms is 22:00 UTC, which is 00:00 local.
        if (allDay) {
            Calendar cal = Calendar.getInstance();
            java.util.TimeZone tz = cal.getTimeZone();
            beginTime -= tz.getOffset(beginTime);
            endTime -= tz.getOffset(endTime);
        }

        // Same-day event: a date prefix appears only when the day is not today, followed by the
        // all-day label or the start-end times.
        if (CalendarUtils.isSameDay(beginTime, endTime)) {
            
            if (!CalendarUtils.isSameDay(beginTime, System.currentTimeMillis()))
                dateStr = CalendarUtils.getDateAsString(beginTime, 1, context) + ", ";
            
            if (allDay)
                timeStr = context.getString(R.string.alldayCheckBox).toLowerCase();
            else {
                Time time = new Time();
                time.set(beginTime);
                // Follows the system 24-hour setting; in 12-hour mode %P adds a lowercase am/pm.
                if (timeFormat)
                    timeStr = time.format("%H:%M");
                else
                    timeStr = time.format("%I:%M%P");


                time.set(endTime);
                timeStr += "-";
                if (timeFormat)
                    timeStr += time.format("%H:%M");
                else
                    timeStr += time.format("%I:%M%P");
            }
        } else {  // endTime and beginTime are in different days
            if (allDay) {
                timeStr = context.getString(R.string.alldayCheckBox).toLowerCase();
                // A one-day all-day event ends 24 hours after it begins; the 26-hour bound still
                // counts a day lengthened by a clock change as one day, while two days (48 hours)
                // take the range branch.
                if ((endTime - beginTime) < 26 * millisPerHour) // only one day
                {
                    if (!CalendarUtils.isSameDay(beginTime, System.currentTimeMillis()))
                        dateStr = CalendarUtils.getDateAsString(beginTime, 1, context) + ", ";
                } else {
                    String endStr;
                    String startStr = CalendarUtils.getDateAsString(beginTime, 1, context);
                    Calendar cal = Calendar.getInstance();
                    // The all-day end is the next day's midnight, so one day is subtracted to show
                    // the last day itself: an event beginning Monday and ending Wednesday shows
                    // Monday - Tuesday.
                    cal.setTimeInMillis(endTime);
                    cal.add(Calendar.DAY_OF_YEAR, -1);
                    endStr = CalendarUtils.getDateAsString(cal.getTimeInMillis(), 1, context) + ", ";
                    dateStr = startStr + " - " + endStr;
                }
            } else {
                // A timed event spanning days gives each end its own "today" or date label before
                // its time, e.g. "today, 22:00 - <date>, 02:00".
                Time time = new Time();
                if (CalendarUtils.isSameDay(beginTime, System.currentTimeMillis()))
                    timeStr = context.getString(R.string.menu_today) + ", ";
                else
                    timeStr = CalendarUtils.getDateAsString(beginTime, 1, context) + ", ";
                time.set(beginTime);
                if (timeFormat)
                    timeStr += time.format("%H:%M");
                else
                    timeStr += time.format("%I:%M%P");
                timeStr += " - ";
                if (CalendarUtils.isSameDay(endTime, System.currentTimeMillis()))
                    timeStr += context.getString(R.string.menu_today) + ", ";
                else
                    timeStr += CalendarUtils.getDateAsString(endTime, 1, context) + ", ";
                time.set(endTime);
                if (timeFormat)
                    timeStr += time.format("%H:%M");
                else
                    timeStr += time.format("%I:%M%P");
            }
        }
        
        entryTime.setText(dateStr + timeStr);
        
        // title
        TextView entryTitle = (TextView) view.findViewById(R.id.entryTitle);
        entryTitle.setText(title);

        // only set location if exists
        TextView entryLocation = (TextView) view.findViewById(R.id.entryLocation);
        // Location row and bottom spacer are always set opposite to each other, so a recycled row
        // view is fully reset on each bind.
        if ((location != null) && (location.length()>0)) {
            entryLocation.setVisibility(View.VISIBLE); 
            entryLocation.setText(location);
        }
        else {
            entryLocation.setVisibility(View.GONE); 
        }

        View marginBottomView = view.findViewById(R.id.marginBottomView);
        if ((location != null) && (location.length()!=0)) {
            marginBottomView.setVisibility(View.GONE); 
        } else {
            marginBottomView.setVisibility(View.VISIBLE); 
        }

        View entryColor = view.findViewById(R.id.entryColor);
        // Fills the strip with the color resolved at the top of this method.
        entryColor.setBackgroundColor(color);

    }

}
