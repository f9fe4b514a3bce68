package pelronor.bizcal;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.TimeZone;

import host.provider.CalendarProviderStandIn;

/** The legacy agenda widget's list rows, as WidgetAgendaService hands them to the host. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsAgendaListTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        for (Class<?> singleton : new Class<?>[]{Settings.class, Birthday.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Settings.FORCE_CALENDAR_LOAD = true;
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        app = RuntimeEnvironment.getApplication();
    }

    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "me@example.org").appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.google").build();
    }

    private String addEvent(String calendarId, String title, String location, long start) {
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendarId);
        event.put(Events.TITLE, title);
        event.put(Events.EVENT_LOCATION, location);
        event.put(Events.DTSTART, start);
        event.put(Events.DTEND, start + 3600000L);
        event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return app.getContentResolver().insert(Events.CONTENT_URI, event).getLastPathSegment();
    }

    private static long dayStart(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(CalendarUtils.getStartOfToday());
        c.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return c.getTimeInMillis();
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String launcherExtra(View row) throws Exception {
        int tag = Class.forName("com.android.internal.R$id").getField("fillInIntent").getInt(null);
        Intent fillIn = ReflectionHelpers.getField(row.findViewById(R.id.agenda_item).getTag(tag), "mFillIntent");
        return fillIn.getStringExtra("alternativeLauncherExtra");
    }

    @Test
    public void rowsAreDayHeaderThenItsEntriesAndOpenTheEntry() throws Exception {
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, "me@example.org");
        calendar.put(Calendars.ACCOUNT_TYPE, "com.google");
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(Calendars.CALENDAR_COLOR, 0xff3366cc);
        calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        calendar.put(Calendars.OWNER_ACCOUNT, "me@example.org");
        calendar.put(Calendars.SYNC_EVENTS, 1);
        String calendarId = app.getContentResolver().insert(asSyncAdapter(Calendars.CONTENT_URI), calendar).getLastPathSegment();
        Settings.getInstance(app).saveSelectedState(new CalendarClass(app, "Work", "me@example.org", calendarId, 0xff3366cc, true,
                "me@example.org", "com.google", TimeZone.getDefault().getID(), Calendars.CAL_ACCESS_OWNER));
        String dentist = addEvent(calendarId, "Dentist", "Main St", dayStart(1) + 10 * 3600000L);
        addEvent(calendarId, "Standup", null, dayStart(3) + 9 * 3600000L);

        // the extras WidgetProvider puts on the list intent of an agenda widget that opens entries
        Intent intent = new Intent(app, WidgetAgendaService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 21)
                .putExtra("hideEvents", 1).putExtra("hideAllDay", 0).putExtra("useAppCalendars", true)
                .putExtra("showEndtime", false).putExtra("showLocation", true)
                .putExtra("startTime", dayStart(0))
                .putExtra("colorGeneral", R.color.white).putExtra("colorH2", R.color.white)
                .putExtra("widgetStarts", 5);
        WidgetAgendaService service = Robolectric.setupService(WidgetAgendaService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onDataSetChanged();

        assertEquals(4, factory.getCount());
        View[] rows = new View[4];
        for (int i = 0; i < 4; i++) {
            // the host marks list rows as collection children, which keeps their fill-in intents
            RemoteViews rv = factory.getViewAt(i);
            ReflectionHelpers.callInstanceMethod(rv, "addFlags", ReflectionHelpers.ClassParameter.from(int.class,
                    ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
            rows[i] = rv.apply(app, new FrameLayout(app));
        }
        assertEquals(app.getString(R.string.tomorrow), text(rows[0], R.id.dateTextView));
        assertEquals(View.GONE, rows[0].findViewById(R.id.one_event_layout).getVisibility());
        assertEquals("Dentist, Main St", text(rows[1], R.id.entryTitle));
        assertEquals(View.GONE, rows[1].findViewById(R.id.dateFrameLayout).getVisibility());
        assertEquals(CalendarUtils.getDateAsString(dayStart(3), 1, app), text(rows[2], R.id.dateTextView));
        assertEquals("Standup", text(rows[3], R.id.entryTitle));

        // an entry row opens that event on its day, a header row opens the day view
        assertEquals("5," + dentist + "," + dayStart(1), launcherExtra(rows[1]));
        assertEquals("2," + dayStart(3), launcherExtra(rows[2]));
    }
}
