package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import host.provider.CalendarProviderStandIn;
import host.provider.TasksProviderStandIn;

/** Job 33: the tasks add-on, through the screens and CalendarEntries, and the intents that open the add-on. */
@RunWith(RobolectricTestRunner.class)
public class JobTasksTest {

    private static final String TASKS = "content://com.welmerel.biztasks.taskprovider/";
    private TimeZone deviceZone;
    private Application app;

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
        Robolectric.setupContentProvider(TasksProviderStandIn.class, "com.welmerel.biztasks.taskprovider");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

        // an add-on older than version 150000: one account, a shown favorite list, a hidden list and a deleted one
        add("accounts", "a_id", "acc", "title", "me@example.org", "type", "" + TasksAccount.TASK_LIST_TYPE_GOOGLE);
        add("tasklists", "tl_id", "office", "title", "Office", "ownerAccount", "acc", "list_color", "" + 0xff0000ff, "favorite", "1");
        add("tasklists", "tl_id", "home", "title", "Home", "ownerAccount", "acc", "calendar_visibility", "0");
        add("tasklists", "tl_id", "old", "title", "Old", "ownerAccount", "acc", "favorite", "1", "deleted_flag", "1");
        add("tasks", "t_id", "call", "title", "Call", "due", "" + due(), "time", "570", "ownerList", "office", "listcolor", "" + 0xff0000ff);
        add("tasks", "t_id", "report", "title", "Report", "due", "" + due(), "ownerList", "office", "listcolor", "" + 0xff0000ff);
        add("tasks", "t_id", "filed", "title", "Filed", "due", "" + due(), "ownerList", "office", "status", "completed");
        add("tasks", "t_id", "groceries", "title", "Groceries", "due", "" + due(), "ownerList", "home");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    private void add(String table, String... columns) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) v.put(columns[i], columns[i + 1]);
        app.getContentResolver().insert(Uri.parse(TASKS + table), v);
    }

    private String column(String table, String idColumn, String id, String column) {
        try (Cursor c = app.getContentResolver().query(Uri.parse(TASKS + table), new String[]{column}, idColumn + "=?", new String[]{id}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Wednesday 10 April 2024 as the add-on stores a due day: midnight UTC. */
    private static long due() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(2024, Calendar.APRIL, 10);
        return c.getTimeInMillis();
    }

    /**
     * This build's Settings.checkTasksSupport never turns tasks on (Settings.java:264), so the screens
     * below are reached only with the flag set as for an installed add-on.
     */
    private void tasksSupportOn() {
        ReflectionHelpers.setField(Settings.getInstance(app), "tasksSupportEnabled", true);
    }

    private static List<String> rows(CalendarSelectionActivity screen) {
        ListView list = screen.findViewById(R.id.calendar_tasklists_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof DisplayList) names.add(((DisplayList) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static View row(CalendarSelectionActivity screen, String name) {
        ListView list = screen.findViewById(R.id.calendar_tasklists_listview);
        return list.getAdapter().getView(rows(screen).indexOf(name), null, list);
    }

    @Test
    public void job33AddOnOpensForItsSettingsAndForANewTask() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tasks_settings_button).performClick();
        assertEquals("com.welmerel.biztasks/com.welmerel.biztasks.preferences.SettingsActivity",
                shadowOf(settings).getNextStartedActivity().getComponent().flattenToString());

        // the widgets' "add task" goes through DummyActivity, which opens the add-on and refreshes the widgets on return
        ActivityController<DummyActivity> dummy = Robolectric.buildActivity(DummyActivity.class).setup();
        Intent create = shadowOf(dummy.get()).getNextStartedActivity();
        assertEquals("createtask_cal", create.getAction());
        assertEquals("com.welmerel.biztasks/com.welmerel.biztasks.ui.TaskListActivity", create.getComponent().flattenToString());
        assertEquals(Long.MAX_VALUE, create.getLongExtra("extratask", 0));
        assertTrue(create.getBooleanExtra("extraclose", false));
        assertTrue((create.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(dummy.get().isFinishing());
        dummy.pause().resume();
        assertTrue(dummy.get().isFinishing());
        assertEquals("pelronor.bizcal.custom.intent.action.WIDGET_UPDATE", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void job33OpenTasksOfShownListsJoinTheDayAndOpenInTheAddOn() throws Exception {
        // timed tasks last 30 minutes, completed ones are hidden (the keys SettingsActivity saves)
        app.getSharedPreferences("Preferences", 0).edit().putInt("tasks_with_exact_time_minutes", 30).putBoolean("tasks_hide_completed", true).commit();
        tasksSupportOn();
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2024, Calendar.APRIL, 10);
        List<String> entries = new ArrayList<>();
        List<TaskEntry> tasks = new ArrayList<>();
        Calendar begin = Calendar.getInstance();
        for (Object o : new CalendarEntries(day.getTimeInMillis(), day.getTimeInMillis() + 86400000L, app).getAllEntries()) {
            TaskEntry task = (TaskEntry) o;
            tasks.add(task);
            begin.setTimeInMillis(task.getBegin());
            entries.add(task.getTitle() + (task.getAllDayFlag() ? "" : "@" + begin.get(Calendar.HOUR_OF_DAY) + ":" + begin.get(Calendar.MINUTE)) + " " + (task.getEnd() - task.getBegin()) / 60000);
        }
        assertEquals(Arrays.asList("Report " + 24 * 60, "Call@9:30 30"), entries);
        assertEquals(0xff0000ff, tasks.get(0).getColor());

        // editing or copying a task from the views' context menus opens the add-on on that task
        Activity view = Robolectric.buildActivity(Activity.class).setup().get();
        MenuActions.editEvent(view, tasks.get(1));
        MenuActions.startCopyEventActivity(view, tasks.get(1), false);
        Intent copy = shadowOf(view).getNextStartedActivity();
        Intent edit = shadowOf(view).getNextStartedActivity();
        assertEquals(Arrays.asList("edittask_cal", "call", "copytask_cal", "call"),
                Arrays.asList(edit.getAction(), edit.getStringExtra("extratask"), copy.getAction(), copy.getStringExtra("extratask")));
    }

    @Test
    public void job33TaskListsAreShownChosenFavoredAndRenamedOnTheSelectionScreen() {
        tasksSupportOn();
        CalendarSelectionActivity screen = Robolectric.buildActivity(CalendarSelectionActivity.class,
                new Intent(app, CalendarSelectionActivity.class)).setup().get();
        // the add-on's favorite list is in the favorite bar, the deleted one is not
        ViewGroup bar = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.favCalRoot)).getChildAt(0);
        assertEquals(1, bar.getChildCount());
        DisplayList tile = ReflectionHelpers.getField(bar.getChildAt(0), "calendar");
        assertEquals(Arrays.asList("Office", 0xff0000ff, true), Arrays.asList(tile.getName(), tile.getColor(), tile.isSelected()));
        assertTrue(Settings.getInstance(app).isCalendarFavorite("office"));

        screen.findViewById(R.id.tasks_button).performClick();
        assertEquals(Arrays.asList("me@example.org", "Home", "Office"), rows(screen));
        assertEquals(0xff0000ff, ((ColorDrawable) row(screen, "Office").findViewById(R.id.calColor).getBackground()).getColor());
        row(screen, "Home").findViewById(R.id.calFavoriteStar).performClick();

        // renaming a list goes to the add-on
        ListView list = screen.findViewById(R.id.calendar_tasklists_listview);
        int office = rows(screen).indexOf("Office");
        list.performItemClick(null, office, office);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("item_type", 0));
        LocalCalendarActivity form = Robolectric.buildActivity(LocalCalendarActivity.class, edit).setup().get();
        assertEquals(View.GONE, form.findViewById(R.id.calendar_color_layout).getVisibility());
        ((EditText) form.findViewById(R.id.calName)).setText("Office 2");
        form.findViewById(R.id.save_button).performClick();
        assertTrue(form.isFinishing());

        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // starring Home made it a shown favorite in the add-on; the rename is marked for the add-on's sync
        assertEquals(Arrays.asList("1", "1", "Office 2", "1"), Arrays.asList(column("tasklists", "tl_id", "home", "favorite"),
                column("tasklists", "tl_id", "home", "calendar_visibility"), column("tasklists", "tl_id", "office", "title"),
                column("tasklists", "tl_id", "office", "updated_flag")));
    }
}
