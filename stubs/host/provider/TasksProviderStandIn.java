package host.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the content provider of the BizTasks add-on (authority
 * com.welmerel.biztasks.taskprovider), with the tables and columns that
 * com.welmerel.biztasks.plugin.ContentProviderUtil and its Task, TaskList and Account read and
 * write: tasks, tasklists, accounts, and tasks_copy, the add-on's write path for the calendar:
 * an insert there copies the task named by t_id with the given values, and both an update and
 * a delete mark the task for the add-on's sync (a delete only flags it, t_deleted = 1). A task
 * without a t_id gets its row id, a due of Long.MAX_VALUE means none, time -1 means all day,
 * daysbefore -1000 no reminder.
 */
public class TasksProviderStandIn extends SqliteProviderStandIn {

    private static final String TASK_COLUMNS = "title, notes, due, duedate_dayofweek, time, daysbefore, reminder, status, priority,"
            + " ownerList, listcolor, deleted, t_deleted, deleted_flag, updated, updated_flag";

    @Override
    protected List<String> tables() {
        return Arrays.asList("tasks", "tasks_copy", "tasklists", "accounts");
    }

    @Override
    protected String[] schema() {
        return new String[]{
            "CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, a_id TEXT, title TEXT, type INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE tasklists (_id INTEGER PRIMARY KEY AUTOINCREMENT, tl_id TEXT, title TEXT, ownerAccount TEXT, list_color INTEGER,"
                + " calendar_visibility INTEGER NOT NULL DEFAULT 1, favorite INTEGER NOT NULL DEFAULT 0, tl_deleted INTEGER NOT NULL DEFAULT 0,"
                + " deleted_flag INTEGER NOT NULL DEFAULT 0, updated INTEGER, updated_flag INTEGER NOT NULL DEFAULT 0, tl_sync_flag INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE tasks (_id INTEGER PRIMARY KEY AUTOINCREMENT, t_id TEXT, title TEXT, notes TEXT, due INTEGER NOT NULL DEFAULT 9223372036854775807,"
                + " duedate_dayofweek INTEGER, time INTEGER NOT NULL DEFAULT -1, daysbefore INTEGER NOT NULL DEFAULT -1000, reminder INTEGER NOT NULL DEFAULT 0,"
                + " status TEXT NOT NULL DEFAULT 'needsAction', priority INTEGER NOT NULL DEFAULT 0, ownerList TEXT, listcolor INTEGER,"
                + " deleted INTEGER NOT NULL DEFAULT 0, t_deleted INTEGER NOT NULL DEFAULT 0, deleted_flag INTEGER NOT NULL DEFAULT 0,"
                + " updated INTEGER, updated_flag INTEGER NOT NULL DEFAULT 0)",
            "CREATE TRIGGER task_id AFTER INSERT ON tasks WHEN NEW.t_id IS NULL BEGIN UPDATE tasks SET t_id = NEW._id WHERE _id = NEW._id; END",
        };
    }

    @Override
    protected String table(Uri uri) {
        String table = super.table(uri);
        return table.equals("tasks_copy") ? "tasks" : table;
    }

    private static boolean copyUri(Uri uri) {
        return uri.getPathSegments().get(0).equals("tasks_copy");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!copyUri(uri)) return super.insert(uri, values);
        SQLiteStatement copy = db.compileStatement("INSERT INTO tasks (" + TASK_COLUMNS + ") SELECT " + TASK_COLUMNS + " FROM tasks WHERE t_id = ?");
        copy.bindString(1, values.getAsString("t_id"));
        long id = copy.executeInsert();
        if (id == -1) throw new IllegalArgumentException("No task " + values.getAsString("t_id"));
        ContentValues v = new ContentValues(values);
        v.remove("t_id");
        if (v.size() > 0) db.update("tasks", v, "_id=?", new String[]{String.valueOf(id)});
        return inserted(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!copyUri(uri)) return super.update(uri, values, selection, selectionArgs);
        ContentValues v = new ContentValues(values);
        v.put("updated", System.currentTimeMillis());
        v.put("updated_flag", 1);
        return super.update(uri, v, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!copyUri(uri)) return super.delete(uri, selection, selectionArgs);
        ContentValues v = new ContentValues();
        v.put("t_deleted", 1);
        return update(uri, v, selection, selectionArgs);
    }
}
