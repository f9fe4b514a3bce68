/*
 * Robolectric tests for the agenda widget in three forms: the list rows that WidgetAgendaService
 * builds, the scrollable-launcher protocol, and the configuration screens. In the launcher
 * protocol, WidgetProvider4x4 answers an ACTION_READY broadcast with a start broadcast that names
 * a content URI, a projection and a row template. The launcher then queries that URI and fills the
 * template's click intent from the tapped row. setUp installs the 4x4 provider and a selected
 * "Work" calendar through TestHost, and tearDown resets TestHost. A widget's settings must be
 * written to its "Widget"+id preferences before it is announced or queried, because the provider
 * reads them when it answers.
 */
package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.intuitit.android.widget.BoundRemoteViews;
import pelronor.bizcal.WidgetDesignConfig.WidgetCalendarDesignActivity;
import pelronor.bizcal.appwidget.holo.AgendaWidgetProvider;
import pelronor.bizcal.appwidget.holo.DayWidgetProvider;
import pelronor.bizcal.appwidget.holo.MonthWidgetProvider;
import pelronor.bizcal.appwidget.holo.agenda.AgendaWidgetConfigureActivity;
import pelronor.bizcal.appwidget.holo.day.DayWidgetConfigureActivity;
import pelronor.bizcal.appwidget.holo.month.MonthWidgetConfigureActivity;

/** The agenda widget's list rows, the agenda list drawn by a scrollable-widget launcher ("hpp" API), and the widget configuration screens. */
@RunWith(RobolectricTestRunner.class)
public class JobLauncherWidgetTest {

    /**
     * Prefix shared by every launcher action and extra name; the tests append names such as
     * ACTION_READY to it.
     */
    private static final String HPP = "mobi.intuitit.android.hpp.";
    /**
     * Application from TestHost.start, used as the context for every service, activity and
     * preference file.
     */
    private Application app;
    /**
     * Shadow of the AppWidgetManager, used to bind widget ids to providers and to read the views
     * an update drew.
     */
    private ShadowAppWidgetManager shadowManager;
    /**
     * Id of the "Work" calendar created in setUp; addEvent always writes to it.
     */
    private String calendarId;

