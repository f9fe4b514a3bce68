package host.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared part of the stand-ins for the system providers that Robolectric does not have
 * (CalendarProviderStandIn, ContactsProviderStandIn, TasksProviderStandIn). Each keeps its tables
 * in an in-memory SQLite database on the app context. A URI's first path segment names the table,
 * an optional numeric second one the row id. The caller's selection, arguments and sort order go
 * to SQLite as they are; what the URI adds is put in front as bound arguments.
 */
public abstract class SqliteProviderStandIn extends ContentProvider {

    protected SQLiteDatabase db;

    /** The tables this provider serves, by the first path segment of its URIs. */
    protected abstract List<String> tables();

    /** CREATE statements of the tables, views and triggers. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                for (String sql : schema()) d.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) { }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A WHERE clause with its arguments. */
    protected static final class Where {
        String sql;
        String[] args;

        Where(String selection, String[] selectionArgs) {
            sql = selection;
            args = selectionArgs == null ? new String[0] : selectionArgs;
        }

        /** Puts a condition in front of the clause, and its arguments in front of the others. */
        Where and(String condition, String... conditionArgs) {
            sql = TextUtils.isEmpty(sql) ? condition : "(" + condition + ") AND (" + sql + ")";
            String[] all = new String[conditionArgs.length + args.length];
            System.arraycopy(conditionArgs, 0, all, 0, conditionArgs.length);
            System.arraycopy(args, 0, all, conditionArgs.length, args.length);
            args = all;
            return this;
        }
    }

    /** The table a URI names; other URIs are refused, as the real providers do. */
    protected String table(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.isEmpty() || !tables().contains(seg.get(0))) throw new IllegalArgumentException("Unknown URI " + uri);
        return seg.get(0);
    }

    /** The caller's selection, narrowed to the row of a "table/id" URI. */
    protected static Where where(Uri uri, String selection, String[] selectionArgs) {
        Where w = new Where(selection, selectionArgs);
        List<String> seg = uri.getPathSegments();
        return seg.size() == 2 && TextUtils.isDigitsOnly(seg.get(1)) ? w.and("_id=?", seg.get(1)) : w;
    }

    protected Cursor select(Uri uri, String table, String[] projection, Where w, String sortOrder) {
        Cursor c = db.query(table, projection, w.sql, w.args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /** Ids of the rows of a table or view that a clause selects. */
    protected List<String> ids(String table, Where w) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = db.query(table, new String[]{"_id"}, w.sql, w.args, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    /** The URI of a new row: the table URI without its query, with the row id appended. */
    protected Uri inserted(Uri uri, long id) {
        changed(uri, 1);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    protected int changed(Uri uri, int rows) {
        if (rows > 0) getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    // Plain table operations; the subclasses handle the URIs that need more.

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return select(uri, table(uri), projection, where(uri, selection, selectionArgs), sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return inserted(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Where w = where(uri, selection, selectionArgs);
        return changed(uri, db.update(table(uri), values, w.sql, w.args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Where w = where(uri, selection, selectionArgs);
        return changed(uri, db.delete(table(uri), w.sql, w.args));
    }
}
