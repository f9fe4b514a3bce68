package pelronor.bizcal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.widget.Toast;

import com.welmerel.biztasks.plugin.ContentProviderUtil;
import com.welmerel.biztasks.plugin.Task;
import com.welmerel.biztasks.plugin.TaskList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

public class CalendarEntries {

	/**
	 * Entries of the loaded window; loaders append calendar events in provider order and insert
	 * task entries at positions found by comparing begin times. Every constructor assigns a fresh
	 * list before its loader runs, so this initializer is always replaced.
	 */
	private ArrayList calendarEntries = new ArrayList<>();
	/**
	 * Window bounds in epoch milliseconds. In the first two constructors they already carry the
	 * home-time-zone shift, so they are provider instants, not the values the caller passed in.
	 */
	private long startTime, endTime;
	/**
	 * Shared Calendar reused to build the instance URI in the loaders and overwritten by
	 * getDayEntries; two threads using one instance at the same time would disturb each other's
	 * fields.
	 */
	private Calendar cal = Calendar.getInstance();
    /**
     * Device time zone captured at construction; used to move all-day events from UTC midnight to
     * local midnight and to shift the task due window and due values.
     */
    private TimeZone timeZone;

    private Context context;

    /**
     * Provider authority written by setCalendarContentProvider; getEventCountForCalendar and
     * loadEntryData build URIs from it, so some call that sets it must run before them.
     */
    private static String calendarContentProvider;
    /**
     * Process-wide cache of all named calendars, filled and filtered by loadCalendar and shared by
     * every instance and every static helper.
     */
    private static ArrayList calendarList;

    /**
     * Widget constructor: converts the window the same way as the period constructor below, then
     * fills the list through loadWidgetData, which filters by widget type and range and uses the
     * passed calendar and task lists unless loadCalendars is set.
     */
    public CalendarEntries(long _startTime, long _endTime, int widgetType, int range, Context _context, boolean loadCalendars, ArrayList calendarListForWidget, ArrayList taskListsForWidget) {

        this.context = _context;

        Settings settings = Settings.getInstance(_context);
        if (settings.getHomeTimeZoneStatus()) {
            // Converts home-zone wall time into the instant the provider expects by adding the
            // device offset and subtracting the home offset. Example: device at UTC+1 (3600000)
            // and home at UTC-5 (-18000000) move the bound by +21600000 ms, six hours later.
            // Offsets are taken at the passed value, so a bound near a daylight-saving change uses
            // the offset valid at that moment.
            startTime = _startTime + cal.getTimeZone().getOffset(_startTime) - TimeZone.getTimeZone(settings.getHomeTimeZone()).getOffset(_startTime);
            endTime = _endTime + cal.getTimeZone().getOffset(_endTime) - TimeZone.getTimeZone(settings.getHomeTimeZone()).getOffset(_endTime);
        } else {
            startTime = _startTime;
            endTime = _endTime;
        }

        // Captured after the window conversion; the loaders read it for all-day events and for
        // task due values.
        timeZone = cal.getTimeZone();

        setCalendarContentProvider();

        calendarEntries = new ArrayList<Entry>();
        // Must run last, because the loader reads the window, the time zone, the context and the
        // fresh list assigned above.
        loadWidgetData(widgetType, range, loadCalendars, calendarListForWidget, taskListsForWidget);
    }

    /**
     * constructor loading all events (and tasks) of a period
     * @param _startTime start time of period that should be loaded
     * @param _endTime end time of period that should be loaded
     * @param _context application context
     */
	public CalendarEntries(long _startTime, long _endTime, Context _context) {

        // Same home-zone conversion of the window as the widget constructor; loadData then reads
        // every selected calendar and, when task support is on, all visible task lists.
        this.context = _context;

        Settings settings = Settings.getInstance(_context);
        if (settings.getHomeTimeZoneStatus()) {
            startTime = _startTime + cal.getTimeZone().getOffset(_startTime) - TimeZone.getTimeZone(settings.getHomeTimeZone()).getOffset(_startTime);
            endTime = _endTime + cal.getTimeZone().getOffset(_endTime) - TimeZone.getTimeZone(settings.getHomeTimeZone()).getOffset(_endTime);
        } else {
            startTime = _startTime;
            endTime = _endTime;
        }

        timeZone = cal.getTimeZone();

        setCalendarContentProvider();

		calendarEntries = new ArrayList<Entry>();
		loadData();
	}

    /**
     * constructor loading all events of one calendar
     * @param _startTime start time of period
     * @param _endTime end time of period
     * @param _context application context
     * @param id id of the calendar to load
     */
    public CalendarEntries(long _startTime, long _endTime, Context _context, String id) {

        // Unlike the other two constructors, the bounds are stored unchanged; loadEntryData reads
        // all events of one calendar and does not use the window at all.
        startTime = _startTime;
        endTime = _endTime;

        this.context = _context;

        timeZone = cal.getTimeZone();

        setCalendarContentProvider();

        calendarEntries = new ArrayList<Entry>();
        loadEntryData(id);
    }

