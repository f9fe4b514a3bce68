package pelronor.bizcal;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.welmerel.biztasks.plugin.ContentProviderUtil;
import com.welmerel.biztasks.plugin.Task;
import com.welmerel.biztasks.plugin.TaskList;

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

import host.provider.TasksProviderStandIn;

import static org.robolectric.Shadows.shadowOf;

/** Tasks of the BizTasks add-on, through ContentProviderUtil against the tasks provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTasksTest {

    private static final String BASE = "content://com.welmerel.biztasks.taskprovider/";
    private Context context;

    @Before
    public void setUp() throws Exception {
        Field instance = Settings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.setupContentProvider(TasksProviderStandIn.class, "com.welmerel.biztasks.taskprovider");
        context = RuntimeEnvironment.getApplication();
        add("accounts", "a_id", "acc", "title", "Business Tasks", "type", "1");
        add("tasklists", "tl_id", "office", "title", "Office", "ownerAccount", "acc");
        add("tasklists", "tl_id", "home", "title", "Home", "ownerAccount", "acc");
        add("tasks", "t_id", "report", "title", "Report", "due", "" + day(2), "ownerList", "office");
        add("tasks", "t_id", "filed", "title", "Filed", "due", "" + day(4), "ownerList", "office", "status", "completed");
        add("tasks", "t_id", "groceries", "title", "Groceries", "due", "" + day(3), "ownerList", "home");
    }

    private void add(String table, String... columns) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < columns.length; i += 2) v.put(columns[i], columns[i + 1]);
        context.getContentResolver().insert(Uri.parse(BASE + table), v);
    }

    /** A due date as the add-on stores it: the day at midnight UTC. */
    private static long day(int aprilDay) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(2024, Calendar.APRIL, aprilDay);
        return c.getTimeInMillis();
    }

    /** "title day time" of the open (or all) tasks of the lists in April 2024. */
    private List<String> tasks(String[] lists, boolean onlyOpen) {
        List<String> found = new ArrayList<>();
        for (Object o : ContentProviderUtil.getTasks(context, lists, day(1), day(30), onlyOpen)) {
            Task t = (Task) o;
            found.add(t.getTitle() + " " + (t.getDue() - day(0)) / 86400000L + " " + t.getTime());
        }
        return found;
    }

    @Test
    public void tasksAreReadMovedCopiedAndDeleted() {
        assertEquals(Arrays.asList("Report 2 -1"), tasks(new String[]{"office"}, true));
        assertEquals(Arrays.asList("Report 2 -1", "Groceries 3 -1", "Filed 4 -1"), tasks(null, false));
        assertEquals("Business Tasks", ContentProviderUtil.getAccounts(context)[0].getTitle());

        ContentProviderUtil.updateTask(context, "report", day(5), Calendar.FRIDAY, 570, 1);
        ContentProviderUtil.copyTask(context, "report", day(8));
        assertEquals(Arrays.asList("Report 5 570", "Report 8 570"), tasks(new String[]{"office"}, true));
        ContentProviderUtil.deleteTask(context, "report");
        assertEquals(Arrays.asList("Report 8 570"), tasks(new String[]{"office"}, true));

        // lists come by account, then title; a list made a favourite shows in the favourite bar
        List<String> lists = new ArrayList<>();
        for (Object list : ContentProviderUtil.getTasklists(context)) lists.add(((TaskList) list).getTitle());
        assertEquals(Arrays.asList("Home", "Office"), lists);
        ContentProviderUtil.changeFavoriteList(context, "home", true);
        ArrayList favourites = CalendarEntries.getAllFavoriteTasklists(context);
        assertEquals(1, favourites.size());
        assertEquals("home", ((DisplayList) favourites.get(0)).getID());
    }

    @Test
    public void newerAddOnTakesChangesThroughTheCopyUri() {
        PackageInfo addOn = new PackageInfo();
        addOn.packageName = "com.welmerel.biztasks";
        addOn.versionCode = 160000;
        shadowOf(context.getPackageManager()).installPackage(addOn);

        ContentProviderUtil.updateTask(context, "report", day(5), Calendar.FRIDAY, 570, 1);
        ContentProviderUtil.updateTask(context, "groceries", false);
        ContentProviderUtil.deleteTask(context, "filed");
        assertEquals(Arrays.asList("Report 5 570"), tasks(null, true));
        assertEquals(Arrays.asList("Groceries 3 -1", "Report 5 570"), tasks(null, false));
    }
}
