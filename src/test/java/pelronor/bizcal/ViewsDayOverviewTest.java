package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import host.provider.CalendarProviderStandIn;

/** The day overview of the new-event screen: dragging the event moves its start, dragging its lower edge its end. */
@RunWith(RobolectricTestRunner.class)
public class ViewsDayOverviewTest {

    private TimeZone deviceZone;
    private Context context;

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

    private static void drag(View view, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dragMovesStartAndEdgeChangesEnd() {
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
        Settings.getInstance(context).setNewEditEventDayOverView(true);

        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2024, Calendar.APRIL, 9);
        Intent intent = new Intent(context, NewEditEventActivity.class).putExtra("startTime", day.getTimeInMillis()).putExtra("startHour", 9);
        NewEditEventActivity activity = Robolectric.buildActivity(NewEditEventActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        NewEditEventDayOverview overview = activity.findViewById(R.id.day_overview);
        Button from = activity.findViewById(R.id.timeFromButton);
        Button until = activity.findViewById(R.id.timeTilButton);
        assertEquals("09:00am", from.getText().toString());
        assertEquals("10:00am", until.getText().toString());

        // the screen is drawn before it is touched
        overview.draw(new Canvas(Bitmap.createBitmap(overview.getWidth(), overview.getHeight(), Bitmap.Config.ARGB_8888)));

        // the event dragged down by two hours starts at 11, its length kept
        float x = overview.getWidth() / 2f;
        drag(overview, x, overview.getY(9.5f), overview.getY(11.5f));
        assertEquals("11:00am", from.getText().toString());
        assertEquals("12:00pm", until.getText().toString());

        // its lower edge dragged down by half an hour ends it at 12:30
        drag(overview, x, overview.getY(12f) + 4, overview.getY(12.5f) + 4);
        assertEquals("11:00am", from.getText().toString());
        assertEquals("12:30pm", until.getText().toString());
    }
}