    /**
	 * 
	 * data loader for period between startTime and endTime
	 */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private void loadData() {

        ArrayList calData = null;

        Settings settings = Settings.getInstance(context);

        // Only selected calendars are used; the list comes from the shared cache in loadCalendar,
        // which may reload it first.
        calData = loadCalendar(context, true, false, false);

        // With no selected calendar the event query is skipped entirely. The toast appears only
        // after the first start and only when task support is off, and tasks are still loaded when
        // supported.
        if (calData.size() == 0) {
            if (!settings.getFirstStart() && !settings.getTasksSupportEnabled()) {
                // Wrapped because showing a toast can throw, for example on a thread without a
                // looper; such a failure must not stop the loading.
                try { Toast.makeText(context, context.getString(R.string.no_calendars), Toast.LENGTH_SHORT).show(); } catch (Exception ignore) { }
            }

            if (settings.getTasksSupportEnabled()) loadTasksData(settings.getTasksHideCompleted(), true, null, -1, -1); //load task data, even if no calendar is available

            return;
        }

        int i;

        try {

            boolean isHomeTimezone = settings.getHomeTimeZoneStatus();

            ContentResolver cr = context.getContentResolver();
            String where = "";
            // Builds an OR filter on calendar_id from the selected calendars; for ids 3 and 7 the
            // string becomes "calendar_id=3 or calendar_id=7 or " and the trailing " or " is cut
            // off just below.
            Iterator iter2 = calData.iterator();
            CalendarClass current;
            while (iter2.hasNext()) {
                current = (CalendarClass)iter2.next();
                where += "calendar_id=" + current.getID() + " or ";
            }
            // Removes the trailing four characters " or "; the length check leaves an empty filter
            // untouched.
            if (where.length() > 4) where = where.substring(0, where.length() - 4);

            // The Instances URI carries begin and end as appended path segments, so recurring
            // events come back as one row per occurrence inside the window.
            Uri.Builder builders = CalendarContract.Instances.CONTENT_URI.buildUpon();
            cal.setTimeInMillis(startTime);
            ContentUris.appendId(builders, cal.getTimeInMillis());
            cal.setTimeInMillis(endTime);
            ContentUris.appendId(builders, cal.getTimeInMillis());
            // Ordered by begin, then longer events first for the same begin, then by title; the
            // task insertion in loadTasksData and the early stop in getDayEntries depend on this
            // ascending begin order.
            Cursor eventCursor = cr.query(builders.build(),
                    new String[] { CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.HAS_ALARM, CalendarContract.Instances.RRULE, CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.SELF_ATTENDEE_STATUS, CalendarContract.Events.DELETED, CalendarContract.Instances.EVENT_COLOR, CalendarContract.Instances.DTSTART},
                    where,
                    null,
                    "begin ASC, end DESC, title ASC");
            try {

                Calendar calLocal = Calendar.getInstance();

                boolean allDay = false;

                CalendarClass currentCal;

                boolean found;

                // Id of the birthday calendar, -1 when there is none; it is compared as a string
                // because the cursor delivers calendar ids as strings.
                long bDay_cal_id = Birthday.getInstance(context).getCalID();
                String bday_cal_id_str = String.valueOf(bDay_cal_id);

                while (eventCursor.moveToNext()) {

                    currentCal = null;

                    String _id = eventCursor.getString(0);
                    String _eventTitle = eventCursor.getString(1);
                    long _eventBegin = eventCursor.getLong(2);
                    long _eventEnd = eventCursor.getLong(3);
                    // ALL_DAY is read as a string here; any value other than "0" counts as all
                    // day.
                    allDay = eventCursor.getString(4).equals("0") ? false : true;
                    String _eventDescription = eventCursor.getString(5);
                    String _eventLocation = eventCursor.getString(6);
                    boolean _eventAlarm = eventCursor.getInt(7) != 0;
                    String _eventRrule = eventCursor.getString(8);
                    String _eventCalendar = eventCursor.getString(9);
                    int attendeeStatus = eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Instances.SELF_ATTENDEE_STATUS));
                    long originalStart = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Instances.DTSTART)); //value is used to calculate age
                    int deleted = eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events.DELETED));
                    boolean calendarDeleted = deleted != 0;
                    int eventColor = 0;
                    // Read defensively; when reading fails, 0 remains, which below means the
                    // calendar color is used instead of an event color.
                    try {
                        eventColor = eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Instances.EVENT_COLOR));
                    } catch (Exception ignore) { }

                    // Rows flagged deleted are dropped, and declined invitations are dropped when
                    // the setting to hide them is on.
                    if (calendarDeleted || (settings.getHideDeclinedEvents() && attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED)) continue;

                    //find calendar of the event
                    found = false;
                    // Linear search for the calendar of this row among the selected calendars; it
                    // stops at the first match and leaves currentCal null when none matches.
                    i = 0;
                    while (i < calData.size() && !found) {
                        if (((CalendarClass)calData.get(i)).getID().equals(_eventCalendar)) {
                            currentCal = (CalendarClass)calData.get(i);
                            found = true;
                        }
                        i++;
                    }

                    // The provider stores all-day events at UTC midnight; subtracting the local
                    // offset turns them into local midnight. Example: at UTC+2 an event stored at
                    // 00:00 UTC reads as 02:00 local, and subtracting 7200000 ms yields 00:00
                    // local.
                    if (allDay) {
                        //for all day events the offset of the local timezone is subtracted from begin and end value
                        _eventBegin -= timeZone.getOffset(_eventBegin);
                        _eventEnd -= timeZone.getOffset(_eventEnd);

                        // Birthday rows get the age appended: the year of this occurrence minus
                        // the year of the series start, so a series starting 30 years before this
                        // occurrence appends " (30)".
                        if (bDay_cal_id != -1 && _eventCalendar.equals(bday_cal_id_str)) {
                            //calculate age for birthday entries
                            calLocal.setTimeInMillis(_eventBegin);
                            int startYear = calLocal.get(Calendar.YEAR);

                            calLocal.setTimeInMillis(originalStart);
                            int originalYear = calLocal.get(Calendar.YEAR);
                            if (originalYear != 1920) {
                                _eventTitle += " (" + (startYear - originalYear) + ")";
                            } else {
                                //add "birthday" label if original year is set to exactly this number as a marker (birthday without known year)
                                _eventTitle += context.getString(R.string.birthday_cal_entry);
                            }
                        }
                    } else {
                        // Timed events are moved from device wall time to home-zone wall time, the
                        // inverse of the window shift in the constructor: subtract the device
                        // offset and add the home offset, each taken at the event's own time.
                        if (isHomeTimezone) {
                            _eventBegin = _eventBegin - cal.getTimeZone().getOffset(_eventBegin) + TimeZone.getTimeZone(settings.getHomeTimeZone()).getOffset(_eventBegin);
                            _eventEnd = _eventEnd - cal.getTimeZone().getOffset(_eventEnd) + TimeZone.getTimeZone(settings.getHomeTimeZone()).getOffset(_eventEnd);
                        }
                    }

                    // A non-zero individual event color overrides the calendar color, after
                    // passing through repairIndividualColor.
                    int calendarColor = currentCal.getColor();
                    if (eventColor != 0) {
                        calendarColor = CalendarClass.repairIndividualColor(eventColor);
                    }
                    // The last argument is true when the calendar's access level is at most 200,
                    // the read level in CalendarContract; name, account and calendar id come from
                    // the matched calendar.
                    CalendarEntry entry = new CalendarEntry(context, _id, _eventTitle, _eventLocation, _eventDescription, _eventBegin, _eventEnd, allDay, calendarColor, _eventAlarm, currentCal.getName(), currentCal.getAccountName(), _eventRrule, currentCal.getID(), currentCal.getAccessLevel() <= 200);

                    calendarEntries.add(entry);
                }
            }
            finally {
                eventCursor.close();
            }

        } catch (Exception e) { }

        // Any exception in the event part ends event loading without notice, but tasks are still
        // merged in here; passing true reloads all visible task lists from the provider and
        // ignores the null list argument.
        if (settings.getTasksSupportEnabled()) loadTasksData(settings.getTasksHideCompleted(), true, null, -1, -1); //load task data for date and agenda view
	}

    /**
     * @param context app context
     * @return list of tasklists marked as favorites
     */
    public static ArrayList getAllFavoriteTasklists(Context context) {

        // Besides returning the favorite task lists, keeps the favorite set in Settings aligned
        // with the task provider's favorite flags for every list it reads.
        ArrayList favorites = new ArrayList<TaskList>();

        Settings settings = Settings.getInstance(context);

        try {

            ArrayList lists = ContentProviderUtil.getTasklists(context);

            //add to list of favored tasklists
            for (TaskList current: (ArrayList<TaskList>)lists) {
                if (current.isFavorite()) {
                    favorites.add(new TaskListClass(current.getTitle(), current.getOwner(), current.getOwner(), current.getId(), current.getColor(), current.isVisible(), 0)); //owner and account name are the same

                    // Adds or removes the list id in the Settings favorites so it matches
                    // isFavorite; ids that already match are left alone.
                    if (!settings.isCalendarFavorite(current.getId())) settings.addToFavorites(current.getId());
                } else {
                    if (settings.isCalendarFavorite(current.getId())) settings.removeFromFavorites(current.getId());
                }
            }

        } catch (Exception ignore) {
            // Any provider failure yields an empty list; favorites already changed in Settings
            // before the failure stay changed.
            return new ArrayList<TaskList>();
        }

        return favorites;
    }

    /**
     * deselects all task lists
     */
    private void deselectTasklists() {
        // Hides every task list in the task provider with one call.
        ContentProviderUtil.changeVisibleAllLists(context, false);
    }

    /**
     * @return list of all visible task lists
     */
    private ArrayList getAllSelectedTaskLists() {

        // Collects the task lists marked visible in the task provider, in provider order; any
        // failure yields an empty list.
        ArrayList selected = new ArrayList();

        try {

            ArrayList lists = ContentProviderUtil.getTasklists(context);

            //add to list of visible tasklists
            for (TaskList current: (ArrayList<TaskList>)lists) {
                if (current.isVisible()) selected.add(current);
            }

            // When more than 990 lists are visible, every list is hidden in the provider and
            // nothing is loaded now; a later call then finds no visible list.
            if (selected.size() > 990) { //too many tasklists selected: deselect all of them
                deselectTasklists();
                selected = new ArrayList();
            }

        } catch (Exception ignore) {
            return new ArrayList();
        }

        return selected;
    }

    /**
     * load tasks for specified time window and add entries to calendarEntries list
     */
    private void loadTasksData(boolean onlyOpen, boolean loadAllTasks, ArrayList tasklists, int widgetType, int range) {

        // With loadAllTasks the tasklists argument is ignored and replaced by all visible lists;
        // otherwise the caller must pass a non-null list.
        if (loadAllTasks) {
            tasklists = getAllSelectedTaskLists();
        }

        // Nothing is inserted when no list is given or visible.
        if (tasklists.size() <= 0) return; //abort if no tasklists are selected

        Settings settings = Settings.getInstance(context);

        Calendar calLocal = Calendar.getInstance();

        // Flattens the lists into an id array for the provider query, keeping list order.
        String[] tasklistIDs = new String[tasklists.size()];
        TaskList currentTasklist;
        Iterator iter = tasklists.iterator();
        int t = 0;
        while (iter.hasNext()) {

            currentTasklist = (TaskList)iter.next();
            tasklistIDs[t] = currentTasklist.getId();

            t++;
        }

        // The due window starts at the start of the first day, so tasks due earlier on that day
        // are included.
        long startDue = CalendarUtils.getStartOfDay(startTime);
        long endDue = endTime;
        long startOfToday;

        // When overdue tasks are shown on today, the lower bound drops to 0 so every earlier due
        // task is fetched, and startOfToday marks where such tasks are placed; with the option off
        // startOfToday is 0 and moves nothing.
        if (settings.getTasksShowOverdueToday()) {
            startOfToday = CalendarUtils.getStartOfToday();
            startDue = 0;
        } else {
            startOfToday = 0;
        }

        //adjust time window for timezone
        startDue = startDue + timeZone.getOffset(startDue);
        endDue = endDue + timeZone.getOffset(endDue);

        //load tasks inside given timespan, lists are defined via tasklistIDs list

        ArrayList myTasklist;

        try {
            // A failing query is treated as having no tasks.
            myTasklist = ContentProviderUtil.getTasks(context, tasklistIDs, startDue, endDue, onlyOpen);
        } catch (Exception e) {
            myTasklist = new ArrayList();
        }

        long currentDate;
        long dueDate;
        long startDate;
        long endDate;

        int index = 0;

        boolean allDayTask;

        Task currentTask;
        TaskEntry entry;
        for (Iterator i = myTasklist.iterator(); i.hasNext(); ) {

            currentTask = (Task)i.next();

            // Ends the whole loop at the first task without due time, so any task after it in the
            // result is skipped as well.
            if (currentTask.getDue() == Long.MAX_VALUE) break; //end loading of further tasks if one has unlimited due time (which is saved as SQL Long MAX_VALUE)

            currentDate = currentTask.getDue();
            // Removes the local offset added to stored due values, giving the local start of the
            // due day.
            dueDate = currentDate - timeZone.getOffset(currentDate);

            // Still-open overdue tasks are moved to the start of today instead of their due day;
            // completed overdue tasks keep their due day.
            if (Settings.getInstance(context).getTasksShowOverdueToday() && dueDate < startOfToday && currentTask.getStatus().equals("needsAction")) {
                startDate = startOfToday; //show overdue tasks on today
            } else {
                startDate = dueDate;
            }

            // A task counts as timed only when exact-time mode is on (setting not -1) and the task
            // itself has a time; in every other case it is shown as all day.
            allDayTask = settings.getTasksWithExactTimeMinutes() != -1 ? currentTask.getTime() == -1 : true; //tasks only have a time if "with time" mode is enabled
            if (!allDayTask) {
                // The time column holds minutes after midnight; for example 570 adds 34200000 ms
                // and gives 09:30. The timed entry then lasts the configured number of minutes
                // from that moment.
                dueDate = startDate + currentTask.getTime() * 60 * 1000; //transform hour and minute information (saved in the 'time' column) to milliseconds and add them
                startDate = dueDate;

                calLocal.setTimeInMillis(startDate);
                calLocal.add(Calendar.MINUTE, settings.getTasksWithExactTimeMinutes());
                endDate = calLocal.getTimeInMillis();
            } else {
                // All-day tasks span one calendar day from startDate; adding a day through
                // Calendar keeps local midnight even across a daylight-saving change.
                calLocal.setTimeInMillis(startDate);
                calLocal.add(Calendar.DAY_OF_MONTH, 1);
                endDate = calLocal.getTimeInMillis();
            }

            entry = new TaskEntry(currentTask.getId(), currentTask.getRowId(), currentTask.getTitle(), currentTask.getNotes(), startDate, endDate, currentTask.getListColor(), currentTask.getReminder() == 0 ? false : true, currentTask.getOwnerList(), currentTask.getStatus().equals("completed") ? true : false, currentTask.getPriority(), allDayTask, currentTask.getDaysBefore());

            // index only moves forward across tasks, and each task is inserted before the first
            // entry that begins at or after its due time; the result stays sorted by begin when
            // tasks arrive in ascending due order.
            while (index < calendarEntries.size() && ((Entry)calendarEntries.get(index)).getBegin() < dueDate) {
                index++;
            }

            // widgetType -1 marks a call from the date or agenda views, which inserts every task;
            // widget calls filter tasks the same way loadWidgetData filters events.
            if (widgetType != -1) {
                long now = System.currentTimeMillis();
                Calendar cal = Calendar.getInstance();

                // range 2 and above names a cut-off hour of (range - 2) * 2 + 8, so 2 means 08:00,
                // 3 means 10:00 and 4 means 12:00; once that hour has passed today, range is
                // treated as 1 for the rest of this task.
                if (range >= 2) {
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    int hourPart1 = (range - 2) * 2 + 8;
                    cal.set(Calendar.HOUR_OF_DAY, hourPart1);
                    if (cal.getTimeInMillis() < now) range = 1;
                }

                boolean insert = true;

                // Timed tasks: widget type 0 hides those already begun, type 1 those already
                // ended. All-day tasks: with range 1 those beginning before tomorrow are hidden,
                // other ranges keep them.
                if (!entry.getAllDayFlag()) { //hide time entries that already started (or ended)
                    if ((widgetType == 0 && entry.getBegin() < now) || (widgetType == 1 && entry.getEnd() < now)) insert = false;
                } else {
                    if (range != 0 && CalendarUtils.getStartOfNextDay(now) > entry.getBegin() && range == 1) {
                        insert = false;
                    }
                }

                // Keeps only tasks that meet the loaded window: ending after its start or
                // beginning exactly at the due window end, and beginning no later than the window
                // end.
                if ((entry.getEnd() > startTime || entry.getBegin() == endDue) && entry.getBegin() <= this.endTime) {
                    //entry lies within the loaded time range
                } else {
                    insert = false;
                }

                if (insert) calendarEntries.add(index, entry);
            } else {
                // Date and agenda views insert at the found position with no further filter.
                calendarEntries.add(index, entry);
            }
        }
    }

    /**
     * loads all events of the calendar specified by id including their details
     * @param calendarItemID id of the calendar
     */
    private void loadEntryData(String calendarItemID) {

        // Any failure, including a failed query, ends loading silently and keeps the entries added
        // so far.
        try {
            ContentResolver cr = context.getContentResolver();

            // The id is appended to the selection as it is, so it must be a plain numeric calendar
            // id.
            String where = "calendar_id=" + calendarItemID;

            // Queries the Events table of the authority set in the constructor, so each event row
            // of the calendar is read once and recurring events are not expanded into occurrences.
            Uri.Builder builder = Uri.parse("content://" + calendarContentProvider + "/events").buildUpon();
            // Columns are read by position below, so the order of this array must match those
            // reads; the color key and color are also looked up by column name.
            Cursor curs = cr.query(builder.build(), new String[]{"organizer", "hasAttendeeData", "rdate", "duration", "dtstart", "dtend", "eventStatus", "selfAttendeeStatus", "eventTimezone", "accessLevel", "availability", "exrule", "exdate", "original_sync_id", "originalInstanceTime", "originalAllDay", "lastDate", "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests", "hasExtendedProperties", "_sync_id", "_id", "title", "eventLocation", "description", "rrule", "allDay", "eventColor", "hasAlarm", "ownerAccount", "eventColor_index", "eventColor"}, where, null, null);

            try {

                String organizer;
                boolean hasAttendeeData;
                String rDate;
                String duration;
                long dtStart;
                long dtEnd;
                int eventStatus;
                int selfAttendeeStatus;
                String eTimezone;
                int accessLevel;
                int availability;
                String exRule;
                String exDate;
                String origID;
                long origTime;
                int origAllDay;
                long lastDate;
                int guestsCanModify;
                int guestsCanInviteOthers;
                int guestsCanSeeGuests;
                int hasExtendedProperties;

                String _mySyncId;
                String _id;
                String eventTitle;
                String eventLocation;
                String eventDescription;
                String eventRrule;
                boolean _allDay;
                int color;
                boolean _hasAlarm;
                String _owner;
                String _calendarID;
                String _eventColor_index;
                int _eventColor;

                CalendarEntry entry;

                while (curs.moveToNext()) {

                    organizer = curs.getString(0);
                    hasAttendeeData = curs.getInt(1) == 0 ? false : true;
                    rDate = curs.getString(2);
                    duration = curs.getString(3);
                    dtStart = curs.getLong(4);
                    dtEnd = curs.getLong(5);
                    eventStatus = curs.getInt(6);
                    selfAttendeeStatus = curs.getInt(7);
                    eTimezone = curs.getString(8);
                    accessLevel = curs.getInt(9);
                    availability = curs.getInt(10);
                    exRule = curs.getString(11);
                    exDate = curs.getString(12);
                    origID = curs.getString(13);
                    origTime = curs.getLong(14);
                    origAllDay = curs.getInt(15);
                    lastDate = curs.getLong(16);
                    guestsCanModify = curs.getInt(17);
                    guestsCanInviteOthers = curs.getInt(18);
                    guestsCanSeeGuests = curs.getInt(19);
                    hasExtendedProperties = curs.getInt(20);
                    _mySyncId = curs.getString(21);
                    _id = curs.getString(22);
                    eventTitle = curs.getString(23);
                    eventLocation = curs.getString(24);
                    eventDescription = curs.getString(25);
                    eventRrule = curs.getString(26);
                    // allDay and hasAlarm count as true only when equal to 1, while
                    // hasAttendeeData treats any non-zero value as true.
                    _allDay = curs.getInt(27) == 1;
                    color = curs.getInt(28);
                    _hasAlarm = curs.getInt(29) == 1;
                    _owner = curs.getString(30);
                    _calendarID = curs.getString(22);

                    _eventColor_index = curs.getString(curs.getColumnIndex(CalendarContract.Events.EVENT_COLOR_KEY));
                    _eventColor = curs.getInt(curs.getColumnIndex(CalendarContract.Events.EVENT_COLOR));

                    // Built with the owner account as both calendar name and account name and with
                    // the writable flag false; addDetails then stores the full event data read
                    // above.
                    entry = new CalendarEntry(context, _id, eventTitle, eventLocation, eventDescription, dtStart, dtEnd, _allDay, color, _hasAlarm, _owner, _owner, eventRrule, calendarItemID, false);

                    entry.addDetails(context, organizer, hasAttendeeData, rDate, duration, dtStart, dtEnd, eventStatus, selfAttendeeStatus, eTimezone, accessLevel, availability, exRule, exDate, origID, _calendarID, origTime, origAllDay, lastDate, guestsCanModify, guestsCanInviteOthers, guestsCanSeeGuests, hasExtendedProperties, _mySyncId, _eventColor_index, _eventColor);

                    //read alarm and attendee data if available
                    entry = loadReminder(entry, cr);
                    // Reminders are read only when the event has its alarm flag set; attendees are
                    // queried for every event.
                    entry = loadAttendees(entry, cr, context);

                    calendarEntries.add(entry);
                }

            } finally {
                curs.close();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * loads the entries for an AppWidget (creates CalendarEntry or TaskEntry objects from calendar data provided by android os)
     * @param widgetType type of AppWidget
     * @param range range to display
     * @param loadCalendars true if all selected calendars should be loaded
     * @param calendarList list of calendar to show
     * @param tasklists list of tasklists to show
     */
    private void loadWidgetData(int widgetType, int range, boolean loadCalendars, ArrayList calendarList, ArrayList tasklists) {

        ArrayList calData = null;

        Settings settings = Settings.getInstance(context);

        // loadCalendars means the widget follows the app's selected calendars; otherwise only the
        // calendars stored for this widget are used.
        if (loadCalendars) { //show all calendars if set for widget
            calData = loadCalendar(context, true, false, false);
        } else {
            calData = calendarList; //pass as widget parameter only calendars that should be displayed
        }

        // Returns early only when there is neither a calendar nor task support; with tasks enabled
        // the code below still runs even for an empty calendar list.
        if (calData.size() == 0 && !settings.getTasksSupportEnabled()) {
            if (!settings.getFirstStart()) {
                try { Toast.makeText(context, context.getString(R.string.no_calendars), Toast.LENGTH_SHORT).show(); } catch (Exception ignore) { }
            }
            return;
        }

        int i;

        try {

            boolean isHomeTimezone = settings.getHomeTimeZoneStatus();

            ContentResolver cr = context.getContentResolver();
            String where = "";
            Iterator iter2 = calData.iterator();
            CalendarClass current;
            while (iter2.hasNext()) {
                current = (CalendarClass)iter2.next();
                where += "calendar_id=" + current.getID() + " or ";
            }
            if (where.length() > 4) where = where.substring(0, where.length() - 4);

            Uri.Builder builders = CalendarContract.Instances.CONTENT_URI.buildUpon();
            cal.setTimeInMillis(startTime);
            ContentUris.appendId(builders, cal.getTimeInMillis());
            cal.setTimeInMillis(endTime);
            ContentUris.appendId(builders, cal.getTimeInMillis());
            // Fewer columns than in loadData: description, alarm and rule are not read, and each
            // entry gets null or false for them.
            Cursor eventCursor = cr.query(builders.build(),
                    new String[] { CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.SELF_ATTENDEE_STATUS, CalendarContract.Events.DELETED, CalendarContract.Instances.EVENT_COLOR, CalendarContract.Instances.DTSTART},
                    where,
                    null,
                    "begin ASC, end DESC, title ASC");
            try {

                Calendar calLocal = Calendar.getInstance();
                // now is fixed once, so every row and the range cut-off are compared with the same
                // moment.
                long now = calLocal.getTimeInMillis();

                // Same cut-off rule as in loadTasksData: range 2 means 08:00, 3 means 10:00; when
                // that hour has passed today, range becomes 1, and the lowered value is also
                // passed on to loadTasksData at the end.
                if (range >= 2) {
                    int hourPart1 = (range - 2) * 2 + 8;
                    calLocal.set(Calendar.MINUTE, 0);
                    calLocal.set(Calendar.SECOND, 0);
                    calLocal.set(Calendar.HOUR_OF_DAY, hourPart1);
                    if (calLocal.getTimeInMillis() < now) range = 1;
                }
                boolean allDay = false;

                // A fresh Calendar replaces the one whose hour fields were just overwritten,
                // before it is reused for birthday years.
                calLocal = Calendar.getInstance();
                CalendarClass currentCal;

                boolean found;

                long bDay_cal_id = Birthday.getInstance(context).getCalID();
                String bday_cal_id_str = String.valueOf(bDay_cal_id);

                while (eventCursor.moveToNext()) {

                    currentCal = null;

                    String _id = eventCursor.getString(0);
                    String _eventTitle = eventCursor.getString(1);
                    long _eventBegin = eventCursor.getLong(2);
                    long _eventEnd = eventCursor.getLong(3);
                    String _allDay = eventCursor.getString(4);
                    String _eventLocation = eventCursor.getString(5);
                    String _eventCalendar = eventCursor.getString(6);
                    int attendeeStatus = eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Instances.SELF_ATTENDEE_STATUS));
                    long originalStart = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Instances.DTSTART)); //value is used to calculate age
                    int deleted = eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Events.DELETED));
                    boolean calendarDeleted = deleted != 0;
                    int eventColor = 0;
                    try {
                        eventColor = eventCursor.getInt(eventCursor.getColumnIndex(CalendarContract.Instances.EVENT_COLOR));
                    } catch (Exception ignore) { }

                    // The time zone adjustments below match loadData and run before the filters,
                    // so every filter compares adjusted times.
                    allDay = _allDay.equals("0") ? false : true;

                    //adjust for timezone issues
                    if (allDay) {
                        _eventBegin -= timeZone.getOffset(_eventBegin);
                        _eventEnd -= timeZone.getOffset(_eventEnd);

                        if (bDay_cal_id != -1 && _eventCalendar.equals(bday_cal_id_str)) {
                            //calculate age for birthday entries
                            calLocal.setTimeInMillis(_eventBegin);
                            int startYear = calLocal.get(Calendar.YEAR);

                            calLocal.setTimeInMillis(originalStart);
                            int originalYear = calLocal.get(Calendar.YEAR);
                            if (originalYear != 1920) {
                                _eventTitle += " (" + (startYear - originalYear) + ")";
                            } else {
                                //add "birthday" label if original year is set to exactly this number as a marker (birthday without known year)
                                _eventTitle += context.getString(R.string.birthday_cal_entry);
                            }
                        }
                    } else {
                        //move time events to home time zone
                        if (isHomeTimezone) {
                            _eventBegin = _eventBegin - cal.getTimeZone().getOffset(_eventBegin) + TimeZone.getTimeZone(settings.getHomeTimeZone()).getOffset(_eventBegin);
                            _eventEnd = _eventEnd - cal.getTimeZone().getOffset(_eventEnd) + TimeZone.getTimeZone(settings.getHomeTimeZone()).getOffset(_eventEnd);
                        }
                    }

                    boolean validEntry = true;

                    // Deleted rows and, if configured, declined invitations are marked invalid
                    // rather than skipped, so the adjustments already made for them are discarded.
                    if (calendarDeleted || (settings.getHideDeclinedEvents() && attendeeStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED)) validEntry = false;

                    if (validEntry) {

                        if (allDay) {
                            // With range 1, all-day events starting before tomorrow are hidden,
                            // while range 0 shows them. For timed events, widget type 0 hides
                            // those already begun and type 1 those already ended.
                            if (range != 0 && CalendarUtils.getStartOfNextDay(now) > _eventBegin && range == 1) {
                                validEntry = false;
                            }
                        } else {
                            //hide time events that already started (or ended)
                            if ((widgetType == 0 && _eventBegin < now) || (widgetType == 1 && _eventEnd < now)) {
                                validEntry = false;
                            }
                        }

                        // Window check: the event ends after the window start or has zero length,
                        // and it begins no later than the window end.
                        if ((_eventEnd > startTime || _eventBegin == _eventEnd) && _eventBegin <= this.endTime) {
                            //the current entry is valid
                        } else {
                            validEntry = false;
                        }

                        if (validEntry) {
                            found = false;
                            i = 0;
                            while (i < calData.size() && !found) {
                                if (((CalendarClass)calData.get(i)).getID().equals(_eventCalendar)) {
                                    currentCal = (CalendarClass)calData.get(i);
                                    found = true;
                                }
                                i++;
                            }
                            // Rows whose calendar is not in the widget's list are dropped; the
                            // default calendar color is used unless the event has its own color.
                            if (currentCal != null) {
                                int calendarColor = currentCal.getDefaultColor();
                                if (eventColor != 0) {
                                    calendarColor = CalendarClass.repairIndividualColor(eventColor);
                                }
                                CalendarEntry entry = new CalendarEntry(context, _id, _eventTitle, _eventLocation, null, _eventBegin, _eventEnd, allDay, calendarColor, false, currentCal.getName(), currentCal.getAccountName(), null, currentCal.getID(), false);
                                calendarEntries.add(entry);
                            }
                        }
                    }
                }
            }
            finally {
                eventCursor.close();
            }
        }
        catch (Exception e) {
        }

        // Tasks are loaded with onlyOpen true; loadCalendars decides whether all visible lists or
        // the widget's own lists are used, and the possibly lowered range is passed on.
        if (settings.getTasksSupportEnabled()) loadTasksData(true, loadCalendars, tasklists, widgetType, range); //only open tasks are shown in widgets
    }

    /**
     * @param startSearch start search from this time, should be the current time returned by system clock
     * @param minimumEntriesCount number of entries that should be available after the loading procedure is done
     * @param context app context
     * @return entries of the last loaded time window
     */
    public static CalendarEntries loadScrollingAgendaData(long startSearch, int widgetType, int range, int minimumEntriesCount, Context context, boolean loadCalendars, int appWidgetID) {

        ArrayList calendars = new ArrayList();
        ArrayList tasklists = new ArrayList();

        // Widget-specific calendars and task lists are read only when the widget does not follow
        // the app selection; otherwise empty lists are passed and never used.
        if (!loadCalendars) {
            calendars = WidgetProvider.loadWidgetCalendar(context, appWidgetID, 0);
            tasklists = WidgetProvider.loadWidgetTaskLists(context, appWidgetID, 0);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startSearch);

        // cal advances cumulatively by a doubling step, so the window end grows to 14, 42, 98, 210
        // and 434 days after startSearch; the loop ends after the fifth load at the latest, since
        // 434 days exceed one year.
        int windowSize = 14; //days

        CalendarEntries entries;
        // Repeats until at least minimumEntriesCount - 1 entries exist, for example 9 entries for
        // a minimum of 10, or until the year limit is passed.
        do {
            cal.add(Calendar.DAY_OF_MONTH, windowSize);

            // Each pass reloads from startSearch and discards the previous result; the end is one
            // millisecond before the new boundary so that boundary itself is excluded.
            entries = new CalendarEntries(startSearch, cal.getTimeInMillis() - 1, widgetType, range, context, loadCalendars, calendars, tasklists);

            windowSize *= 2; //increase window size for next loading sequence
        } while (entries.getAllEntries().size() < minimumEntriesCount - 1 && cal.getTimeInMillis() - startSearch < 31536000000L); //stop if enough entries are available or one year (365 days) was covered

        return entries;
    }

    /**
     * loads the titles or locations of all events of the given calendars
     * @param calData list of calendars for which the history entries should be loaded (only locations or titles of entries are loaded)
     * @param viewMode 5 loads titles, any other value loads locations
     * @param context app context
     * @return list of history items
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static ArrayList loadHistoryItems(ArrayList calData, int viewMode, Context context) {

        ArrayList entries = new ArrayList();

        // No calendars means no query and an empty result.
        if (calData.size() == 0) return entries;

        try {

            ContentResolver cr = context.getContentResolver();
            String where = "";
            Iterator iter2 = calData.iterator();
            CalendarClass current;
            while (iter2.hasNext()) {
                current = (CalendarClass)iter2.next();
                where += "calendar_id=" + current.getID() + " or ";
            }
            if (where.length() > 4) where = where.substring(0, where.length() - 4);

            Calendar calLocal = Calendar.getInstance();

            // Queries the Events table, so a recurring series contributes its text once; the same
            // text from different events is kept each time.
            Uri.Builder builders = CalendarContract.Events.CONTENT_URI.buildUpon();
            calLocal.add(Calendar.YEAR, -10);
            calLocal.add(Calendar.YEAR, 20);
            Cursor eventCursor;

            // viewMode 5 picks titles, any other value picks locations.
            String dataFormat = viewMode == 5 ? CalendarContract.Events.TITLE : CalendarContract.Events.EVENT_LOCATION;

            eventCursor = cr.query(builders.build(),
                    new String[] { dataFormat },
                    where,
                    null,
                    null);


            try {

                while (eventCursor.moveToNext()) {

                    // Null and empty values are skipped.
                    if (eventCursor.getString(0) != null && eventCursor.getString(0).length() > 0) {
                        entries.add(eventCursor.getString(0));
                    }
                }
            }
            finally {
                eventCursor.close();
            }

        } catch (Exception e) { }

        return entries;
    }

	/**
	 * Picks from the loaded entries those shown on one day; month is zero-based as in
	 * java.util.Calendar. It sets the shared cal field, so that field's time changes, and the
	 * local startTime and endTime hide the fields of the same names.
	 */
	public ArrayList getDayEntries(int year,int month, int day) {
		ArrayList dayEntries = new ArrayList();

        cal.set(year, month, day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
        long startTime = cal.getTimeInMillis();
        // An entry must end at least 999 ms after this midnight unless it has zero length, so an
        // event ending exactly at 00:00 of this day is not listed on it.
        long endTime = startTime + 999;
        cal.add(Calendar.DAY_OF_MONTH, 1);
        long startNextDay = cal.getTimeInMillis();

		boolean ignoreRest = false;
		
		long entryTime, entryEndTime;

		for (int i = 0;(ignoreRest == false) && (i < calendarEntries.size()); i++) {

            entryTime = ((Entry) calendarEntries.get(i)).getBegin();
            entryEndTime = ((Entry) calendarEntries.get(i)).getEnd();

            // Depends on ascending begin order: the first timed entry starting on or after the
            // next day ends the scan, while all-day entries never end it.
            if (entryTime >= startNextDay && ((Entry) calendarEntries.get(i)).getAllDayFlag() == false) ignoreRest = true; //time events after this have a starting date above this day so no further entries need to be loaded
			
			// The entry meets the day: it begins before the next midnight and ends at or after
			// this midnight.
			if (entryTime < startNextDay && entryEndTime >= startTime) {
                if (entryTime == entryEndTime || entryEndTime >= endTime) { //don't show events which end at 0:00
                    dayEntries.add(calendarEntries.get(i));
                }
            }
        }

		return dayEntries;
	}

    /**
     * Returns the internal list itself, so any change the caller makes changes this object's
     * entries.
     */
    public ArrayList<Entry> getAllEntries() {
        return calendarEntries;
    }

    /**
     * Keeps only calendar events, dropping tasks, in their stored order.
     */
    public ArrayList getAllCalendarEntries() {

        ArrayList itemList = new ArrayList();

        Entry entry;
        for (Iterator iterator = calendarEntries.iterator(); iterator.hasNext(); ) {

            entry = (Entry)iterator.next();
            if (entry instanceof CalendarEntry) itemList.add((CalendarEntry)entry);
        }

        return itemList;
    }

    /**
     * checks the number of events for the given calendar provider
     * @param calendarID number (not name, not account name) of the calendar in the calendar provider
     * @param context current application context
     * @return number of events in the calendar specified by calendarID
     */
    public static int getEventCountForCalendar(long calendarID, Context context) {
        // Uses the static authority without setting it, so it must be set by an earlier call such
        // as a constructor or loadCalendar. Returns 0 when the query gives no cursor.
        Uri.Builder builder = Uri.parse("content://" + calendarContentProvider + "/events").buildUpon();
        Cursor cursor = context.getContentResolver().query(builder.build(), new String[]{"_id"}, "calendar_id=" + calendarID, null, null);

        if (cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }

        return 0;
    }

    /**
     * Assigns week-view columns 1 to 4 to the timed entries of one day and marks overlaps, then
     * reorders entries that share a begin by ascending slot. The passed list is changed in place
     * and returned; startOfDay gives the date used to decide which entries count as all day, and
     * those get no slot here.
     */
    public static ArrayList addSlotNumbersAndSortEntries(ArrayList entries, long startOfDay) {

        int slot = 0;

        boolean isAllDay;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startOfDay);

        ArrayList tmpEntries = new ArrayList();
        Entry currentEntry;
        long diffOuter, diffInner;
        Iterator iterator = entries.iterator();

        //collect time events sorted by descending duration
        while (iterator.hasNext()) {
            currentEntry = (Entry)iterator.next();

            isAllDay = currentEntry.isAllDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

            if (!isAllDay) {

                if (tmpEntries.size() == 0) {
                    tmpEntries.add(currentEntry);
                } else {

                    diffInner = currentEntry.getEnd() - currentEntry.getBegin();

                    diffOuter = ((Entry)tmpEntries.get(0)).getEnd() - ((Entry)tmpEntries.get(0)).getBegin();
                    slot = 0;
                    // Keeps tmpEntries sorted by descending duration: the new entry moves past
                    // every strictly longer entry, so it goes before existing entries of equal
                    // length.
                    while (slot < tmpEntries.size() && diffInner < diffOuter) {

                        slot++;
                        if (slot != tmpEntries.size()) {
                            diffOuter = ((Entry)tmpEntries.get(slot)).getEnd() - ((Entry)tmpEntries.get(slot)).getBegin();
                        }
                    }

                    tmpEntries.add(slot, currentEntry);
                }
            }
        }

        boolean[] freeSlots;

        int i, j;

        // The longest entry takes slot 1; each later one takes the lowest slot not used by an
        // earlier overlapping entry. Example, given in the order A 09:00-12:00, B 10:00-11:00, C
        // 10:30-11:30: the duration order is A, C, B; A gets 1, C gets 2, B gets 3, and B and C
        // are marked as overlapping.
        for (i = 0; i < tmpEntries.size(); i++) {

            if (i == 0) {
                ((Entry)tmpEntries.get(i)).setSlotInWeekView(1);
            } else {

                // Four slots exist; each is free until an earlier overlapping entry is found in
                // it.
                freeSlots = new boolean[] {true, true, true, true};

                for (j = 0; j < i; j++) {
                    if (time_overlap(((Entry)tmpEntries.get(i)), ((Entry)tmpEntries.get(j)))) {
                        //slot is taken by an overlapping event
                        freeSlots[((Entry)tmpEntries.get(j)).getSlotInWeekView() - 1] = false;
                        // Of two overlapping entries the one beginning later is flagged; with
                        // equal begins the one handled later in this loop is flagged.
                        if (((Entry)tmpEntries.get(i)).getBegin() < ((Entry)tmpEntries.get(j)).getBegin()) {
                            ((Entry)tmpEntries.get(j)).setOverlap(true);
                        } else {
                            ((Entry)tmpEntries.get(i)).setOverlap(true);
                        }
                    }
                }

                int curSlot = 0;
                for (curSlot = 0; curSlot < 4; curSlot++) {
                    if (freeSlots[curSlot]) {
                        break;
                    }
                }
                // When all four slots are taken, the entry shares slot 4.
                if (curSlot == 4) curSlot = curSlot - 1;
                ((Entry)tmpEntries.get(i)).setSlotInWeekView(curSlot + 1);
            }
        }

        // Insertion sort limited to runs of equal begin: an entry moves left only past entries
        // with the same begin and a higher slot, so the begin order from the caller is kept.
        if (entries.size() > 1) { //only resort if at least two entries are available

            //entries with the same begin are sorted by ascending slot
            int prevIndex;
            int insertIndex;
            Entry tmp;
            for (i = 1; i < entries.size(); i++) {
                prevIndex = i - 1;
                insertIndex = prevIndex;
                while (insertIndex > -1 && ((Entry)entries.get(i)).getBegin() == ((Entry)entries.get(insertIndex)).getBegin() && ((Entry)entries.get(i)).getSlotInWeekView() < ((Entry)entries.get(insertIndex)).getSlotInWeekView()) {
                    insertIndex--;
                }

                if (insertIndex != prevIndex) {
                    tmp = (Entry)entries.get(i);
                    while (prevIndex > insertIndex) {
                        entries.set(prevIndex + 1, (Entry)entries.get(prevIndex));
                        prevIndex--;
                    }
                    entries.set(insertIndex + 1, tmp);
                }
            }
        }

        return entries;
    }

    /**
     * True when the intervals overlap with strict bounds, or when both have identical begin and
     * end, which also covers two zero-length entries at the same instant. Touching intervals such
     * as 9-10 and 10-11 do not overlap.
     */
    private static boolean time_overlap(Entry entry1, Entry entry2) {
        if ((entry1.getBegin() < entry2.getEnd() && entry1.getEnd() > entry2.getBegin()) || (entry1.getBegin() == entry2.getBegin() && entry1.getEnd() == entry2.getEnd())) {
            return true;
        }
        return false;
    }

    /**
     * Reads one occurrence of an event from the Instances table inside begin and end, applies the
     * same all-day, birthday and home-zone adjustments as loadData and then loads all details.
     * Returns null when no row matches, when the event's calendar is not selected, or on any
     * failure.
     */
    public static CalendarEntry loadCompleteEntry(String eventID, long begin, long end, Context context) {

        setCalendarContentProvider();
        ContentResolver cr = context.getContentResolver();

        CalendarEntry entry = null;

        try {
            // Only selected calendars are searched, so an event of a hidden calendar yields null.
            ArrayList calendars = loadCalendar(context, true, false, false);

            // begin and end go into the URI as passed, without the home-zone window shift the
            // constructors apply.
            Uri.Builder builders = CalendarContract.Instances.CONTENT_URI.buildUpon();
            ContentUris.appendId(builders, begin);
            ContentUris.appendId(builders, end);

            Cursor cursor = cr.query(builders.build(),
                    new String[] {CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.HAS_ALARM, CalendarContract.Instances.RRULE, CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.EVENT_COLOR, CalendarContract.Instances.DTSTART},
                    "event_id=" + eventID,
                    null,
                    null);

            try {
            // Only the first matching occurrence in the window is used.
            if (cursor.moveToFirst()) {

                String title = cursor.getString(0);
                long eventBegin = cursor.getLong(1);
                long eventEnd = cursor.getLong(2);
                boolean eventAllDay = cursor.getString(3).equals("0") ? false : true;
                String description = cursor.getString(4);
                String location = cursor.getString(5);
                boolean alarm = cursor.getInt(6) != 0;
                String rrule = cursor.getString(7);
                String calendar_id = cursor.getString(8);
                long originalStart = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.DTSTART)); //value is used to calculate age
                int eventColor = 0;
                try {
                    eventColor = cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.EVENT_COLOR));
                } catch (Exception ignore) { }

                CalendarClass calendar = null;
                boolean found = false;
                for (int i = 0; i < calendars.size() && !found; i++) {
                    if (((CalendarClass)calendars.get(i)).getID().equals(calendar_id)) {
                        calendar = (CalendarClass)calendars.get(i);
                        found = true;
                    }
                }

                //adjust for timezone issues
                if (eventAllDay) {
                    // Same UTC-to-local-midnight step as in loadData, here with the current
                    // default zone.
                    eventBegin -= Calendar.getInstance().getTimeZone().getOffset(eventBegin);
                    eventEnd -= Calendar.getInstance().getTimeZone().getOffset(eventEnd);

                    long bDay_cal_id = Birthday.getInstance(context).getCalID();
                    String bday_cal_id_str = String.valueOf(bDay_cal_id);

                    if (bDay_cal_id != -1 && calendar_id.equals(bday_cal_id_str)) {
                        //calculate age for birthday entries
                        Calendar calLocal = Calendar.getInstance();
                        calLocal.setTimeInMillis(eventBegin);
                        int startYear = calLocal.get(Calendar.YEAR);

                        calLocal.setTimeInMillis(originalStart);
                        int originalYear = calLocal.get(Calendar.YEAR);
                        if (originalYear != 1920) {
                            title += " (" + (startYear - originalYear) + ")";
                        } else {
                            //add "birthday" label if original year is set to exactly this number as a marker (birthday without known year)
                            title += context.getString(R.string.birthday_cal_entry);
                        }
                    }
                } else {
                    //move time events to home time zone
                    Settings settings = Settings.getInstance(context);

                    if (settings.getHomeTimeZoneStatus()) {
                        eventBegin = eventBegin - Calendar.getInstance().getTimeZone().getOffset(eventBegin) + TimeZone.getTimeZone(settings.getHomeTimeZone()).getOffset(eventBegin);
                        eventEnd = eventEnd - Calendar.getInstance().getTimeZone().getOffset(eventEnd) + TimeZone.getTimeZone(settings.getHomeTimeZone()).getOffset(eventEnd);
                    }
                }

                // When the event's calendar is not among the selected ones, entry stays null.
                if (calendar != null) {
                    int calendarColor = calendar.getColor();
                    if (eventColor != 0) {
                        calendarColor = CalendarClass.repairIndividualColor(eventColor);
                    }

                    entry = new CalendarEntry(context, eventID, title, location, description, eventBegin, eventEnd, eventAllDay, calendarColor, alarm, calendar.getName(), calendar.getAccountName(), rrule, calendar.getID(), calendar.getAccessLevel() <= 200);

                    // The home-zone shift above changes begin and end only; loadEntryDetails
                    // shifts DTSTART and DTEND separately.
                    entry = loadEntryDetails(entry, context);
                }
            }

            } finally {
                cursor.close();
            }

        } catch (Exception e) { }

        return entry;
    }

    /**
     * loads details, reminders and attendees of an existing entry
     * @param entry existing and prepared calendar entry
     * @param context app context
     * @return entry with updated information
     */
    public static CalendarEntry loadEntryDetails(CalendarEntry entry, Context context) {

        setCalendarContentProvider();

        ContentResolver cr = context.getContentResolver();

        // Clearing first keeps reminders and attendees from piling up when the same entry is
        // loaded again.
        entry.resetAlarmAndAttendeeData(); //delete old values

        Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
        // The event id must parse as a long; the query addresses the single event row by URI, so
        // no selection is passed.
        ContentUris.appendId(builder, Long.parseLong(entry.getEventId()));
        Cursor curs = cr.query(builder.build(), new String[]{"organizer", "hasAttendeeData", "rdate", "duration", "dtstart", "dtend", "eventStatus", "selfAttendeeStatus", "eventTimezone", "accessLevel", "availability", "exrule", "exdate", "original_sync_id", "originalInstanceTime", "originalAllDay", "lastDate", "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests", "hasExtendedProperties", "_sync_id", "original_id", "eventColor_index", "eventColor"}, null, null, null);

        try {

            String organizer;
            boolean hasAttendeeData;
            String rDate;
            String duration;
            long dtStart;
            long dtEnd;
            int eventStatus;
            int selfAttendeeStatus;
            String eTimezone;
            int accessLevel;
            int availability;
            String exRule;
            String exDate;
            String origID;
            long origTime;
            int origAllDay;
            long lastDate;
            int guestsCanModify;
            int guestsCanInviteOthers;
            int guestsCanSeeGuests;
            int hasExtendedProperties;

            String _mySyncId;
            String _originalId;

            int _eventColor;
            String _eventColor_index;

            while (curs.moveToNext()) {

                organizer = curs.getString(0);
                hasAttendeeData = curs.getInt(1) == 0 ? false : true;
                rDate = curs.getString(2);
                duration = curs.getString(3);
                dtStart = curs.getLong(4);
                dtEnd = curs.getLong(5);
                eventStatus = curs.getInt(6);
                selfAttendeeStatus = curs.getInt(7);
                eTimezone = curs.getString(8);
                accessLevel = curs.getInt(9);
                availability = curs.getInt(10);
                exRule = curs.getString(11);
                exDate = curs.getString(12);
                origID = curs.getString(13);
                origTime = curs.getLong(14);
                origAllDay = curs.getInt(15);
                lastDate = curs.getLong(16);
                guestsCanModify = curs.getInt(17);
                guestsCanInviteOthers = curs.getInt(18);
                guestsCanSeeGuests = curs.getInt(19);
                hasExtendedProperties = curs.getInt(20);
                _mySyncId = curs.getString(21);
                _originalId = curs.getString(22);

                _eventColor_index = curs.getString(curs.getColumnIndex(CalendarContract.Events.EVENT_COLOR_KEY));
                _eventColor = curs.getInt(curs.getColumnIndex(CalendarContract.Events.EVENT_COLOR));

                Settings settings = Settings.getInstance(context);

                // Timed events get the same shift to home-zone wall time as their begin and end;
                // all-day values stay as stored.
                if (settings.getHomeTimeZoneStatus()  && !entry.getAllDayFlag()) { //move times to home time zone
                    dtStart = dtStart - Calendar.getInstance().getTimeZone().getOffset(dtStart) + TimeZone.getTimeZone(settings.getHomeTimeZone()).getOffset(dtStart);
                    dtEnd = dtEnd - Calendar.getInstance().getTimeZone().getOffset(dtEnd) + TimeZone.getTimeZone(settings.getHomeTimeZone()).getOffset(dtEnd);
                }

                entry.addDetails(context, organizer, hasAttendeeData, rDate, duration, dtStart, dtEnd, eventStatus, selfAttendeeStatus, eTimezone, accessLevel, availability, exRule, exDate, origID, _originalId, origTime, origAllDay, lastDate, guestsCanModify, guestsCanInviteOthers, guestsCanSeeGuests, hasExtendedProperties, _mySyncId, _eventColor_index, _eventColor);
            }
        }
        finally {
            curs.close();
        }

        // Reminder and attendee queries run after the cursor is closed; their query failures are
        // not caught here and reach the caller.
        entry = loadReminder(entry, cr);
        entry = loadAttendees(entry, cr, context);

        return entry;
    }

    private static CalendarEntry loadReminder(CalendarEntry entry, ContentResolver cr) {

        // No query when the entry has no alarm flag; reminders are added in ascending order of
        // minutes.
        if (entry.hasAlarm()) {

            Uri.Builder builder = CalendarContract.Reminders.CONTENT_URI.buildUpon();
            Cursor cursor = cr.query(builder.build(), new String[]{CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD}, "event_id=" + entry.getEventId(), null, "minutes ASC");

            try {

                while (cursor.moveToNext()) {
                    entry.addAlarm(cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.MINUTES)), cursor.getInt(cursor.getColumnIndex(CalendarContract.Reminders.METHOD)));
                }
            }
            finally {
                cursor.close();
            }
        }

        return entry;
    }

    private static CalendarEntry loadAttendees(CalendarEntry entry, ContentResolver cr, Context context) {

        Uri.Builder builder = CalendarContract.Attendees.CONTENT_URI.buildUpon();
        Cursor cursor = cr.query(builder.build(), new String[]{CalendarContract.Attendees.EVENT_ID, CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL, CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees._ID}, CalendarContract.Attendees.EVENT_ID + "=" + entry.getEventId(), null, null);

        try {

            String organizer;

            while (cursor.moveToNext()) {
                // The organizer is compared by e-mail; without an organizer the account name is
                // used, so the own account is not listed as an attendee.
                organizer = entry.getOrganizer();
                if (organizer == null) organizer = entry.getAccountName();
                try {
                    // A row with a null e-mail throws on equals and is skipped by the catch; the
                    // arguments are attendee row id, name, e-mail and status.
                    if (!cursor.getString(2).equals(organizer)) entry.addAttendee(context, cursor.getString(4), cursor.getString(1), cursor.getString(2), cursor.getInt(3));
                } catch (Exception ignore) { }
            }
        }
        finally {
            cursor.close();
        }

        return entry;
    }

    /**
     * @param context current application context
     * @return time zone set in the settings if alternative time zone is used or the one currently set on the phone
     */
    public static String getTimezoneForEvent(Context context) {

        String timezone = "";

        // Returns the home-zone id when that option is on, otherwise the device default zone id.
        if (Settings.getInstance(context).getHomeTimeZoneStatus()) {
            timezone = Settings.getInstance(context).getHomeTimeZone();
        } else {
            timezone = TimeZone.getDefault().getID();
        }

        return timezone;
    }

    /**
     * inserts a copy of an event with the given begin and end or, if isException is set, an exception for one instance of the series the event belongs to
     * @param entry existing event
     * @param begin new begin of the event
     * @param end new end of the event
     * @param isException true if an exception of the series should be created (attendees are copied as well)
     * @param updateWidgets true if widgets should be updated after the event was inserted
     * @param context app context
     */
    public static void copyEventOrMoveInstanceOfSeries(CalendarEntry entry, long begin, long end, boolean isException, boolean updateWidgets, Context context) {

        Calendar cal = Calendar.getInstance();

        // The event's calendar must be among the selected calendars; otherwise nothing is written.
        ArrayList calendars = loadCalendar(context, true, false, false);

        int index = -1;
        for (int i = 0; i < calendars.size() && index == -1; i++) {
            if (((CalendarClass)calendars.get(i)).getID().equals(entry.getCalendarId())) index = i;
        }

        if (index == -1) return; //calendar of the event is not available

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, entry.getCalendarId());
        values.put(CalendarContract.Events.TITLE, entry.getTitle());
        // Timed copies get the app's event zone and all-day copies UTC; both may be replaced below
        // by the entry's own zone.
        if (!entry.getAllDayFlag()) {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, getTimezoneForEvent(context));
            values.put(CalendarContract.Events.ALL_DAY, Integer.valueOf(0));
        } else {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
            values.put(CalendarContract.Events.ALL_DAY, Integer.valueOf(1));
        }
        values.put(CalendarContract.Events.EVENT_LOCATION, entry.getLocation() != null ? entry.getLocation() : "");
        values.put(CalendarContract.Events.DESCRIPTION, entry.getDescription() != null ? entry.getDescription() : "");
        // The copy is a single event: the rule is cleared here, and DURATION is nulled below so
        // DTEND decides the end.
        values.putNull(CalendarContract.Events.RRULE);
        values.put(CalendarContract.Events.ACCESS_LEVEL, Integer.valueOf(entry.getVisibility()));
        values.put(CalendarContract.Events.AVAILABILITY, Integer.valueOf(entry.getTransparency()));
        values.put(CalendarContract.Events.HAS_ALARM, Integer.valueOf(entry.hasAlarm() ? 1 : 0));
        values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, Integer.valueOf(1));
        values.put(CalendarContract.Events.STATUS, Integer.valueOf(entry.getEventStatus()));
        // A non-null zone of the source event overwrites the zone chosen above.
        if (entry.getEventTimezone() != null) values.put(CalendarContract.Events.EVENT_TIMEZONE, entry.getEventTimezone());
        values.put(CalendarContract.Events.GUESTS_CAN_MODIFY, Integer.valueOf(entry.getGuestsCanModify()));
        values.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, Integer.valueOf(entry.getGuestsCanInviteOthers()));
        values.put(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS, Integer.valueOf(entry.getGuestsCanSeeGuests()));
        values.put(CalendarContract.Events.HAS_EXTENDED_PROPERTIES, Integer.valueOf(entry.getHasExtendedProperties()));

        if (entry.getAllDayFlag()) {
            //all day events are saved in UTC
            int days = Math.round((float)(end - begin) / (24 * 60 * 60 * 1000L));
            Calendar calEnd = Calendar.getInstance();
            calEnd.setTimeInMillis(begin);
            calEnd.add(Calendar.DAY_OF_YEAR, days);
            // Adds the local offset to turn local midnight back into UTC midnight, the reverse of
            // the shift made when loading.
            values.put(CalendarContract.Events.DTSTART, Long.valueOf(begin + cal.getTimeZone().getOffset(begin)));
            values.put(CalendarContract.Events.DTEND, Long.valueOf(calEnd.getTimeInMillis() + cal.getTimeZone().getOffset(calEnd.getTimeInMillis())));
        } else if (Settings.getInstance(context).getHomeTimeZoneStatus()) {
            values.put(CalendarContract.Events.DTSTART, Long.valueOf(getOriginalTimeOfEvent(begin, context)));
            values.put(CalendarContract.Events.DTEND, Long.valueOf(getOriginalTimeOfEvent(end, context)));
        } else {
            values.put(CalendarContract.Events.DTSTART, Long.valueOf(begin));
            values.put(CalendarContract.Events.DTEND, Long.valueOf(end));
        }
        values.putNull(CalendarContract.Events.DURATION);

        // An exception points to the series by sync id and event id and names the original
        // occurrence, whose time is converted the same way as DTSTART.
        if (isException) {
            values.put(CalendarContract.Events.ORIGINAL_SYNC_ID, entry.getSyncId());
            values.put(CalendarContract.Events.ORIGINAL_ID, entry.getEventId());
            long originalBegin = entry.getBegin();
            values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, Long.valueOf(entry.getAllDayFlag() ? originalBegin + cal.getTimeZone().getOffset(originalBegin) : getOriginalTimeOfEvent(originalBegin, context)));
            values.put(CalendarContract.Events.ORIGINAL_ALL_DAY, entry.getAllDayFlag() ? Integer.valueOf(1) : Integer.valueOf(0));
        }

        ContentResolver cr = context.getContentResolver();
        Uri uri = null;
        try {
            uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        } catch (Exception ignore) { }

        // The new row id is the last segment of the returned URI, 0 when the insert failed.
        long newEventID = uri != null ? Long.parseLong(uri.getLastPathSegment()) : 0;

        // Attendees are copied only for exceptions; a failed insert skips just that attendee.
        if (isException && uri != null) {
            for (Attendee attendee : (ArrayList<Attendee>)entry.getAttendees()) {
                ContentValues attendeeValues = new ContentValues();
                attendeeValues.put(CalendarContract.Attendees.EVENT_ID, Long.valueOf(newEventID));
                attendeeValues.put(CalendarContract.Attendees.ATTENDEE_NAME, attendee.getName());
                attendeeValues.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attendee.getEmail());
                attendeeValues.put(CalendarContract.Attendees.ATTENDEE_STATUS, Integer.valueOf(attendee.getStatus()));
                try {
                    cr.insert(CalendarContract.Attendees.CONTENT_URI, attendeeValues);
                } catch (Exception ignore) { }
            }
        }

        if (uri != null) {
            for (ReminderEntry reminder : (ArrayList<ReminderEntry>)entry.getAlarmMinutes()) {
                try {
                    int minutes = reminder.getMinutes();
                    // Reminders with -1 minutes are not written; all others are copied for plain
                    // copies and exceptions alike.
                    if (minutes != -1) {
                        ContentValues reminderValues = new ContentValues();
                        reminderValues.put(CalendarContract.Reminders.EVENT_ID, Long.valueOf(newEventID));
                        reminderValues.put(CalendarContract.Reminders.METHOD, Integer.valueOf(reminder.getMethod()));
                        reminderValues.put(CalendarContract.Reminders.MINUTES, Integer.valueOf(minutes));
                        cr.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
                    }
                } catch (Exception ignore) { }
            }

            // The widget flag is raised only after a successful insert.
            if (updateWidgets) Settings.UPDATE_WIDGETS_ON_PAUSE = true;
        }
    }

    /**
     * date, week and month view moves an event specified by the CalendarEntry object by minutes and saves the changes to the android calendar
     * @param entry CalendarEntry object that should be changed
     * @param minutes minutes by which the event should be moved, multiples of 1440 move the event by whole days
     * @param context application context
     */
    public static void moveEventByTime(Entry entry, int minutes, Context context) {

        if (entry instanceof CalendarEntry) {

            ContentResolver cr = context.getContentResolver();

            // Single events are updated in place: DTSTART and DTEND from the loaded details are
            // shifted and written back.
            if (entry.getRrule() == null) {
                ContentValues values = new ContentValues();

                CalendarEntry currentEntry = (CalendarEntry)entry;
                // Passing false lets a partial-day amount move the time even for an all-day event.
                values.put(CalendarContract.Events.DTSTART, Long.valueOf(moveByTime(minutes, currentEntry.getDTStart(), false)));
                values.put(CalendarContract.Events.DTEND, Long.valueOf(moveByTime(minutes, currentEntry.getDTEnd(), false)));

                Uri entryUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(entry.getEventId()));

                try {
                    cr.update(entryUri, values, null, null);
                } catch (Exception ignore) { }
            } else {
                // Occurrences of a series are moved by creating an exception at the new time; the
                // end keeps the old length, rounded to whole minutes.
                long toBeginTime = moveByTime(minutes, entry.getBegin(), false);

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(toBeginTime);
                cal.add(Calendar.MINUTE, Math.round((entry.getEnd() - entry.getBegin()) / (float)60000));

                long toEndTime = cal.getTimeInMillis();

                CalendarEntries.copyEventOrMoveInstanceOfSeries((CalendarEntry)entry, toBeginTime, toEndTime, true, false, context); //instances of a series are moved by creating an exception
            }
        } else if (entry instanceof TaskEntry) {

            TaskEntry currentEntry = (TaskEntry)entry;

            // All-day tasks move only by whole days; any other minute amount leaves them where
            // they are.
            long toBeginTime = moveByTime(minutes, currentEntry.getBegin(), entry.getAllDayFlag());
            long dueBegin = entry.getAllDayFlag() ? toBeginTime : CalendarUtils.getStartOfDay(toBeginTime); //timed tasks are reduced to the start of their day, the time is saved separately

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dueBegin);

            // Due dates are stored as start of day plus the local offset, the form that
            // loadTasksData subtracts again.
            long dueDate = dueBegin + cal.getTimeZone().getOffset(dueBegin);

            // -1 as time marks an all-day task; the day of week of the new due day is passed
            // along.
            if (entry.getAllDayFlag()) {
                ContentProviderUtil.updateTask(context, currentEntry.getOriginalTasksId(), dueDate, cal.get(Calendar.DAY_OF_WEEK), -1, currentEntry.getReminderDaysBefore());
            } else {
                Calendar cal2 = Calendar.getInstance();
                cal2.setTimeInMillis(toBeginTime);

                // Time of day in minutes after midnight: 14:45 gives 885.
                int totalMinutes = cal2.get(Calendar.HOUR_OF_DAY) * 60 + cal2.get(Calendar.MINUTE); //get time of day of the moved task in minutes

                ContentProviderUtil.updateTask(context, currentEntry.getOriginalTasksId(), dueDate, cal.get(Calendar.DAY_OF_WEEK), totalMinutes, currentEntry.getReminderDaysBefore());
            }
        }
    }

    private static long moveByTime(int minutes, long begin, boolean isAllDay) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(begin);

        // Whole-day multiples use DAY_OF_MONTH, so the wall time stays fixed across a
        // daylight-saving change; for example 2880 moves two days. Other amounts add minutes,
        // except for all-day items, which stay put.
        if (minutes % (24 * 60) == 0) { //move by whole days
            cal.add(Calendar.DAY_OF_MONTH, minutes / (24 * 60));
        } else {
            if (!isAllDay) cal.add(Calendar.MINUTE, minutes);
        }

        long toBeginTime = cal.getTimeInMillis();
        return toBeginTime;
    }

    /**
     * moves day of an existing event to the given day while preserving the time
     * @param entry existing event
     * @param toDayStart start of day to which the event should be moved (= exact begin of the first day)
     * @param context application context
     */
    public static void moveEventToDay(Entry entry, long toDayStart, Context context) {

        // The day difference is rounded, so a 23- or 25-hour span between midnights counts as one
        // day; zero days writes nothing.
        int days = Math.round((toDayStart - CalendarUtils.getStartOfDay(entry.getBegin())) / ((float)24 * 60 * 60 * 1000));
        if (days != 0) moveEventByTime(entry, days * 24 * 60, context);
    }

    /**
     * copies the selected time and date range to the specified start date
     * @param entry existing event
     * @param startDate start date (and time) to which the event should be copied
     * @param context application context
     */
    public static void copyEventToDay(Entry entry, long startDate, Context context) {

        // Same rounded day difference as moveEventToDay; begin and end are both moved by it
        // through Calendar, keeping their times of day.
        int days = Math.round((startDate - CalendarUtils.getStartOfDay(entry.getBegin())) / ((float)24 * 60 * 60 * 1000));

        Calendar calLocal = Calendar.getInstance();
        calLocal.setTimeInMillis(entry.getBegin());
        calLocal.add(Calendar.DAY_OF_MONTH, days);

        long newBegin = calLocal.getTimeInMillis();

        calLocal.setTimeInMillis(entry.getEnd());
        calLocal.add(Calendar.DAY_OF_MONTH, days);
        long newEnd = calLocal.getTimeInMillis();

        if (entry instanceof CalendarEntry) {
            CalendarEntries.copyEventOrMoveInstanceOfSeries((CalendarEntry)entry, newBegin, newEnd, false, false, context);
        } else if (entry instanceof TaskEntry) {

            long dueBegin = entry.getAllDayFlag() ? newBegin : CalendarUtils.getStartOfDay(newBegin); //timed tasks are reduced to the start of their day

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dueBegin);

            // The offset for the due date is taken at newBegin.
            long dueDate = dueBegin + cal.getTimeZone().getOffset(newBegin);

            ContentProviderUtil.copyTask(context, ((TaskEntry) entry).getOriginalTasksId(), dueDate);
        }
    }

    /**
     * deletes either the whole series or only the selected occurrence(s) of a series depending on removeAmount
     * @param entry the selected CalendarEntry object
     * @param context app context
     * @param removeAmount number of events to be deleted (0 = all, 1 = one, 2 = series from that point)
     * @param updateLists true if widgets should be updated after action is performed
     */
    public static void deleteEvent(Entry entry, Context context, int removeAmount, boolean updateLists) {

        if (entry instanceof CalendarEntry) {

            ContentResolver cr = context.getContentResolver();

            // Non-recurring events, and series with removeAmount 0, go to the delete branch.
            if (entry.getRrule() != null && removeAmount != 0) {

                if (removeAmount == 1) {

                    // One occurrence is removed by inserting a canceled exception that refers to
                    // the series and to the occurrence time.
                    ContentValues values = new ContentValues();
                    values.put(CalendarContract.Events.TITLE, entry.getTitle());
                    values.put(CalendarContract.Events.EVENT_TIMEZONE, ((CalendarEntry)entry).getEventTimezone());
                    values.put(CalendarContract.Events.ALL_DAY, entry.getAllDayFlag() ? Integer.valueOf(1) : Integer.valueOf(0));
                    values.put(CalendarContract.Events.CALENDAR_ID, ((CalendarEntry)entry).getCalendarId());

                    // Times are written as loaded, unless a home zone is active for a timed event,
                    // in which case they are turned back into provider instants.
                    if (!Settings.getInstance(context).getHomeTimeZoneStatus() || entry.getAllDayFlag()) {
                        values.put(CalendarContract.Events.DTSTART, entry.getBegin());
                        values.put(CalendarContract.Events.DTEND, entry.getEnd());
                    } else {
                        values.put(CalendarContract.Events.DTSTART, getOriginalTimeOfEvent(entry.getBegin(), context));
                        values.put(CalendarContract.Events.DTEND, getOriginalTimeOfEvent(entry.getEnd(), context));
                    }

                    values.put(CalendarContract.Events.ORIGINAL_SYNC_ID, ((CalendarEntry)entry).getSyncId());
                    values.put(CalendarContract.Events.ORIGINAL_ID, entry.getEventId());

                    // The original instance time must match the occurrence as stored: all-day
                    // values get the local offset back to UTC midnight, timed values leave the
                    // home zone.
                    long originalTimeOffset = entry.getBegin();
                    if (entry.getAllDayFlag()) {
                        originalTimeOffset += Calendar.getInstance().getTimeZone().getOffset(originalTimeOffset);
                    } else {
                        if (Settings.getInstance(context).getHomeTimeZoneStatus()) originalTimeOffset = getOriginalTimeOfEvent(originalTimeOffset, context);
                    }
                    values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, originalTimeOffset);
                    values.put(CalendarContract.Events.ORIGINAL_ALL_DAY, entry.getAllDayFlag() ? Integer.valueOf(1) : Integer.valueOf(0));
                    values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);

                    cr.insert(CalendarContract.Events.CONTENT_URI, values);
                } else if (removeAmount == 2) {

                    ContentValues values = new ContentValues();

                    // Removing this and later occurrences ends the rule one second before this
                    // occurrence through an UNTIL value.
                    Time endTime = new Time();
                    if (!Settings.getInstance(context).getHomeTimeZoneStatus() || entry.getAllDayFlag()) {
                        if (entry.getAllDayFlag()) {
                            endTime.set(entry.getBegin() - 1000);
                        } else {
                            endTime.set(entry.getBegin() - Calendar.getInstance().getTimeZone().getOffset(entry.getBegin()) - 1000);
                        }
                    } else {
                        endTime.set(getOriginalTimeOfEvent(entry.getBegin(), context) - Calendar.getInstance().getTimeZone().getOffset(entry.getBegin()) - 1000);
                    }

                    // Existing UNTIL and COUNT parts are removed first, because a recurrence rule
                    // may hold only one of them, then the new UNTIL is appended.
                    String rrule = entry.getRrule();
                    rrule = NewEditEventActivity.deleteKey(rrule, "UNTIL");
                    rrule = NewEditEventActivity.deleteKey(rrule, "COUNT");
                    // format2445 gives the basic date-time form, and the appended Z marks it as
                    // UTC.
                    rrule += ";UNTIL=" + endTime.format2445() + "Z";

                    // The series start and duration are written together with the shortened rule.
                    long dateToChange = ((CalendarEntry)entry).getDTStart();
                    if (Settings.getInstance(context).getHomeTimeZoneStatus() && !entry.getAllDayFlag()) dateToChange = getOriginalTimeOfEvent(dateToChange, context);
                    values.put(CalendarContract.Events.DTSTART, (long)dateToChange);
                    values.put(CalendarContract.Events.DURATION, ((CalendarEntry)entry).getDuration());
                    values.put(CalendarContract.Events.RRULE, rrule);

                    Uri entryUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(entry.getEventId()));
                    context.getContentResolver().update(entryUri, values, null, null);
                }
            } else {

                // Deletes the event row; for a series this removes every occurrence.
                Uri entryUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(entry.getEventId()));
                cr.delete(entryUri, null, null);
            }
        } else if (entry instanceof TaskEntry) {
            // Tasks are deleted by their id in the task provider.
            ContentProviderUtil.deleteTask(context, ((TaskEntry) entry).getOriginalTasksId());
        }

        if (updateLists) Settings.UPDATE_WIDGETS_ON_PAUSE = true;
    }

    /**
     * Stores the fixed authority in the static field read by getEventCountForCalendar and
     * loadEntryData.
     */
    private static void setCalendarContentProvider() {
        calendarContentProvider = getCalendarContentProvider();
    }

    /**
     * @return authority of the calendar content provider
     */
    public static String getCalendarContentProvider() {
        // Authority of the Android calendar provider, the same one CalendarContract uses.
        return "com.android.calendar";
    }

    /**
     * @param context app context
     * @param onlySelected true if only selected calendars should be returned
     * @param onlyFavorites true if only favorite calendars should be returned (sorted by their favorite position)
     * @param onlyWritable true if read-only calendars should be skipped
     * @return list of calendars
     */
    public static synchronized ArrayList loadCalendar(Context context, boolean onlySelected, boolean onlyFavorites, boolean onlyWritable) {

        // Synchronized because it rebuilds and reads the shared static cache; each call returns a
        // new list that holds the cached CalendarClass objects themselves.
        int i;

        setCalendarContentProvider();

        ArrayList list = new ArrayList();
        Settings settings = Settings.getInstance(context);

        // The cache is rebuilt when absent, empty or forced; the force flag is cleared before the
        // query, so one request causes one reload.
        if (CalendarEntries.calendarList == null || CalendarEntries.calendarList.size() == 0 || Settings.FORCE_CALENDAR_LOAD) {

            Settings.FORCE_CALENDAR_LOAD = false;

            CalendarEntries.calendarList = new ArrayList<CalendarClass>();
            CalendarClass temp = null;
            try {
                ContentResolver cr = context.getContentResolver();
                Cursor managedCursor = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.VISIBLE, CalendarContract.Calendars.CALENDAR_COLOR, CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.CALENDAR_TIME_ZONE, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL}, null, null, null);
                try {

                    String displayName;
                    String ownerAccount;
                    String accountName;
                    String accountType;
                    String timezone;
                    int accessLevel;
                    boolean visible;
                    int color;
                    while (managedCursor.moveToNext()) {

                        displayName = managedCursor.getString(1);
                        ownerAccount = managedCursor.getString(4);
                        accountName = managedCursor.getString(5);
                        accountType = managedCursor.getString(6);
                        timezone = managedCursor.getString(7);
                        accessLevel = managedCursor.getInt(8);

                        // A calendar without display name takes its account name, else its owner
                        // account; one with none of them is left out of the cache.
                        if (displayName == null && accountName != null) {
                            displayName = accountName;
                        } else if (displayName == null && ownerAccount != null) {
                            displayName = ownerAccount;
                        }

                        // Selection comes from Settings, not from the provider's VISIBLE column,
                        // which is queried but not read.
                        visible = settings.isCalendarSelected(managedCursor.getString(0));

                        if (displayName != null) {
                            final String id = managedCursor.getString(0);

                            // Custom color and name from Settings override the provider values.
                            color = settings.hasCustomColor(id) ? settings.getCustomColor(id) : managedCursor.getInt(3);

                            if (settings.hasCustomName(id)) displayName = settings.getCustomName(id);

                            temp = new CalendarClass(context, displayName, ownerAccount, id, color, visible, accountName, accountType, timezone, accessLevel);
                            CalendarEntries.calendarList.add(temp);
                        }
                    }
                }
                finally {
                    managedCursor.close();
                }
            } catch (Exception ignore) { }
        }

        CalendarClass curCal = null;
        if (CalendarEntries.calendarList != null) {
            if (onlyFavorites) {
                ArrayList favorites = new ArrayList();
                for (Iterator iterator = CalendarEntries.calendarList.iterator(); iterator.hasNext(); ) {
                    curCal = (CalendarClass)iterator.next();

                    // Skipped when writable-only is asked and the access level is at most 200
                    // (read level in CalendarContract), when selected-only is asked and the
                    // calendar is not selected, or when it is not a favorite; && binds tighter
                    // than || here.
                    if (curCal.getAccessLevel() <= 200 && onlyWritable || !settings.isCalendarSelected(curCal.getID()) && onlySelected || !settings.isCalendarFavorite(curCal.getID())) continue;

                    int position = settings.getCalendarFavoritePosition(curCal.getID());

                    //add calendar to correct position in list, sorted by favorite position
                    i = 0;
                    // Kept sorted by favorite position through a parallel list of positions; equal
                    // positions keep their cache order.
                    while ((i < favorites.size()) && (((Integer)favorites.get(i)).intValue() <= position)) {
                        i++;
                    }
                    favorites.add(i, Integer.valueOf(position));
                    list.add(i, curCal);
                }
            } else {
                for (Iterator iterator = CalendarEntries.calendarList.iterator(); iterator.hasNext(); ) {
                    curCal = (CalendarClass)iterator.next();

                    // Same filters as above without the favorite condition.
                    if (curCal.getAccessLevel() <= 200 && onlyWritable || !settings.isCalendarSelected(curCal.getID()) && onlySelected) continue;

                    list.add(curCal);
                }
            }
        }

        return list;
    }

    /**
     * @return the calendar with this id from the calendar list, or null when there is none
     */
    public static DisplayList getCalendarById(String id, Context context) {
        // Searches every cached calendar, selected or not.
        for (Object calendar : loadCalendar(context, false, false, false)) {
            if (((CalendarClass) calendar).getID().equals(id)) return (CalendarClass) calendar;
        }
        return null;
    }

    /**
     * Reads the availabilityStatus column of one event row; returns -1 when no row is found.
     */
    public static int getTransparencyForExchange(Context context, String eventID) {
        setCalendarContentProvider();

        ContentResolver cr = context.getContentResolver();
        Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, Long.parseLong(eventID));
        Cursor curs = cr.query(builder.build(), new String[]{"availabilityStatus"}, null, null, null);

        int transparency;
        if (curs.moveToFirst()) {
            transparency = curs.getInt(0);
            curs.close();
            return transparency;
        }

        curs.close();

        return -1;
    }

    /**
     * Turns a home-zone wall time back into a provider instant, the reverse of the display shift;
     * for example device UTC+1 and home UTC-5 add 21600000 ms. Offsets are taken at the given
     * value, not at the result.
     */
    public static long getOriginalTimeOfEvent(long dtStart, Context context) {
        return dtStart + Calendar.getInstance().getTimeZone().getOffset(dtStart) - TimeZone.getTimeZone(Settings.getInstance(context).getHomeTimeZone()).getOffset(dtStart);
    }

    public static void saveSelectedStateSQL(CalendarClass calendar, Context con) {
        setCalendarContentProvider();
        ContentValues cv = new ContentValues();
        Uri uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, Long.parseLong(calendar.getID()));
        // Only a selected calendar puts VISIBLE = 1; for an unselected one the value set stays
        // empty. Update failures are ignored.
        if (calendar.isSelected()) cv.put(CalendarContract.Calendars.VISIBLE, 1);
        try {
            con.getContentResolver().update(uri, cv, null, null);
        } catch (Exception ignore) { }
    }

    /**
     * @param calendar current CalendarClass object
     */
    public static void enableSyncAndVisibility(CalendarClass calendar, Context con) {
        setCalendarContentProvider();

        ContentValues cv = new ContentValues();

        Uri uri = ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, Long.parseLong(calendar.getID()));

        // Only SYNC_EVENTS is written; visibility is not changed here.
        cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);

        try {
            con.getContentResolver().update(uri, cv, null, null);
        } catch (Exception ignore) { }
    }

    /**
     * aligns the selected state of the calendars in the settings with the visibility in the calendar provider and enables sync for selected and favorite calendars
     * @param context app context
     * @param selectNewCalendars true if the settings are written to the calendar provider, false if the visibility of the calendar provider is taken over into the settings
     * @param onlyFavorites true if calendars should not be hidden in the calendar provider
     * @param ignoreVisibleCalendars true if the visibility in the calendar provider should not be changed
     */
    public static void checkSyncEvents(Context context, boolean selectNewCalendars, boolean onlyFavorites, boolean ignoreVisibleCalendars) {

        boolean syncRequested = false;

        try {

            setCalendarContentProvider();

            ContentResolver cr = context.getContentResolver();
            Cursor managedCursor = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.SYNC_EVENTS, CalendarContract.Calendars.VISIBLE, CalendarContract.Calendars.ACCOUNT_TYPE}, null, null, null);
            try {
                boolean sync;
                boolean visible;

                String accountType;

                while (managedCursor.moveToNext()) {

                    String id = managedCursor.getString(0);
                    String displayName = managedCursor.getString(1);
                    accountType = managedCursor.getString(4);

                    // Rows without display name are ignored.
                    if (displayName == null) continue;

                    visible = false;
                    // Read defensively; unreadable values count as false.
                    try {
                        visible = managedCursor.getInt(3) != 0;
                    } catch (Exception ignore) { }

                    sync = false;
                    try {
                        sync = managedCursor.getInt(2) != 0;
                    } catch (Exception ignore) { }

                    boolean shouldSync = false;

                    Settings settings = Settings.getInstance(context);
                    boolean selected = settings.isCalendarSelected(id);
                    // A calendar should sync when it is selected or a favorite.
                    if (selected) {
                        shouldSync = true;
                    } else if (settings.isCalendarFavorite(id)) {
                        shouldSync = true;
                    }

                    ContentValues cv = new ContentValues();

                    // On a mismatch with selectNewCalendars, the Settings selection is written to
                    // VISIBLE, hiding only when onlyFavorites is off and changing nothing with
                    // ignoreVisibleCalendars; otherwise the provider's visibility is saved into
                    // Settings and the calendar cache is marked for reload.
                    if (selected != visible) {
                        if (selectNewCalendars) {
                            if (!ignoreVisibleCalendars) {
                                if (selected) cv.put(CalendarContract.Calendars.VISIBLE, 1);
                                else if (!onlyFavorites) cv.put(CalendarContract.Calendars.VISIBLE, 0);
                            }
                        } else {
                            // Built with just the id and the provider visibility; names and
                            // account fields are empty.
                            CalendarClass calendar = new CalendarClass(context, "", "", id, 0, visible, "", "", "", 700);

                            Settings.getInstance(context).saveSelectedState(calendar);

                            Settings.FORCE_CALENDAR_LOAD = true; //reload calendar list (calendars got changed)
                        }
                    }

                    // Sync is only turned on here, never off: when writing settings, calendars
                    // that should sync get SYNC_EVENTS 1; otherwise only unsynced favorites get
                    // it.
                    if (shouldSync != sync) {

                        if (selectNewCalendars) {
                            if (shouldSync) {
                                // A provider sync is requested only for accounts whose type is not
                                // local.
                                if (accountType != null && !accountType.equalsIgnoreCase("local")) syncRequested = true; //local calendars are not synced
                                cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
                            }
                        } else if (!sync) {
                            if (Settings.getInstance(context).isCalendarFavorite(id)) cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
                        }
                    }

                    // One update per row, only when a value was put; the row is addressed by its
                    // _id.
                    if (cv.size() > 0) cr.update((ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, Integer.valueOf(managedCursor.getInt(0)).intValue())), cv, null, null);
                }
            }
            finally {
                managedCursor.close();
            }
        } catch (Exception ignore) { }

        // After the loop, one toast informs the user and one manual sync is requested for all
        // accounts of the calendar authority.
        if (syncRequested && selectNewCalendars) {
            try { Toast.makeText(context, context.getString(R.string.calendar_sync), Toast.LENGTH_LONG).show(); } catch (Exception ignore) { }

            try {
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ContentResolver.requestSync(null, CalendarContract.Calendars.CONTENT_URI.getAuthority(), extras);

                // syncRefreshTimes is set to 5 after the sync request.
                Settings.syncRefreshTimes = 5;
            } catch (Exception ignore) { }
        }
    }

}
