package pelronor.bizcal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.core.app.JobIntentService;

import com.android.internal.widget.IRemoteViewsFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import host.provider.CalendarProviderStandIn;

/** The host and app state the test classes set up alike: not a test. */
public final class TestHost {

    public static final String ME = "me@example.org";
    private static TimeZone deviceZone;

    private TestHost() {
    }

    /** Drops the app's singletons (Settings, Birthday and the given ones), so they read the stored preferences again, and has the calendar list reloaded. */
    public static void newSettings(Class<?>... more) {
        ReflectionHelpers.setStaticField(Settings.class, "instance", null);
        ReflectionHelpers.setStaticField(Birthday.class, "instance", null);
        for (Class<?> singleton : more) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        Settings.FORCE_CALENDAR_LOAD = true;
    }

    /** The app with fresh settings, its declared providers, the calendar provider stand-in and the calendar permissions. */
    public static Application start() {
        newSettings();
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        createDeclaredProviders(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        return app;
    }

    /** Creates each content provider that the app's manifest declares, as the device does when the app's process starts. */
    public static void createDeclaredProviders(Application app) {
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** start() in the given time zone, which holds until tearDown. */
    public static Application startIn(String zone) {
        if (deviceZone == null) deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        return start();
    }

    /**
     * Gives back the device's time zone, AsyncTask executor and Robolectric's spinner selection, and drops the
     * JobIntentService enqueuers (each holds the JobScheduler of its test).
     */
    public static void tearDown() {
        if (deviceZone != null) TimeZone.setDefault(deviceZone);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        ShadowPausedAsyncTask.reset();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    /** Column and value pairs. */
    public static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.putObject((String) pairs[i], pairs[i + 1]);
        return v;
    }

    /** Inserts a row of column and value pairs; returns its id. */
    public static String insert(Uri uri, Object... pairs) {
        return insertWith(uri, new ContentValues(), pairs);
    }

    /** Inserts the values with further column pairs (which replace values of the same column); returns the row's id. */
    private static String insertWith(Uri uri, ContentValues v, Object... more) {
        v.putAll(values(more));
        return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v).getLastPathSegment();
    }

    /** The uri as the account's sync adapter writes to it. */
    public static Uri asSyncAdapter(Uri uri, String account, String type) {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account).appendQueryParameter(Calendars.ACCOUNT_TYPE, type).build();
    }

    public static Uri asSyncAdapter(Uri uri) {
        return asSyncAdapter(uri, ME, "com.google");
    }

    /** A calendar as its account's sync adapter stores it (colour 0xff3366cc, owner access, the device's zone), with further column pairs; returns its id. */
    public static String addCalendar(String account, String type, String name, Object... more) {
        return insertWith(asSyncAdapter(Calendars.CONTENT_URI, account, type), values(Calendars.ACCOUNT_NAME, account, Calendars.ACCOUNT_TYPE, type,
                Calendars.CALENDAR_DISPLAY_NAME, name, Calendars.CALENDAR_COLOR, 0xff3366cc, Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER,
                Calendars.OWNER_ACCOUNT, account, Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID()), more);
    }

    /** A synced calendar of ME's account, selected in the app's settings as the calendar list does; returns its id. */
    public static String addSelectedCalendar(String name) {
        Application app = RuntimeEnvironment.getApplication();
        String id = addCalendar(ME, "com.google", name, Calendars.SYNC_EVENTS, 1);
        Settings.getInstance(app).saveSelectedState(new CalendarClass(app, name, ME, id, 0xff3366cc, true,
                ME, "com.google", TimeZone.getDefault().getID(), Calendars.CAL_ACCESS_OWNER));
        Settings.FORCE_CALENDAR_LOAD = true;
        return id;
    }

    /** An event of the calendar in the device's zone, with further column pairs; returns its id. */
    public static String addEvent(String calendarId, String title, long start, long end, Object... more) {
        return insertWith(Events.CONTENT_URI, values(Events.CALENDAR_ID, calendarId, Events.TITLE, title, Events.DTSTART, start, Events.DTEND, end,
                Events.EVENT_TIMEZONE, TimeZone.getDefault().getID()), more);
    }