    /**
     * Registers WidgetProvider4x4 as an installed provider before any test binds widget ids to it.
     */
    @Before
    public void setUp() {
        app = TestHost.start();
        shadowManager = shadowOf(AppWidgetManager.getInstance(app));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, WidgetProvider4x4.class);
        shadowManager.addInstalledProvider(info);
        calendarId = TestHost.addSelectedCalendar("Work");
    }

    /**
     * Resets TestHost after each test, so events, calendars and preferences do not leak into the
     * next test.
     */
    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    /**
     * Adds a one-hour event (3600000 ms) with its location column set. A null location, as on
     * Standup and Review, gives a row title with no ", location" part.
     */
    private String addEvent(String title, String location, long start) {
        return TestHost.addEvent(calendarId, title, start, start + 3600000L, Events.EVENT_LOCATION, location);
    }

    /**
     * Start of the day that lies daysFromToday days away. Events are placed by adding hours:
     * dayStart(1) + 10 * 3600000 is 10:00 tomorrow.
     */
    private static long dayStart(int daysFromToday) {
        return TestHost.fromToday(daysFromToday, 0);
    }

    /**
     * Text of the TextView with the given id in an applied row; the cast fails if that id is not a
     * TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The legacy agenda widget's list rows, as WidgetAgendaService hands them to the host. */
    @Test
    public void agendaWidgetRowsAreDayHeaderThenItsEntriesAndOpenTheEntry() throws Exception {
        // Dentist at 10:00 tomorrow and Standup at 09:00 three days out; the intent below asks for
        // locations and for start setting 5.
        String dentist = addEvent("Dentist", "Main St", dayStart(1) + 10 * 3600000L);
        addEvent("Standup", null, dayStart(3) + 9 * 3600000L);

        // the extras WidgetProvider puts on the list intent of an agenda widget that opens entries
        Intent intent = new Intent(app, WidgetAgendaService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 21)
                .putExtra("hideEvents", 1).putExtra("hideAllDay", 0).putExtra("useAppCalendars", true)
                .putExtra("showEndtime", false).putExtra("showLocation", true)
                .putExtra("startTime", dayStart(0))
                .putExtra("colorGeneral", R.color.white).putExtra("colorH2", R.color.white)
                .putExtra("widgetStarts", 5);
        // The factory must load its rows through onDataSetChanged before getCount or getViewAt
        // give results.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetAgendaService.class).onGetViewFactory(intent);
        factory.onDataSetChanged();

        // Two days with one event each give header, entry, header, entry.
        assertEquals(4, factory.getCount());
        View[] rows = new View[4];
        for (int i = 0; i < 4; i++) {
            // the host marks list rows as collection children, which keeps their fill-in intents
            RemoteViews rv = factory.getViewAt(i);
            // Both addFlags and the flag constant are read reflectively because they are not
            // public API.
            ReflectionHelpers.callInstanceMethod(rv, "addFlags", ReflectionHelpers.ClassParameter.from(int.class,
                    ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
            // Inflates each row into a throwaway FrameLayout parent, so views can be looked up by
            // id.
            rows[i] = rv.apply(app, new FrameLayout(app));
        }
        // A header row hides one_event_layout and an entry row hides dateFrameLayout, so each row
        // shows one half of the shared layout.
        assertEquals(app.getString(R.string.tomorrow), text(rows[0], R.id.dateTextView));
        assertEquals(View.GONE, rows[0].findViewById(R.id.one_event_layout).getVisibility());
        assertEquals("Dentist, Main St", text(rows[1], R.id.entryTitle));
        assertEquals(View.GONE, rows[1].findViewById(R.id.dateFrameLayout).getVisibility());
        // Days after tomorrow are labelled with CalendarUtils.getDateAsString in format 1 instead
        // of a word.
        assertEquals(CalendarUtils.getDateAsString(dayStart(3), 1, app), text(rows[2], R.id.dateTextView));
        assertEquals("Standup", text(rows[3], R.id.entryTitle));

        // an entry row opens that event on its day, a header row opens the day view
        assertEquals("5," + dentist + "," + dayStart(1), launcherExtra(rows[1]));
        assertEquals("2," + dayStart(3), launcherExtra(rows[2]));
    }

    private static String launcherExtra(View row) throws Exception {
        // The fill-in intent is kept as a view tag under the internal id fillInIntent, found by
        // reflection; the tag object holds it in mFillIntent.
        int tag = Class.forName("com.android.internal.R$id").getField("fillInIntent").getInt(null);
        Intent fillIn = ReflectionHelpers.getField(row.findViewById(R.id.agenda_item).getTag(tag), "mFillIntent");
        return fillIn.getStringExtra("alternativeLauncherExtra");
    }

    /** An agenda widget of the 4x4 provider, as the configuration screen stores it. */
    private void placeAgendaWidget(int id, int widgetStarts) {
        // Binds the id to the 4x4 provider and writes the settings the configuration screen would
        // save: agenda type 0, launcher list on, locations shown. widget_starts chooses what a tap
        // opens.
        shadowManager.bindAppWidgetId(id, new ComponentName(app, WidgetProvider4x4.class));
        app.getSharedPreferences("Widget" + id, 0).edit().putInt("rows", 4).putInt("cols", 4).putInt("widget_type", 0)
                .putBoolean("alternative_launcher", true).putBoolean("show_location", true).putInt("widget_starts", widgetStarts).commit();
    }

    /** The launcher announces itself; returns the start broadcast the app answers with (null if none). */
    private Intent announce(int id, Integer apiVersion) {
        // Clears earlier broadcasts so that only the ones caused by this ACTION_READY are
        // searched.
        shadowOf(app).clearBroadcastIntents();
        Intent ready = new Intent(HPP + "ACTION_READY").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // A null apiVersion leaves the version extra out; the API 1 test below relies on this.
        if (apiVersion != null) {
            ready.putExtra(HPP + "EXTRA_API_VERSION", apiVersion.intValue());
        }
        // Calls onReceive on a fresh provider directly instead of sending a broadcast, so the
        // answer is sent synchronously.
        new WidgetProvider4x4().onReceive(app, ready);
        // Returns the first start broadcast found; the provider sends none for ids it ignores,
        // such as negative ones.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((HPP + "ACTION_SCROLL_WIDGET_START").equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    /** The launcher's query of the provider named in the start broadcast. */
    private Cursor query(Intent start) {
        return app.getContentResolver().query(Uri.parse(start.getStringExtra(HPP + "EXTRA_DATA_URI")),
                start.getStringArrayExtra(HPP + "EXTRA_PROJECTION"), null, null, null);
    }

    /**
     * Moves the cursor to the row, then reads the column by name; it throws if the projection
     * lacks that column.
     */
    private static String column(Cursor c, int row, String name) {
        c.moveToPosition(row);
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    /** The launcher's tap on a list row: the template's click intent gets the row's bound column as extra. */
    private Intent tapRow(BoundRemoteViews template, Cursor rows, int row) throws Exception {
        // Acts as the launcher: it finds the binding that puts a click PendingIntent on
        // one_event_layout, then fills that intent with the row's bound cursor column under the
        // binding's extra name.
        for (Object binding : (List<?>) ReflectionHelpers.getField(template, "bindings")) {
            PendingIntent click = ReflectionHelpers.getField(binding, "intent");
            if (click != null && (int) ReflectionHelpers.getField(binding, "viewId") == R.id.one_event_layout) {
                rows.moveToPosition(row);
                Intent fillIn = new Intent().putExtra((String) ReflectionHelpers.getField(binding, "methodOrExtra"),
                        rows.getString((int) ReflectionHelpers.getField(binding, "cursorIndex")));
                click.send(app, 0, fillIn);
                // The activity that the sent PendingIntent started; the method returns null when
                // no binding matches.
                return shadowOf(app).getNextStartedActivity();
            }
        }
        return null;
    }

    /** main, started by the row's intent, opens the view it names. */
    private Intent openedByMain(Intent toMain) {
        // Row clicks go to main, which forwards them; building main with the row's intent and
        // reading its next started activity shows the view it opened.
        assertEquals(main.class.getName(), toMain.getComponent().getClassName());
        main activity = Robolectric.buildActivity(main.class, toMain).create().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherListOpensTappedEntryThroughMain() throws Exception {
        // Widget 9 opens entries directly, because widget_starts is 5.
        int id = 9;
        placeAgendaWidget(id, 5);
        String dentist = addEvent("Dentist", "Main St", dayStart(1) + 10 * 3600000L);

        // An API 2 launcher gets the list view id, a per-widget data URI and a bound row template.
        Intent start = announce(id, 2);
        assertNotNull(start);
        assertEquals(id, start.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(R.id.widget_list_msgs_layout, start.getIntExtra(HPP + "EXTRA_VIEW_ID", 0));
        assertEquals("content://pelronor.bizcal.provider/data/" + id, start.getStringExtra(HPP + "EXTRA_DATA_URI"));

        Cursor rows = query(start);
        // Two rows: tomorrow's header and the Dentist entry. The visibility columns hold View
        // constants as strings, VISIBLE for headers and GONE for entries.
        assertEquals(2, rows.getCount());
        assertEquals(app.getString(R.string.tomorrow), column(rows, 0, "date"));
        assertEquals(String.valueOf(View.VISIBLE), column(rows, 0, "dateFrameVisibility"));
        assertEquals("Dentist, Main St", column(rows, 1, "title"));
        assertEquals(String.valueOf(View.GONE), column(rows, 1, "dateFrameVisibility"));

        // A tapped entry opens the event on its day, a tapped date header the day view.
        BoundRemoteViews template = start.getParcelableExtra(HPP + "EXTRA_ITEM_LAYOUT_REMOTEVIEWS");
        // Row 1 opens AppointmentViewActivity for the event's URI at its day start; row 0, the
        // header, opens DayActivity with dayStartTime.
        Intent view = openedByMain(tapRow(template, rows, 1));
        assertEquals(AppointmentViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(Uri.parse("content://pelronor.bizcal/" + dentist), view.getData());
        assertEquals(dayStart(1), view.getLongExtra("beginTime", 0));
        Intent day = openedByMain(tapRow(template, rows, 0));
        assertEquals(DayActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(dayStart(1), day.getLongExtra("dayStartTime", 0));
    }

    @Test
    public void itemClickMapsPositionToDayHeaderEntryOrToday() {
        // Widget 10 has one event, Standup, two days away, and opens entries (setting 5).
        int id = 10;
        placeAgendaWidget(id, 5);
        String standup = addEvent("Standup", null, dayStart(2) + 9 * 3600000L);
        // Rows: 0 header of day 2, 1 Standup; position 5 is beyond the list.
        String[] expectedClass = {DayActivity.class.getName(), AppointmentViewActivity.class.getName(), DayActivity.class.getName()};
        long[] expectedDay = {dayStart(2), dayStart(2), dayStart(0)};
        // Position 5 is past the two rows, so the tap falls back to today's day view, dayStart(0).
        int[] positions = {0, 1, 5};
        for (int i = 0; i < positions.length; i++) {
            new WidgetProvider4x4().onReceive(app, new Intent(HPP + "ACTION_ITEM_CLICK")
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(HPP + "EXTRA_ITEM_POS", String.valueOf(positions[i])));
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(expectedClass[i], opened.getComponent().getClassName());
            // Entry taps carry beginTime and day taps carry dayStartTime, so the extra key depends
            // on the case.
            assertEquals(expectedDay[i], opened.getLongExtra(i == 1 ? "beginTime" : "dayStartTime", 0));
            if (i == 1) {
                assertEquals(Uri.parse("content://pelronor.bizcal/" + standup), opened.getData());
            }
        }
        // Any other start setting opens that view at the tapped row's day: 1 is the week view.
        app.getSharedPreferences("Widget" + id, 0).edit().putInt("widget_starts", 1).commit();
        // ACTION_VIEW_CLICK at position 1 (Standup, day 2) with setting 1 opens WeekActivity,
        // whose startTime is dayStart(2).
        new WidgetProvider4x4().onReceive(app, new Intent(HPP + "ACTION_VIEW_CLICK")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(HPP + "EXTRA_ITEM_POS", "1"));
        Intent week = shadowOf(app).getNextStartedActivity();
        assertEquals(WeekActivity.class.getName(), week.getComponent().getClassName());
        assertEquals(dayStart(2), week.getLongExtra("startTime", 0));
    }

    @Test
    public void apiOneLauncherGetsPlainColumnsAndEveryMappedViewExists() throws Exception {
        int id = 11;
        // Widget 11 uses start setting 4, which shows up as the first field of intentExtra.
        placeAgendaWidget(id, 4);
        // No events: one "no events" row that opens today.
        Cursor empty = query(announce(id, 2));
        // With no events there is a single placeholder row, and its intentExtra "4,<today's
        // start>" opens today with setting 4.
        assertEquals(1, empty.getCount());
        assertEquals(app.getString(R.string.widget_agenda_no_events), column(empty, 0, "title"));
        assertEquals("4," + dayStart(0), column(empty, 0, "intentExtra"));
        // Every view the item template binds is in its layout.
        View item = LayoutInflater.from(app).inflate(R.layout.widget_alternative_agenda_one_event, null);
        // A second announce gives a fresh start broadcast. Each view id the template binds must
        // exist in the API 2 row layout, or the launcher would bind into nothing.
        BoundRemoteViews template = announce(id, 2).getParcelableExtra(HPP + "EXTRA_ITEM_LAYOUT_REMOTEVIEWS");
        for (Object binding : (List<?>) ReflectionHelpers.getField(template, "bindings")) {
            assertNotNull(item.findViewById((int) ReflectionHelpers.getField(binding, "viewId")));
        }
        // A negative widget id is ignored.
        assertNull(announce(-3, 2));

        // A launcher that sends no version (and is not a known API 2 launcher) gets API 1.
        addEvent("Review", null, dayStart(1) + 14 * 3600000L);
        // Without a version extra, the API 1 answer names a plain layout, a view id array and
        // cursor indices instead of a bound template.
        Intent start = announce(id, null);
        assertEquals(R.layout.widget_launcherpro_agenda_one_event, start.getIntExtra(HPP + "EXTRA_ITEM_LAYOUT_ID", 0));
        View plain = LayoutInflater.from(app).inflate(start.getIntExtra(HPP + "EXTRA_ITEM_LAYOUT_ID", 0), null);
        for (int viewId : start.getIntArrayExtra(HPP + "EXTRA_VIEW_IDS")) {
            assertNotNull(plain.findViewById(viewId));
        }
        Cursor rows = query(start);
        // The API 1 cursor has exactly three columns, and an entry's time column ends with two
        // spaces.
        assertEquals(3, rows.getColumnCount());
        assertEquals(app.getString(R.string.tomorrow), column(rows, 0, "date"));
        assertEquals("Review", column(rows, 1, "title"));
        assertTrue(column(rows, 1, "time").endsWith("  "));
        // The cursor indices the launcher uses point at the mapped columns.
        int[] indices = start.getIntArrayExtra(HPP + "EXTRA_CURSOR_INDICES");
        // indices[0] must point at the date column and indices[2] at the title column; indices[1]
        // is not checked.
        assertEquals("date", rows.getColumnName(indices[0]));
        assertEquals("title", rows.getColumnName(indices[2]));
    }

    @Test
    public void widgetConfigScreenStoresLauncherListForTheWidget() {
        // Widget 12 is bound but has no saved settings; the configuration screen writes them.
        int id = 12;
        shadowManager.bindAppWidgetId(id, new ComponentName(app, WidgetProvider4x4.class));
        addEvent("Dentist", "Main St", dayStart(1) + 10 * 3600000L);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetConfig4x4.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The screen is made visible so its spinners, check boxes and save button react to calls
        // as they would on screen.
        WidgetConfig4x4 screen = Robolectric.buildActivity(WidgetConfig4x4.class, configure).setup().visible().get();
        ((Spinner) screen.findViewById(R.id.widget_type_spinner)).setSelection(0);
        // Runs pending main-looper work after choosing the agenda type and before the other
        // controls are set.
        TestHost.idle();
        ((Spinner) screen.findViewById(R.id.widget_starts_spinner)).setSelection(5);
        ((CheckBox) screen.findViewById(R.id.enable_scrollable_mode_checkbox)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.show_location_checkbox)).setChecked(true);
        // Clears broadcasts so that the ACTION_READY search below sees only those sent after save.
        shadowOf(app).clearBroadcastIntents();
        screen.findViewById(R.id.save_button).performClick();

        // Saving finishes the screen with RESULT_OK and returns the widget id, as widget
        // configuration requires.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The queued update draws the layout that holds the launcher's list.
        WidgetProvider.UpdateService service = Robolectric.setupService(WidgetProvider.UpdateService.class);
        // Runs the update that save queued, with updateAfterConfig set, and checks that the drawn
        // layout holds the launcher's list view.
        service.updateWidget(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("updateAfterConfig", true));
        assertNotNull(shadowManager.getViewFor(id).findViewById(R.id.widget_list_msgs_layout));
        // A second later the widget is announced to its provider, as a launcher would.
        TestHost.idle(2000);
        // The loop keeps the last ACTION_READY found if there are several.
        Intent ready = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((HPP + "ACTION_READY").equals(sent.getAction())) {
                ready = sent;
            }
        }
        // The announcement is sent to WidgetProvider4x4 itself, so its onReceive answers as in the
        // tests above.
        assertEquals(new ComponentName(app, WidgetProvider4x4.class), ready.getComponent());
        assertEquals(id, ready.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // The launcher's rows follow the saved settings: location shown, a tap opens the entry.
        Cursor rows = query(announce(id, 2));
        assertEquals("Dentist, Main St", column(rows, 1, "title"));
        // Spinner position 5 was saved as widget_starts 5, so entry taps carry "5," as their first
        // field.
        assertTrue(column(rows, 1, "intentExtra").startsWith("5,"));
    }

    @Test
    public void widgetConfigurationScreensStartAndSave() throws Exception {
        // An agenda widget whose calendar and font-size screens are started as its configuration's code starts them
        // (the free version hides those buttons).
        int id = 13;
        String home = TestHost.addSelectedCalendar("Home");
        addEvent("Dentist", null, dayStart(1) + 10 * 3600000L);
        TestHost.addEvent(home, "Gym", dayStart(1) + 18 * 3600000L, dayStart(1) + 19 * 3600000L);
        shadowManager.bindAppWidgetId(id, new ComponentName(app, WidgetProvider4x4.class));
        Intent widget = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        SharedPreferences prefs = app.getSharedPreferences("Widget" + id, 0);
        // The settings file must exist before the configuration screen is built, because it reads
        // rows, cols and widget_type from it.
        prefs.edit().putInt("rows", 4).putInt("cols", 4).putInt("widget_type", 0).commit();
        Activity config = Robolectric.buildActivity(WidgetConfig4x4.class, new Intent(widget)).setup().get();

        // The private method is called by reflection; the intent it starts is used to build the
        // selection screen.
        ReflectionHelpers.callInstanceMethod(config, "selectCalendars");
        Activity calendars = Robolectric.buildActivity(WidgetCalendarSelectionActivity.class, shadowOf(config).getNextStartedActivity()).setup().get();
        ((CheckBox) calendars.findViewById(R.id.useAppCalendarsCheckbox)).setChecked(false);
        ListView list = calendars.findViewById(R.id.calendarListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Home".equals(((DisplayList) list.getAdapter().getItem(i)).getName())) {
                // Both calendars start selected, so tapping Home's eye deselects it, and only Work
                // is saved.
                list.getAdapter().getView(i, null, list).findViewById(R.id.calSelectedEye).performClick();
            }
        }
        calendars.findViewById(R.id.save_button).performClick();
        assertFalse(prefs.getBoolean("use_app_calendars", true));
        // WidgetCals<id> holds one key per selected calendar id; here the only key is Work's.
        assertEquals(Collections.singleton(calendarId), app.getSharedPreferences("WidgetCals" + id, 0).getAll().keySet());

        ReflectionHelpers.callInstanceMethod(config, "editFontSizes");
        Activity fonts = Robolectric.buildActivity(WidgetFontSizesActivity.class, shadowOf(config).getNextStartedActivity()).setup().get();
        // Two increases followed by save store 120 under font_agenda_title.
        fonts.findViewById(R.id.button_increase).performClick();
        fonts.findViewById(R.id.button_increase).performClick();
        fonts.findViewById(R.id.save_button).performClick();
        assertEquals(120, prefs.getInt("font_agenda_title", 0));

        // The widget's next update lists only the ticked calendar's event, its title at 120 % of the app's text size.
        shadowManager.setAlwaysRecreateViewsDuringUpdate(true);
        Robolectric.setupService(WidgetProvider.UpdateService.class).updateWidget(new Intent(widget));
        List<View> rows = TestHost.widgetRows(shadowManager.getViewFor(id), R.id.agenda_listview);
        // Header and Dentist only; Gym is absent because Home is no longer selected.
        assertEquals(2, rows.size());
        TextView title = rows.get(1).findViewById(R.id.entryTitle);
        assertEquals("Dentist", title.getText().toString());
        // The stored 120 scales the app's standard text size by 1.2, compared with a tolerance of
        // 0.01.
        assertEquals(1.2f * Settings.getInstance(app).getStandardTextSize(), title.getTextSize(), 0.01f);

        // Legacy screens: the size-specific configuration (icon, day row, large), then its design screen per widget type.
        Class<?>[] legacy = {WidgetConfig1x1.class, WidgetConfig4x1.class, WidgetConfig3x3.class};
        // Each legacy screen must finish after save when started with widget 13's intent.
        for (Class<?> screen : legacy) {
            saveOn((Class<? extends Activity>) screen, new Intent(widget));
        }
        // The design screen is saved once for each widget type from 0 to 3, all at 4 by 4.
        for (int type = 0; type < 4; type++) {
            saveOn(WidgetCalendarDesignActivity.class, new Intent(widget).putExtra("widget_type", type).putExtra("rows", 4).putExtra("cols", 4));
        }
        // Holo screens: every section, then done.
        Class<?>[] holo = {AgendaWidgetConfigureActivity.class, DayWidgetConfigureActivity.class, MonthWidgetConfigureActivity.class};
        Class<?>[] providers = {AgendaWidgetProvider.class, DayWidgetProvider.class, MonthWidgetProvider.class};
        for (int k = 0; k < holo.length; k++) {
            // Ids 20 to 22 are each bound to their own holo provider before that provider's
            // configure screen starts.
            shadowManager.bindAppWidgetId(20 + k, new ComponentName(app, providers[k]));
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, holo[k])
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 20 + k);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) holo[k], intent).setup();
            View bar = controller.get().getActionBar().getCustomView();
            // Each of the three sections must put a fragment into fragment_container after the
            // looper runs.
            for (int section = 0; section < 3; section++) {
                ((Spinner) bar.findViewById(R.id.section_spinner)).setSelection(section);
                TestHost.idle();
                assertNotNull(controller.get().getFragmentManager().findFragmentById(R.id.fragment_container));
            }
            // The action bar's done button finishes the screen with RESULT_OK.
            bar.findViewById(R.id.actionbar_done).performClick();
            TestHost.idle();
            assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
            // The controller is torn down, and its queued work run, before the next holo screen
            // starts.
            controller.pause().stop().destroy();
            TestHost.idle();
        }
    }

    /** The design screen's week and month previews label their columns Monday to Sunday, as their weekend shading lies. */
    @Test
    public void designPreviewsLabelTheWeekFromMonday() {
        // DateUtils numbers Sunday 1 and Saturday 7, so days 2 to 7 followed by 1 give Monday to
        // Sunday.
        List<String> monday = new ArrayList<>();
        for (int day = 2; day <= 8; day++) monday.add(DateUtils.getDayOfWeekString(day == 8 ? 1 : day, DateUtils.LENGTH_SHORT));
        Intent widget = new Intent(app, WidgetCalendarDesignActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 13).putExtra("rows", 4).putExtra("cols", 4);
        // Type 1 is the week preview and type 2 is the month preview.
        for (int type = 1; type <= 2; type++) {
            Activity screen = Robolectric.buildActivity(WidgetCalendarDesignActivity.class, new Intent(widget).putExtra("widget_type", type)).setup().get();
            // The gallery is the first child of the preview container, and its first item is the
            // preview under test.
            AdapterView<?> gallery = (AdapterView<?>) ((ViewGroup) screen.findViewById(R.id.widget_preview_gallery)).getChildAt(0);
            View preview = gallery.getAdapter().getView(0, null, gallery);
            List<String> labels = new ArrayList<>();
            // The week preview labels the children of its header row; the month preview labels
            // fixed ids day1 to day7.
            if (type == 1) {
                ViewGroup header = preview.findViewById(R.id.weekViewTopButtonLayout);
                for (int i = 0; i < header.getChildCount(); i++) labels.add(((TextView) header.getChildAt(i).findViewById(R.id.widget_week_header_item_text)).getText().toString());
            } else {
                for (int id : new int[] {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6, R.id.day7}) labels.add(((TextView) preview.findViewById(id)).getText().toString());
            }
            assertEquals(monday, labels);
        }
    }

    /**
     * Builds the screen with the intent retargeted to it, clicks save and runs pending work, then
     * asserts that the screen is finishing; the assertion message is the class's simple name.
     */
    private void saveOn(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        activity.findViewById(R.id.save_button).performClick();
        TestHost.idle();
        assertTrue(screen.getSimpleName(), activity.isFinishing());
    }
}
