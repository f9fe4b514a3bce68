package pelronor.bizcal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.welmerel.biztasks.plugin.Account;
import com.welmerel.biztasks.plugin.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelTaskPluginTest {

    /** Test fixture: the tasklists table of a task add-on older than version 150000. */
    public static class TaskListsProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table tasklists (tl_id text, ownerAccount text, title text, list_color integer, "
                    + "calendar_visibility integer, favorite integer, deleted_flag integer)");
            db.execSQL("insert into tasklists values ('A', 'acc1', 'Shopping', -16776961, 1, 1, 0)");
            db.execSQL("insert into tasklists values ('B', 'acc1', 'Chores', -65536, 0, 0, 0)");
            db.execSQL("insert into tasklists values ('C', 'acc2', 'Gone', -1, 1, 1, 1)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sort);
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void favouriteTaskListsComeFromTheAddOn() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TaskListsProvider.class, "com.welmerel.biztasks.taskprovider");

        // Only the favourite list that is not deleted is offered, with its own title and colour.
        ArrayList favorites = CalendarEntries.getAllFavoriteTasklists(context);
        assertEquals(1, favorites.size());
        TaskListClass list = (TaskListClass) favorites.get(0);
        assertEquals("A", list.getID());
        assertEquals("Shopping", list.getName());
        assertEquals("acc1", list.getSyncAccount());
        assertEquals(0xff0000ff, list.getColor());
        assertTrue(list.isSelected());
        assertTrue(Settings.getInstance(context).isCalendarFavorite("A"));
    }

    @Test
    public void tasksAndAccountsReadTheirRow() {
        String[] columns = {"_id", "t_id", "title", "notes", "due", "time", "status", "listcolor", "reminder", "ownerList", "priority", "daysbefore"};
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(new Object[] {1L, "t1", "First", null, 0L, -1, "needsAction", 0, 0L, "A", 2, 0});
        cursor.addRow(new Object[] {7L, "t7", "Call", "about x", 1700000000000L, 570, "completed", -65536, 1699990000000L, "B", 1, 3});
        cursor.moveToPosition(1);
        Task task = new Task(cursor, RuntimeEnvironment.getApplication());
        assertEquals("t7", task.getId());
        assertEquals(7L, task.getRowId());
        assertEquals("Call", task.getTitle());
        assertEquals("about x", task.getNotes());
        assertEquals(1700000000000L, task.getDue());
        assertEquals(570, task.getTime());
        assertEquals("completed", task.getStatus());
        assertEquals(0xffff0000, task.getListColor());
        assertEquals(1699990000000L, task.getReminder());
        assertEquals("B", task.getOwnerList());
        assertEquals(1, task.getPriority());
        assertEquals(3, task.getDaysBefore());

        // Older add-ons have no daysbefore column: no reminder day.
        MatrixCursor old = new MatrixCursor(java.util.Arrays.copyOf(columns, columns.length - 1));
        old.addRow(new Object[] {1L, "t1", "First", null, Long.MAX_VALUE, -1, "needsAction", 0, 0L, "A", 2});
        old.moveToFirst();
        assertEquals(-1000, new Task(old, RuntimeEnvironment.getApplication()).getDaysBefore());

        MatrixCursor accounts = new MatrixCursor(new String[] {"_id", "a_id", "title", "type"});
        accounts.addRow(new Object[] {1, "acc1", "me@example.org", TasksAccount.TASK_LIST_TYPE_GOOGLE});
        accounts.moveToFirst();
        Account account = new Account(accounts);
        assertEquals("acc1", account.getId());
        assertEquals("me@example.org", account.getTitle());
        assertEquals(TasksAccount.TASK_LIST_TYPE_GOOGLE, account.getType());
    }
}