    /** A series of one-hour instances by the rule, inserted at the uri (Events, or as the sync adapter), with further column pairs; returns its id. */
    public static String addSeries(Uri uri, String calendarId, String title, long start, String rrule, Object... more) {
        return insertWith(uri, values(Events.CALENDAR_ID, calendarId, Events.TITLE, title, Events.DTSTART, start, Events.DURATION, "P3600S",
                Events.RRULE, rrule, Events.EVENT_TIMEZONE, TimeZone.getDefault().getID()), more);
    }

    /** A contact of the account with a name and one more data row of the given type; returns its raw contact id. */
    public static long addContact(String account, String name, String mimeType, Object... data) {
        long rawId = Long.parseLong(insert(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_NAME, account, RawContacts.ACCOUNT_TYPE, "com.google"));
        insert(Data.CONTENT_URI, Data.RAW_CONTACT_ID, rawId, Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        insertWith(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, rawId, Data.MIMETYPE, mimeType), data);
        return rawId;
    }

    /** The given hour of a day of April 2024 in the default zone. */
    public static long april(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.APRIL, day, hour, 0);
        return c.getTimeInMillis();
    }

    /** The given hour of a day counted from today. */
    public static long fromToday(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(CalendarUtils.getStartOfToday());
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTimeInMillis();
    }

    /** Midnight UTC of a day, as all-day events and due days are stored. */
    public static long utc(int year, int month, int day) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day);
        return c.getTimeInMillis();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A touch gesture through the given points (view coordinates), stepMillis apart: down, moves, up. */
    public static void gesture(View view, long stepMillis, float... xy) {
        long t = SystemClock.uptimeMillis();
        int last = xy.length / 2 - 1;
        for (int i = 0; i <= last; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + stepMillis * i, action, xy[2 * i], xy[2 * i + 1], 0));
        }
    }

    /** A finger's tap on the middle of the view, delivered through its window as the screen does: it misses a view that lies outside. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        gesture(view.getRootView(), 50, x, y, x, y);
        idle();
    }

    /**
     * The rows a launcher shows in a widget's list: the adapter intent that the list took from the widget's views
     * (applied in a host view: setAlwaysRecreateViewsDuringUpdate) binds its RemoteViewsService, whose factory is asked for its rows.
     */
    public static List<View> widgetRows(View widget, int listId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent adapter = ReflectionHelpers.getField(ReflectionHelpers.getField(widget.findViewById(listId), "mRemoteAdapter"), "mIntent");
        Service service = Robolectric.setupService(Class.forName(adapter.getComponent().getClassName()).asSubclass(Service.class));
        IRemoteViewsFactory factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(adapter));
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) rows.add(factory.getViewAt(i).apply(app, new FrameLayout(app)));
        return rows;
    }

    /** The last start of an activity of the given class (the app starts others, such as the rating prompt, along the way). */
    public static Intent started(Activity activity, Class<?> target) {
        Intent last = null;
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) last = i;
        }
        return last;
    }

    /** The back key, and what it posts. */
    public static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The names of the calendar selection list's rows, account headers included. */
    public static List<String> calendarRows(CalendarSelectionActivity screen) {
        ListView list = screen.findViewById(R.id.calendar_tasklists_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof DisplayList) names.add(((DisplayList) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The calendar selection list's row that shows the named calendar or list. */
    public static View calendarRow(CalendarSelectionActivity screen, String name) {
        ListView list = screen.findViewById(R.id.calendar_tasklists_listview);
        return list.getAdapter().getView(calendarRows(screen).indexOf(name), null, list);
    }

    /** Taps the named row of the calendar selection list, which opens its details. */
    public static void openCalendarRow(CalendarSelectionActivity screen, String name) {
        int position = calendarRows(screen).indexOf(name);
        ((ListView) screen.findViewById(R.id.calendar_tasklists_listview)).performItemClick(null, position, position);
    }
}
