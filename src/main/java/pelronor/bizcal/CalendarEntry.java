/*
 * Holds one calendar event's provider data: the basic fields from the constructor, the detail
 * columns from addDetails, and reminder and attendee lists filled later. Both the constructor and
 * addDetails give zero-length recurring all-day events a real length. That length comes from a
 * per-event duration in Settings, or else one day. The constructor runs first, and addDetails may
 * then adjust end, dtEnd and the duration string again. isAllDay reports whether the event fills a
 * whole local day, and it changes the shared cal field while doing so.
 */
package pelronor.bizcal;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarEntry extends Entry {

    private String accountName;
    /**
     * Holds ReminderEntry objects added by addAlarm, despite the name.
     */
    private ArrayList alarmMinutes = new ArrayList();
    /**
     * Holds Attendee objects added by addAttendee.
     */
    private ArrayList attendees = new ArrayList();
    private String calendarId;
    private String calendarName;
    private String organizer;
    private boolean hasAttendeeData;
    private boolean readOnly;
    private String rdate;
    private String rrule;
    private String duration;
    private String eventTimezone;
    private String exrule;
    private String exdate;
    private String originalSyncId;
    private String originalEventId;
    private long originalInstanceTime;
    private long lastDate;
    private String syncId;
    private String colorKey;
    private int originalAllDay;
    private long dtStart;
    private long dtEnd;
    private int eventStatus;
    private int selfAttendeeStatus;
    private int visibility;
    private int transparency;
    private int guestsCanModify;
    private int guestsCanInviteOthers;
    private int guestsCanSeeGuests;
    private int hasExtendedProperties;
    private int originalIndividualColor;


    public CalendarEntry(Context context, String eventid, String mytitle, String mylocation, String mydescription,
                         long mybegin, long myend, boolean myallDay, int mycolor, boolean myhasAlarm, String calendar_name, String account_name,
                         String rrule, String calendar_id, boolean readonly) {

        eventId = eventid;
        title = mytitle;
        location = mylocation;
        description = mydescription;
        begin = mybegin;
        end = myend;
        allDay = myallDay;
        color = mycolor;
        hasAlarm = myhasAlarm;
        calendarName = calendar_name;
        accountName = account_name;
        this.rrule = rrule;
        calendarId = calendar_id;
        readOnly = readonly;

        // A recurring all-day event without length gets the stored duration, or one day
        if (allDay && rrule!=null && !rrule.isEmpty() && begin==end){
            // Without a context the stored duration cannot be read, so exactly one day (86,400,000
            // ms) is added.
            if (context==null){
                end = begin + (24*60*60*1000);
            } else {
                Settings s = Settings.getInstance(context);
                // This local Long hides the duration field, which the constructor leaves unset.
                Long duration = s.getDurationForRecurrentAllDayEvent(eventId);
                if (duration==null || duration==0){
                    duration = (long)(24*60*60*1000);
                }
                end = begin + duration;
            }
        }
    }

    /**
     * Needs the constructor's values first, because the P0D check below reads the allDay, rrule,
     * begin and eventId state the constructor set.
     */
    public void addDetails(Context context, String organizer, boolean hasAttendeeData, String rdate, String duration, long dtStart, long dtEnd, int eventStatus, int selfAttendeeStatus,  String timeZone, int visibility, int transparency, String exrule, String exdate, String originalSyncId, String originalEventId, long originalInstanceTime, int originalAllDay, long lastDate, int guestsCanModify, int guestsCanInviteOthers, int guestsCanSeeGuests, int hasExtendedProperties, String syncId, String colorKey, int originalIndividualColor){
		this.organizer=organizer;
        this.hasAttendeeData=hasAttendeeData;
        this.rdate=rdate;
        this.duration=duration;
        this.dtStart=dtStart;
        this.dtEnd=dtEnd;
        this.eventStatus=eventStatus;
        this.selfAttendeeStatus=selfAttendeeStatus;
        eventTimezone=timeZone;
        this.visibility=visibility;
        this.transparency=transparency;
        this.exrule=exrule;
        this.exdate=exdate;
        this.originalSyncId=originalSyncId;
        this.originalEventId=originalEventId;
        this.originalInstanceTime=originalInstanceTime;
        this.originalAllDay=originalAllDay;
        this.lastDate=lastDate;
        this.guestsCanModify=guestsCanModify;
        this.guestsCanInviteOthers=guestsCanInviteOthers;
        this.guestsCanSeeGuests=guestsCanSeeGuests;
        this.hasExtendedProperties=hasExtendedProperties;
        this.syncId=syncId;
        this.colorKey=colorKey;
        this.originalIndividualColor=originalIndividualColor;


        // A recurring all-day event with zero duration gets the stored duration, or one day
        if (allDay && rrule!=null && !rrule.isEmpty() && duration!=null && duration.equalsIgnoreCase("P0D")){
            if (context==null){
                end = begin + (24*60*60*1000);
                this.dtEnd = this.dtStart + (24*60*60*1000);
                this.duration = "P1D";
            } else {
                Settings s = Settings.getInstance(context);
                Long mDuration = s.getDurationForRecurrentAllDayEvent(eventId);
                int numDays = 1;
                if (mDuration==null || mDuration==0){
                    mDuration = (long)(1*24*60*60*1000);
                    numDays = 1;
                } else {
                    // Round the duration to whole days
                    numDays = Math.round((float) ((float)mDuration)/((float)(24*60*60*1000)));
                }
                this.duration = "P"+numDays+"D";
                // The end times use the unrounded stored milliseconds, so they can differ from the
                // day count in the duration string.
                end = begin + mDuration;
                this.dtEnd = this.dtStart + mDuration;
            }
        }

    }

    public String getCalendarId(){
        return calendarId;
    }

    @Override
    public String getRrule(){
        // An empty rule string is reported as null, so callers need only one check.
        if(rrule!=null && rrule.length()>0){
            return rrule;
        }else{
            return null;
        }
    }

    public String getRdate(){
        return rdate;
    }

    public String getDuration(){
        return duration;
    }

    public boolean hasAttendeeData(){
        return hasAttendeeData;
    }

    public String getColorKey(){return colorKey;}
    public int getOriginalIndividualColor(){return originalIndividualColor;}

    public long getDTStart(){return dtStart;}
    public long getDTEnd(){return dtEnd;}

    /**
     * Leaves both lists empty but not null, ready for new alarms and attendees.
     */
    public void resetAlarmAndAttendeeData(){
        if (alarmMinutes!=null){
            alarmMinutes.clear();
        }
        if (attendees!=null){
            attendees.clear();
        }
    }

    public void addAttendee(Context context, String name, String email, String organizer, int status){
        attendees.add(new Attendee(context, name, email, organizer, status));
    }

    /**
     * Recreates the list when it is null, so callers always get a list.
     */
    public ArrayList<Attendee> getAttendees(){
        if (attendees==null){
            attendees=new ArrayList();
        }
        return attendees;
    }

    public boolean hasAttendee(String email){
        for (Attendee a : (ArrayList<Attendee>)attendees){
            // The email match ignores letter case; the first match returns true, and an empty list
            // gives false.
            if (a.getEmail().equalsIgnoreCase(email)){
                return true;
            }
        }
        return false;
    }

    public void clearAlarmMinutes(){
        if (alarmMinutes!=null){
            alarmMinutes.clear();
        }
    }

    /**
     * Appends without checking for duplicates, so the same minutes and method can appear twice.
     */
    public void addAlarm(int minutes, int method){
        ReminderEntry alarm = new ReminderEntry(minutes, method);
        alarmMinutes.add(alarm);
    }

    public ArrayList getAlarmMinutes(){
        if (alarmMinutes==null){
            alarmMinutes=new ArrayList();
        }
        return alarmMinutes;
    }

    public String getOrganizer(){
        return organizer;
    }

    @Override
    public boolean isAllDay(int year, int month, int day){
        // For a timed event the shared cal is set to the given year, month and day, with the month
        // counted as java.util.Calendar does. The check then passes to the millisecond overload,
        // which clears the time of day.
        if (!allDay){
            cal.set(year, month, day);
            return isAllDay(cal.getTimeInMillis());
        }else{
            return true;
        }
    }

    // True if the event covers the whole day containing the given time
    @Override
    public boolean isAllDay(long timeInMillis){
        if (!allDay){
            cal.setTimeInMillis(timeInMillis);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // min is the start of the local day in cal's time zone, and max is that day's last
            // millisecond, 86,399,999 ms later.
            long min = cal.getTimeInMillis();
            long max = min + (24*60*60*1000) - 1;
            // Example: an event from 23:00 the day before to the next midnight has end equal to
            // max+1 and counts. One that ends at max does not, since end must be beyond max.
            if (begin<=min && end>max){
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }


    public String getCalendarName(){
        return calendarName;
    }

    @Override
    public boolean isReadOnly(){
        return readOnly;
    }

    public String getAccountName(){
        return accountName;
    }

    public void setTransparency(int transparency){
        this.transparency=transparency;
    }

    public int getEventStatus(){
        return eventStatus;
    }

    public String getEventTimezone(){
        return eventTimezone;
    }

    /**
     * Never returns null: all-day events fall back to UTC, and timed events fall back to the
     * device's default zone.
     */
    public String getEventTimezoneNotNull(){
        if (eventTimezone==null){
            if (allDay){
                return TimeZone.getTimeZone("UTC").getID();
            } else {
                return Calendar.getInstance().getTimeZone().getID();
            }
        } else {
            return eventTimezone;
        }
    }

    public int getVisibility(){
        return visibility;
    }

    public int getTransparency(){
        return transparency;
    }

    public String getExrule(){
        return exrule;
    }

    public String getExdate(){
        return exdate;
    }

    public String getOriginalSyncId(){
        return originalSyncId;
    }

    public String getOriginalEventId(){
        return originalEventId;
    }

    public long getOriginalInstanceTime(){return originalInstanceTime;}
    public int getOriginalAllDay(){return originalAllDay;}
    public long getLastDate(){return lastDate;}

    public int getGuestsCanModify(){
        return guestsCanModify;
    }

    public int getGuestsCanInviteOthers(){
        return guestsCanInviteOthers;
    }

    public int getGuestsCanSeeGuests(){
        return guestsCanSeeGuests;
    }

    public int getHasExtendedProperties(){
        return hasExtendedProperties;
    }

    public String getSyncId(){
        return syncId;
    }



}
