/*
 * Tests the tasks add-on integration under Robolectric. setUp registers a content provider at the
 * add-on's authority and fills its accounts, tasklists and tasks tables. Each test then drives app
 * screens, CalendarEntries or ContentProviderUtil against those rows and checks the started
 * intents, the loaded entries or the columns written back. The add and column helpers both build
 * their URIs from TASKS. Tests that open task screens first set the tasks-support flag. The
 * version test installs a package with versionCode 160000 partway through, so the calls before and
 * after it take different write paths.
 */
package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelronor.bizcal.TestHost.ME;
import static pelronor.bizcal.TestHost.calendarRow;
import static pelronor.bizcal.TestHost.calendarRows;
import static pelronor.bizcal.TestHost.openCalendarRow;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welmerel.biztasks.plugin.ContentProviderUtil;
import com.welmerel.biztasks.plugin.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import host.provider.TasksProviderStandIn;

/** The tasks add-on, through the screens, CalendarEntries and ContentProviderUtil, and the intents that open the add-on. */
@RunWith(RobolectricTestRunner.class)
public class JobTasksTest {

    /**
     * The table name is appended directly to this base, so it must end with a slash.
     */
    private static final String TASKS = "content://com.welmerel.biztasks.taskprovider/";
    private Application app;

    @Before
    public void setUp() {
        // Fixing the zone matters because due days are UTC midnights, while the day test reads
        // begin times as local hours.
        app = TestHost.startIn("Europe/Berlin");
        // The provider must be registered before the inserts below, which go through the content
        // resolver.
        Robolectric.setupContentProvider(TasksProviderStandIn.class, "com.welmerel.biztasks.taskprovider");
        // an add-on older than version 150000: one account, a shown favorite list, a hidden list and a deleted one
        add("accounts", "a_id", "acc", "title", ME, "type", "" + TasksAccount.TASK_LIST_TYPE_GOOGLE);
        // 0xff0000ff is an int literal, so it is stored as the negative decimal -16776961, and
        // getColor later compares it as the same int.
        add("tasklists", "tl_id", "office", "title", "Office", "ownerAccount", "acc", "list_color", "" + 0xff0000ff, "favorite", "1");
        add("tasklists", "tl_id", "home", "title", "Home", "ownerAccount", "acc", "calendar_visibility", "0");
        add("tasklists", "tl_id", "old", "title", "Old", "ownerAccount", "acc", "favorite", "1", "deleted_flag", "1");
        // time holds minutes after midnight: 570 is 9 hours and 30 minutes, the 9:30 checked in
        // the day test.
        add("tasks", "t_id", "call", "title", "Call", "due", "" + due(10), "time", "570", "ownerList", "office", "listcolor", "" + 0xff0000ff);
        add("tasks", "t_id", "report", "title", "Report", "due", "" + due(10), "ownerList", "office", "listcolor", "" + 0xff0000ff);
        // This is the only completed task, so it drops out wherever completed tasks are hidden or
        // only open ones are read.
        add("tasks", "t_id", "filed", "title", "Filed", "due", "" + due(10), "ownerList", "office", "status", "completed");
        // Its list has calendar_visibility 0, and the task does not appear among the day test's
        // entries.
        add("tasks", "t_id", "groceries", "title", "Groceries", "due", "" + due(10), "ownerList", "home");
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    /**
     * Callers pass column names and values alternately, after the table name.
     */
    private static void add(String table, Object... columns) {
        TestHost.insert(Uri.parse(TASKS + table), columns);
    }

    /**
     * Reads one column of the first row whose idColumn equals id. The cursor is closed by
     * try-with-resources.
     */
    private String column(String table, String idColumn, String id, String column) {
        try (Cursor c = app.getContentResolver().query(Uri.parse(TASKS + table), new String[]{column}, idColumn + "=?", new String[]{id}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** A day of April 2024 as the add-on stores a due day: midnight UTC. */
    private static long due(int day) {
        return TestHost.utc(2024, Calendar.APRIL, day);
    }

    /**
     * This build's Settings.checkTasksSupport never turns tasks on (Settings.java:264), so the screens
     * below are reached only with the flag set as for an installed add-on.
     */
    private void tasksSupportOn() {
        // Settings is taken through getInstance, so the flag set here is seen by the screens and
        // loaders this test uses.
        ReflectionHelpers.setField(Settings.getInstance(app), "tasksSupportEnabled", true);
    }

    @Test
    public void addOnOpensForItsSettingsAndForANewTask() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The tasks settings button starts the add-on's own settings activity, not one of this
        // app's.
        settings.findViewById(R.id.tasks_settings_button).performClick();
        assertEquals("com.welmerel.biztasks/com.welmerel.biztasks.preferences.SettingsActivity",
                shadowOf(settings).getNextStartedActivity().getComponent().flattenToString());

        // the widgets' "add task" goes through DummyActivity, which opens the add-on and refreshes the widgets on return
        ActivityController<DummyActivity> dummy = Robolectric.buildActivity(DummyActivity.class).setup();
        // setup has run create, start and resume, so the add-on intent is already started.
        Intent create = shadowOf(dummy.get()).getNextStartedActivity();
        assertEquals("createtask_cal", create.getAction());
        assertEquals("com.welmerel.biztasks/com.welmerel.biztasks.ui.TaskListActivity", create.getComponent().flattenToString());
        assertEquals(Long.MAX_VALUE, create.getLongExtra("extratask", 0));
        assertTrue(create.getBooleanExtra("extraclose", false));
        assertTrue((create.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The first resume only starts the add-on. Pausing and resuming again, as on return,
        // finishes the activity and broadcasts the widget update.
        assertFalse(dummy.get().isFinishing());
        dummy.pause().resume();
        assertTrue(dummy.get().isFinishing());
        assertEquals("pelronor.bizcal.custom.intent.action.WIDGET_UPDATE", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void openTasksOfShownListsJoinTheDayAndOpenInTheAddOn() {
        // timed tasks last 30 minutes, completed ones are hidden (the keys SettingsActivity saves)
        app.getSharedPreferences("Preferences", 0).edit().putInt("tasks_with_exact_time_minutes", 30).putBoolean("tasks_hide_completed", true).commit();
        tasksSupportOn();
        // clear zeroes the time fields, so the queried range is the 24 hours from local midnight
        // of 10 April.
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
        // Report has no time, so it is all-day and spans 24 * 60 = 1440 minutes. Call starts at
        // 570 minutes and lasts the 30 set above. Filed is hidden as completed, and Groceries is
        // not listed.
        assertEquals(Arrays.asList("Report " + 24 * 60, "Call@9:30 30"), entries);
        // The entry takes its color from the task's listcolor.
        assertEquals(0xff0000ff, tasks.get(0).getColor());

        // editing or copying a task from the views' context menus opens the add-on on that task
        Activity view = Robolectric.buildActivity(Activity.class).setup().get();
        MenuActions.editEvent(view, tasks.get(1));
        MenuActions.startCopyEventActivity(view, tasks.get(1), false);
        // Robolectric hands back started intents most recent first, so the copy intent is taken
        // before the edit one.
        Intent copy = shadowOf(view).getNextStartedActivity();
        Intent edit = shadowOf(view).getNextStartedActivity();
        // Both intents carry the task id, "call", as a string extra.
        assertEquals(Arrays.asList("edittask_cal", "call", "copytask_cal", "call"),
                Arrays.asList(edit.getAction(), edit.getStringExtra("extratask"), copy.getAction(), copy.getStringExtra("extratask")));
    }

    @Test
    public void taskListsAreShownChosenFavoredAndRenamedOnTheSelectionScreen() {
        tasksSupportOn();
        CalendarSelectionActivity screen = Robolectric.buildActivity(CalendarSelectionActivity.class,
                new Intent(app, CalendarSelectionActivity.class)).setup().get();
        // the add-on's favorite list is in the favorite bar, the deleted one is not
        ViewGroup bar = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.favCalRoot)).getChildAt(0);
        // Old is marked favorite too, but its deleted_flag keeps it out of the bar.
        assertEquals(1, bar.getChildCount());
        // The tile keeps its list in a private field, read here by reflection.
        DisplayList tile = ReflectionHelpers.getField(bar.getChildAt(0), "calendar");
        assertEquals(Arrays.asList("Office", 0xff0000ff, true), Arrays.asList(tile.getName(), tile.getColor(), tile.isSelected()));
        assertTrue(Settings.getInstance(app).isCalendarFavorite("office"));

        // The tasks button switches the list from calendars to the add-on's accounts and lists.
        screen.findViewById(R.id.tasks_button).performClick();
        // The account row comes first, then the lists. The deleted list is absent.
        assertEquals(Arrays.asList(ME, "Home", "Office"), calendarRows(screen));
        assertEquals(0xff0000ff, ((ColorDrawable) calendarRow(screen, "Office").findViewById(R.id.calColor).getBackground()).getColor());
        calendarRow(screen, "Home").findViewById(R.id.calFavoriteStar).performClick();

        // renaming a list goes to the add-on
        openCalendarRow(screen, "Office");
        Intent edit = shadowOf(screen).getNextStartedActivity();
        // The edit intent carries item_type 1, and the form it opens hides the color setting
        // checked below.
        assertEquals(1, edit.getIntExtra("item_type", 0));
        LocalCalendarActivity form = Robolectric.buildActivity(LocalCalendarActivity.class, edit).setup().get();
        assertEquals(View.GONE, form.findViewById(R.id.calendar_color_layout).getVisibility());
        ((EditText) form.findViewById(R.id.calName)).setText("Office 2");
        form.findViewById(R.id.save_button).performClick();
        assertTrue(form.isFinishing());
        // a list that the add-on removed meanwhile has nothing to rename
        LocalCalendarActivity gone = Robolectric.buildActivity(LocalCalendarActivity.class, new Intent(edit).putExtra("item_id", "removed")).setup().get();
        ((EditText) gone.findViewById(R.id.calName)).setText("Office 3");
        gone.findViewById(R.id.save_button).performClick();
        assertTrue(gone.isFinishing());

        // The add-on's columns are read only after leaving the selection screen.
        TestHost.back(screen);
        // starring Home made it a shown favorite in the add-on; the rename is marked for the add-on's sync
        assertEquals(Arrays.asList("1", "1", "Office 2", "1"), Arrays.asList(column("tasklists", "tl_id", "home", "favorite"),
                column("tasklists", "tl_id", "home", "calendar_visibility"), column("tasklists", "tl_id", "office", "title"),
                column("tasklists", "tl_id", "office", "updated_flag")));
    }

    /** "title day time" of the open (or all) tasks of the lists in April 2024, read as the views' loading does. */
    private List<String> tasks(String[] lists, boolean onlyOpen) {
        List<String> found = new ArrayList<>();
        // The range runs from 1 to 30 April. A null lists array reads the tasks of every list.
        for (Object o : ContentProviderUtil.getTasks(app, lists, due(1), due(30), onlyOpen)) {
            Task t = (Task) o;
            // Subtracting due(0) gives the day of the month. For example, a due of 12 April yields
            // 12 days after due(0).
            found.add(t.getTitle() + " " + (t.getDue() - due(0)) / 86400000L + " " + t.getTime());
        }
        return found;
    }

    /** Moved, copied, reopened and deleted tasks reach the add-on: written straight to its tasks below version 150000, through tasks_copy from then on. */
    @Test
    public void taskChangesReachTheAddOnOfEitherVersion() {
        // Report moves to day 12 with time 600, that is 10:00.
        ContentProviderUtil.updateTask(app, "report", due(12), Calendar.FRIDAY, 600, 1);
        // The copy lands on day 15 and keeps the moved time 600.
        ContentProviderUtil.copyTask(app, "report", due(15));
        // Filed is excluded as completed, and Groceries belongs to Home, not Office.
        assertEquals(Arrays.asList("Call 10 570", "Report 12 600", "Report 15 600"), tasks(new String[]{"office"}, true));
        // Only the day-12 row goes. The copy has its own row and stays.
        ContentProviderUtil.deleteTask(app, "report");
        assertEquals(Arrays.asList("Call 10 570", "Report 15 600"), tasks(new String[]{"office"}, true));

        PackageInfo addOn = new PackageInfo();
        addOn.packageName = "com.welmerel.biztasks";
        // 160000 is at or above 150000, so the calls below take the later path.
        addOn.versionCode = 160000;
        shadowOf(app.getPackageManager()).installPackage(addOn);
        ContentProviderUtil.updateTask(app, "call", due(5), Calendar.FRIDAY, 570, 1);
        ContentProviderUtil.updateTask(app, "groceries", false);
        ContentProviderUtil.deleteTask(app, "filed");
        // With all lists read, Filed is gone and Groceries is no longer among the open tasks.
        assertEquals(Arrays.asList("Call 5 570", "Report 15 600"), tasks(null, true));
        // Reading all tasks brings Groceries back, with time -1 because it never had a time.
        assertEquals(Arrays.asList("Call 5 570", "Groceries 10 -1", "Report 15 600"), tasks(null, false));
    }
}
