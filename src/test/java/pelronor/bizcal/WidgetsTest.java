package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pelronor.bizcal.appwidget.holo.AgendaWidgetProvider;
import pelronor.bizcal.appwidget.holo.WidgetPreferenceUtils;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Application app;
    private AppWidgetManager manager;
    private ShadowAppWidgetManager shadowManager;

    @Before
    public void setUp() {
        app = TestHost.start();
        manager = AppWidgetManager.getInstance(app);
        shadowManager = shadowOf(manager);
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    /** Stores what WidgetConfigNxM saves for a configured widget. */
    private void configure(int appWidgetId, int rows, int cols, int widgetType) {
        app.getSharedPreferences("Widget" + appWidgetId, 0).edit()
                .putInt("rows", rows).putInt("cols", cols).putInt("widget_type", widgetType).commit();
    }

    /** Runs the queued UpdateService work for one widget, as the job scheduler would. */
    private void runUpdateJob(int appWidgetId) {
        WidgetProvider.UpdateService service = Robolectric.setupService(WidgetProvider.UpdateService.class);
        service.updateWidget(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
    }

    /** A button broadcast of the given action to the given provider class exists. */
    private boolean hasButtonBroadcast(Class<?> provider, String action, int requestCode) {
        Intent intent = new Intent(app, provider).setAction(action);
        return PendingIntent.getBroadcast(app, requestCode, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    @Test
    public void legacyDayRowWidgetIsBuiltThroughHost() {
        int id = 7;
        configure(id, 1, 4, 3);
        shadowManager.bindAppWidgetId(id, new ComponentName(app, WidgetProvider4x1.class));

        new WidgetProvider4x1().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertNotNull("the provider queues the UpdateService job", scheduler.getPendingJob(47));
        runUpdateJob(id);

        View widget = shadowManager.getViewFor(id);
        assertNotNull(widget);
        TextView dayNumber = widget.findViewById(R.id.widget_day_number);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), dayNumber.getText().toString());
        // Row 1, column 4 is the provider named 4x1 (columns x rows): its refresh comes back to it.
        int base = (30 * id) % 10000;
        assertTrue(hasButtonBroadcast(WidgetProvider4x1.class, "pelronor.bizcal.custom.intent.action.ACTION_REFRESH", base + 5));

        // The app's own update action finds this provider's widgets and queues their update again.
        scheduler.cancel(47);
        new WidgetProvider4x1().onReceive(app, new Intent("pelronor.bizcal.custom.intent.action.WIDGET_UPDATE"));
        assertNotNull(scheduler.getPendingJob(47));
    }

    @Test
    public void updateServiceMapsRowsAndColumnsToProviderAndSkipsUnconfigured() {
        int id = 11;
        shadowManager.bindAppWidgetId(id, new ComponentName(app, WidgetProvider4x3.class));
        // Not configured yet (type -1, several rows): no views are pushed.
        configure(id, 3, 4, -1);
        runUpdateJob(id);
        assertNull(shadowManager.getViewFor(id));

        // Row 3, column 4 agenda: buttons go to WidgetProvider4x3, not to the swapped 3x4.
        configure(id, 3, 4, 0);
        runUpdateJob(id);
        assertNotNull(shadowManager.getViewFor(id));
        int base = (30 * id) % 10000;
        String refresh = "pelronor.bizcal.custom.intent.action.ACTION_REFRESH";
        assertTrue(hasButtonBroadcast(WidgetProvider4x3.class, refresh, base + 4));
        assertFalse(hasButtonBroadcast(WidgetProvider3x4.class, refresh, base + 4));
    }

    @Test
    public void holoAgendaWidgetIsBuiltThroughHost() throws Exception {
        String work = TestHost.addSelectedCalendar("Work");
        TestHost.addEvent(work, "Standup", TestHost.fromToday(3, 9), TestHost.fromToday(3, 10));
        TestHost.addEvent(work, "Review", TestHost.fromToday(1, 14), TestHost.fromToday(1, 15));
        TestHost.addEvent(work, "Dentist", TestHost.fromToday(1, 10), TestHost.fromToday(1, 11));
        // as a host does, each update is applied in a host view, where the list takes its adapter intent
        shadowManager.setAlwaysRecreateViewsDuringUpdate(true);
        int id = shadowManager.createWidget(AgendaWidgetProvider.class, R.layout.widget_holo_agenda_list);

        View widget = shadowManager.getViewFor(id);
        TextView weekday = widget.findViewById(R.id.widget_agenda_weekday);
        String today = Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        assertEquals(today, weekday.getText().toString());

        // The list's rows: a header for each day with events, then that day's titles in time order.
        List<String> shown = new ArrayList<>();
        for (View row : TestHost.widgetRows(widget, R.id.holo_widget_list)) {
            TextView header = row.findViewById(R.id.widget_agenda_event_header_title);
            TextView title = row.findViewById(R.id.widget_agenda_event_title);
            shown.add((header.getVisibility() == View.VISIBLE ? header : title).getText().toString());
        }
        assertEquals(Arrays.asList(app.getString(R.string.tomorrow), "Dentist", "Review",
                CalendarUtils.getDateAsString(TestHost.fromToday(3, 0), 1, app), "Standup"), shown);
    }

    @Test
    public void holoCustomUpdateRedrawsEveryWidgetOfItsProvider() {
        int first = shadowManager.createWidget(AgendaWidgetProvider.class, R.layout.widget_holo_agenda_list);
        int second = shadowManager.createWidget(AgendaWidgetProvider.class, R.layout.widget_holo_agenda_list);
        assertEquals(View.VISIBLE, shadowManager.getViewFor(second).findViewById(R.id.widget_agenda_add_event).getVisibility());

        // The event button is switched off for the second widget, then the app broadcasts its
        // own update action (with the favourite-toggle category, as FavoriteCalendarView does).
        WidgetPreferenceUtils.setBooleanPreferenceValue(app, "holo_widget_agenda_widget_button_event", second, false);
        new AgendaWidgetProvider().onReceive(app, new Intent("pelronor.bizcal.custom.intent.action.WIDGET_UPDATE")
                .addCategory("toggleCalendar"));

        assertEquals(View.GONE, shadowManager.getViewFor(second).findViewById(R.id.widget_agenda_add_event).getVisibility());
        assertEquals(View.VISIBLE, shadowManager.getViewFor(first).findViewById(R.id.widget_agenda_add_event).getVisibility());
    }
}
