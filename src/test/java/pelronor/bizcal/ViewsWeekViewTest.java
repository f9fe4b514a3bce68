package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import host.provider.CalendarProviderStandIn;

/** The week view of WeekActivity: which day, hour and entry a touch hits, and paging by days. */
@RunWith(RobolectricTestRunner.class)
public class ViewsWeekViewTest {

    private TimeZone deviceZone;
    private Context context;
    private WeekActivity activity;
    private WeekView week;
    private float dayWidth;

    @Before
    public void setUp() throws Exception {
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        for (Class<?> singleton : new Class<?>[] { Settings.class, Birthday.class }) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    private static long time(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.APRIL, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** A selected calendar of a synced account with one event on Tuesday 9 April, 10 to 12. */
    private String addEvent() {
        Uri calendars = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "me@example.org").appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.google").build();
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, "me@example.org");
        calendar.put(Calendars.ACCOUNT_TYPE, "com.google");
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(Calendars.CALENDAR_COLOR, 0xff3366cc);
        calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        calendar.put(Calendars.OWNER_ACCOUNT, "me@example.org");
        calendar.put(Calendars.SYNC_EVENTS, 1);
        String calendarId = context.getContentResolver().insert(calendars, calendar).getLastPathSegment();
        Settings.getInstance(context).saveSelectedState(new CalendarClass(context, "Work", "me@example.org", calendarId, 0xff3366cc, true,
                "me@example.org", "com.google", "Europe/Berlin", Calendars.CAL_ACCESS_OWNER));
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendarId);
        event.put(Events.TITLE, "Review");
        event.put(Events.DTSTART, time(9, 10));
        event.put(Events.DTEND, time(9, 12));
        event.put(Events.EVENT_TIMEZONE, "Europe/Berlin");
        return context.getContentResolver().insert(Events.CONTENT_URI, event).getLastPathSegment();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The intent of the last start of the given activity; the app starts others (rate-us, pro offer) along the way. */
    private static Intent started(WeekActivity activity, Class<?> started) {
        Intent last = null;
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(started.getName())) {
                last = i;
            }
        }
        return last;
    }

    private static void press(WeekView view, float x, float y, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMillis);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    /** The week of 8 April in WeekActivity. */
    private void showWeek() {
        Intent intent = new Intent(context, WeekActivity.class).putExtra("startTime", time(8, 0)).putExtra("daysToShow", 7);
        activity = Robolectric.buildActivity(WeekActivity.class, intent).setup().get();
        idle(100);
        week = activity.findViewById(R.id.weekView);
        dayWidth = week.getWidth() / 7f;
    }

    /** y of an hour in the grid WidgetWeekView draws: from dayStartsAt to dayEndsAt below the two all-day rows. */
    private float y(float hour) {
        Settings settings = Settings.getInstance(context);
        float scale = settings.getStandardTextSize() / 21f;
        int allDay = Math.round((30f * scale * settings.getFontWeekTitle()) / 100f + 12f * scale);
        float top = allDay + week.get_v_space_top();
        float hourHeight = (week.getHeight() - top - week.get_v_space_bottom()) / (settings.getDayEndsAt() - settings.getDayStartsAt());
        return top + (hour - settings.getDayStartsAt()) * hourHeight;
    }

    @Test
    public void touchHitsDayHourAndEntry() {
        addEvent();
        showWeek();

        // a long press on Thursday at 14:30 offers a new event that day at 14:00
        press(week, 3.5f * dayWidth, y(14.5f), 1000);
        activity.onContextItemSelected(new RoboMenuItem(0));
        Intent newEvent = started(activity, NewEditEventActivity.class);
        assertEquals(time(11, 0), newEvent.getLongExtra("startTime", 0));
        assertEquals(14, newEvent.getIntExtra("startHour", 0));

        // a tap on Tuesday at 11:00 opens the event there
        press(week, 1.5f * dayWidth, y(11f), 0);
        assertNotNull(started(activity, AppointmentViewActivity.class));
        assertEquals("Review", AppointmentViewActivity.entry.getTitle());

        // a fast swipe to the left turns over to the next seven days
        long t = SystemClock.uptimeMillis();
        week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 6 * dayWidth, y(9), 0));
        week.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 3 * dayWidth, y(9), 0));
        week.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, dayWidth, y(9), 0));
        assertEquals(7, week.getDaysScrolled());
        assertEquals(time(15, 0), week.getVisibleStart());
    }

    /** In drag mode (the pro version's) an entry dropped a day and an hour later is moved there. */
    @Test
    public void dragModeMovesDroppedEntry() {
        String eventId = addEvent();
        showWeek();
        week.setDragMode(true);
        long t = SystemClock.uptimeMillis();
        week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1.5f * dayWidth, y(10.5f), 0));
        idle(1000);
        week.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 2.5f * dayWidth, y(11.5f), 0));
        week.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 2.5f * dayWidth, y(11.5f), 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        try (Cursor c = context.getContentResolver().query(Events.CONTENT_URI, new String[] { Events.DTSTART, Events.DTEND },
                Events._ID + "=?", new String[] { eventId }, null)) {
            c.moveToFirst();
            assertEquals(time(10, 11), c.getLong(0));
            assertEquals(time(10, 13), c.getLong(1));
        }
    }
}
