package pelronor.bizcal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import host.provider.CalendarProviderStandIn;

/** Events written and read by the app's calendar code (CalendarEntries, NewEditEventActivity) against the calendar provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersCalendarTest {

    private TimeZone deviceZone;
    private Context context;

    @Before
    public void setUp() throws Exception {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        for (Class<?> singleton : new Class<?>[]{Settings.class, Birthday.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Settings.FORCE_CALENDAR_LOAD = true;
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    private static long time(int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month, day, hour, 0);
        return c.getTimeInMillis();
    }

    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "me@example.org").appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.google").build();
    }

    /** "day@hour" of each event CalendarEntries loads for April 2024. */
    private List<String> aprilEvents() {
        List<String> days = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        for (Object entry : new CalendarEntries(time(Calendar.APRIL, 1, 0), time(Calendar.MAY, 1, 0), context).getAllCalendarEntries()) {
            c.setTimeInMillis(((CalendarEntry) entry).getBegin());
            days.add(c.get(Calendar.DAY_OF_MONTH) + "@" + c.get(Calendar.HOUR_OF_DAY));
        }
        return days;
    }

    private CalendarEntry instanceOn(String eventId, int day) {
        return CalendarEntries.loadCompleteEntry(eventId, time(Calendar.APRIL, day, 0), time(Calendar.APRIL, day, 23), context);
    }

    @Test
    public void weeklySeriesFallsOnItsWeekdayAndExceptionsReplaceInstances() {
        // A synced account's calendar and its weekly Tuesday 09:00 meeting since 5 March, as the
        // account's sync adapter stores them; the app has the calendar selected.
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, "me@example.org");
        calendar.put(Calendars.ACCOUNT_TYPE, "com.google");
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(Calendars.CALENDAR_COLOR, 0xff3366cc);
        calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        calendar.put(Calendars.OWNER_ACCOUNT, "me@example.org");
        calendar.put(Calendars.SYNC_EVENTS, 1);
        String calendarId = context.getContentResolver().insert(asSyncAdapter(Calendars.CONTENT_URI), calendar).getLastPathSegment();
        Settings.getInstance(context).saveSelectedState(new CalendarClass(context, "Work", "me@example.org", calendarId, 0xff3366cc, true,
                "me@example.org", "com.google", "Europe/Berlin", Calendars.CAL_ACCESS_OWNER));

        ContentValues meeting = new ContentValues();
        meeting.put(Events.CALENDAR_ID, calendarId);
        meeting.put(Events.TITLE, "Standup");
        meeting.put(Events.DTSTART, time(Calendar.MARCH, 5, 9));
        meeting.put(Events.DURATION, "P3600S");
        meeting.put(Events.EVENT_TIMEZONE, "Europe/Berlin");
        meeting.put(Events.RRULE, "FREQ=WEEKLY;BYDAY=TU");
        meeting.put(Events._SYNC_ID, "meeting-1");
        String eventId = context.getContentResolver().insert(asSyncAdapter(Events.CONTENT_URI), meeting).getLastPathSegment();

        // every Tuesday of April, still at 09:00 after the change to summer time on 31 March
        assertEquals(Arrays.asList("2@9", "9@9", "16@9", "23@9", "30@9"), aprilEvents());

        // deleting one instance cancels it; moving one by a day puts an exception in its place
        CalendarEntries.deleteEvent(instanceOn(eventId, 9), context, 1, false);
        CalendarEntries.moveEventByTime(instanceOn(eventId, 16), 24 * 60, context);
        assertEquals(Arrays.asList("2@9", "17@9", "23@9", "30@9"), aprilEvents());

        // deleting "this and following" ends the series before the 23rd; the moved one stays
        CalendarEntries.deleteEvent(instanceOn(eventId, 23), context, 2, false);
        assertEquals(Arrays.asList("2@9", "17@9"), aprilEvents());
    }

    @Test
    public void eventFromTheFormIsWrittenToTheLocalCalendar() {
        // a local calendar made by the app, selected and switched on as the app's start does
        LocalCalendarActivity.createLocalCalendarForKindleFire(Robolectric.buildActivity(Activity.class).setup().get());
        CalendarClass local = (CalendarClass) CalendarEntries.loadCalendar(context, false, false, false).get(0);
        local.setSelected(true);
        Settings.getInstance(context).saveSelectedState(local);
        CalendarEntries.checkSyncEvents(context, true, false, false);

        Intent newEvent = new Intent(context, NewEditEventActivity.class).putExtra("startHour", 14);
        NewEditEventActivity form = Robolectric.buildActivity(NewEditEventActivity.class, newEvent).setup().get();
        ((EditText) form.findViewById(R.id.title_edit_view)).setText("Dentist");
        form.saveAndFinish();

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        List<String> events = new ArrayList<>();
        for (Object entry : new CalendarEntries(today.getTimeInMillis(), today.getTimeInMillis() + 24 * 3600000L, context).getAllCalendarEntries()) {
            Calendar begin = Calendar.getInstance();
            begin.setTimeInMillis(((CalendarEntry) entry).getBegin());
            events.add(((CalendarEntry) entry).getTitle() + "@" + begin.get(Calendar.HOUR_OF_DAY));
        }
        assertEquals(Arrays.asList("Dentist@14"), events);
    }
}
