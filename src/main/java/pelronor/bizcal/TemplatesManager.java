/*
 * Reads and writes the SQLite "templates" table through OpenDBHelper on behalf of an Activity.
 * That Activity is used for dialogs and toasts and, after a save, may be finished. initDB must run
 * before any database method, since each one dereferences dbHelper. Writes open a writable
 * database and close it when done. Cursors from getAllTemplateItems stay open for the caller.
 * putTemplateExtras is the shared way to turn a template row into Intent extras, with the same
 * keys the insert path uses as columns.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

public class TemplatesManager {

	private OpenDBHelper dbHelper;
	private SQLiteDatabase sqlite;
	private Activity parent;
	
	public TemplatesManager (Activity parent) {
		super();
		this.parent = parent;
	}

	public void initDB() {
        if (dbHelper == null) dbHelper = new OpenDBHelper(parent);
	}
	
	public void closeDB() {
		try {
			if (dbHelper != null) dbHelper.close();
		} catch (Exception e) {}
	}
	
	/**
	 * template_id -1 means a new template; any other value overwrites that row. Returns the row
	 * id, or -1 when the save fails.
	 */
	public long insertTemplate(int template_id, final String template_name, final String calendar_name_and_account, final String title, final int start_time, final int end_time, final int duration_days, final int all_day, final String location, final String description, final String reminder, final String guests, final int show_me_as, final int privacy, final String rrule,final boolean finishActivity) 
	{
		try {
			if (template_id == -1) {
				// check if template uses existing name
				sqlite = dbHelper.getWritableDatabase();
				Cursor cursor = sqlite.query(
						"templates", 
						new String[] { "_id", "template_name"}, 
						"template_name = ?",
						new String[] {template_name}, 
						null, null, null);
				// A name already in use opens a yes/no overwrite dialog and returns that
				// template's id at once; nothing is written unless the user taps yes, which then
				// updates the existing row.
				if (cursor.moveToFirst()) {
					final int template_id_final = cursor.getInt(0);
					cursor.close();
					AlertDialog.Builder builder = new AlertDialog.Builder(parent);
					builder.setMessage(parent.getString(R.string.template_name_exists));
					builder.setCancelable(false);
					builder.setPositiveButton(parent.getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							insertOrUpdate(template_id_final, template_name, calendar_name_and_account, title, start_time,
									end_time, duration_days, all_day, location, description, reminder, guests,
									show_me_as, privacy, rrule, finishActivity);
						}
					});
					builder.setNegativeButton(parent.getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			    	builder.create().show();
					return template_id_final;
				} else {
					cursor.close();
			        // The name is free, so a new row is inserted.
			        return insertOrUpdate(-1, template_name, calendar_name_and_account, title, start_time,
			        		end_time, duration_days, all_day, location, description, reminder, guests, show_me_as,
			        		privacy, rrule, finishActivity);
				}
			} else {
		        return insertOrUpdate(template_id, template_name, calendar_name_and_account, title, start_time,
		        		end_time, duration_days, all_day, location, description, reminder, guests, show_me_as,
		        		privacy, rrule, finishActivity);
			}
		} catch (Exception e) {
			if(sqlite!=null) {
				sqlite.close();
			}
		}
		return -1;
	}
	
	private long insertOrUpdate(int template_id, final String template_name, final String calendar_name_and_account, final String title, final int start_time, final int end_time, final int duration_days, final int all_day, final String location, final String description, final String reminder, final String guests, final int show_me_as, final int privacy, final String rrule, final boolean finishActivity) {
		// Stays -1 unless insert returns a row id or the update path sets it, which the checks
		// below rely on.
		long result = -1;
		try {
			sqlite = dbHelper.getWritableDatabase();
	        ContentValues values = new ContentValues();
	        values.put("template_name", template_name);
	        values.put("calendar_name_and_account", calendar_name_and_account);
	        values.put("title", title);
	        values.put("start_time", start_time);
	        values.put("end_time", end_time);
	        values.put("duration_days", duration_days);
	        values.put("all_day", all_day);
	        values.put("location", location);
	        values.put("description", description);
	        values.put("reminder", reminder);
	        values.put("guests", guests);
	        values.put("show_me_as", show_me_as);
	        values.put("privacy", privacy);
	        values.put("rrule", rrule);
	        // Every save counts as a use for the "last used" sort; count is not written, so an
	        // update keeps the existing count.
	        values.put("timestamp", System.currentTimeMillis());
	        if (template_id == -1) {
	        	// insert returns the new row id, or -1 on failure.
	        	result = sqlite.insert("templates", null, values);
	        } else {
		        values.put("_id", template_id);
		        // update's affected-row count is not checked, so the update path always reports
		        // the given id as success.
		        result = template_id;
		        sqlite.update("templates", values, "_id="+template_id, null);
	        }
			sqlite.close();
			if (result == -1) {
				Toast.makeText(parent, parent.getString(R.string.save_template_error), Toast.LENGTH_LONG).show();
				return result;
			}
		} catch (Exception e) {
			Toast.makeText(parent, parent.getString(R.string.save_template_error), Toast.LENGTH_LONG).show();
			return result;
		}
		// Reached only if the write did not throw and did not report -1. The parent is then closed with a success toast.
		if (finishActivity) {
			Toast.makeText(parent, parent.getString(R.string.save_template_success), Toast.LENGTH_SHORT).show();
			parent.finish();
		}
		return result;
	}
	
	public void updateStats(int templateId) {
		try {
			sqlite = dbHelper.getWritableDatabase();
			// The subquery reads the row's current count and stores it plus one, e.g. count 3
			// becomes 4, together with the current time.
			sqlite.execSQL("update templates set timestamp=" + System.currentTimeMillis() + ", "
					+ "count=(select count from templates where _id = " + templateId 
					+ ")+1 where _id = " + templateId);
			sqlite.close();
		} catch (Exception e) {}
	}
	
	public Cursor getAllTemplateItems(int sortOrder) {
		String orderByString;
		// 1 sorts by use count with recency as tie-break, 0 by recency only, and any other value
		// alphabetically by name.
		if (sortOrder == 1) {
			// most used first
			orderByString = "count DESC, timestamp DESC";
		} else if (sortOrder == 0) {
			// last used first
			orderByString = "timestamp DESC";
		} else {
			orderByString = "template_name ASC";
		}
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// All columns are fetched; the caller owns the returned cursor and must close it.
			// Returns null on error, which fillData checks for.
			return db.query("templates", null, null, null, null, null, orderByString);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns an Intent filled by putTemplateExtras, or null when no row has that id or the query
	 * fails; the cursor is closed in every case.
	 */
	public Intent getTemplateData(int templateId) {
		Intent intent = new Intent();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("templates", null, "_id="+templateId, null, null, null, null);
			if (cursor.moveToFirst()) intent = putTemplateExtras(intent, cursor);
			else intent = null;
		} catch (Exception e) {
			intent = null;
		} finally {
			if (cursor != null) cursor.close();
		}
		return intent;
	}
	
	public void clear(String table, int rowId) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Deletes only the row whose _id matches; only SQLException is caught here.
			db.delete(table, "_id=" + rowId,  null);
			db.close();
		} catch (SQLException e) {}
	}

	public void clearAll() {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// A null where clause removes every row in the table.
			db.delete("templates", null, null);
			db.close();
		} catch (SQLException e) {}
	}
	
	/**
	 * Reads the cursor's current row, so the caller must position it first. The _id column becomes
	 * the "template_id" extra; every other key matches its column name, and the same keys are
	 * passed to insertTemplate.
	 */
	public static Intent putTemplateExtras(Intent intent, Cursor cursor) {
		intent.putExtra("template_id", cursor.getInt(cursor.getColumnIndex("_id")));
		intent.putExtra("template_name", cursor.getString(cursor.getColumnIndex("template_name")));
		intent.putExtra("calendar_name_and_account", cursor.getString(cursor.getColumnIndex("calendar_name_and_account")));
		intent.putExtra("title", cursor.getString(cursor.getColumnIndex("title")));
		intent.putExtra("start_time", cursor.getInt(cursor.getColumnIndex("start_time")));
		intent.putExtra("end_time", cursor.getInt(cursor.getColumnIndex("end_time")));
		intent.putExtra("duration_days", cursor.getInt(cursor.getColumnIndex("duration_days")));
		intent.putExtra("all_day", cursor.getInt(cursor.getColumnIndex("all_day")));
		intent.putExtra("location", cursor.getString(cursor.getColumnIndex("location")));
		intent.putExtra("description", cursor.getString(cursor.getColumnIndex("description")));
		intent.putExtra("reminder", cursor.getString(cursor.getColumnIndex("reminder")));
		intent.putExtra("guests", cursor.getString(cursor.getColumnIndex("guests")));
		intent.putExtra("show_me_as", cursor.getInt(cursor.getColumnIndex("show_me_as")));
		intent.putExtra("privacy", cursor.getInt(cursor.getColumnIndex("privacy")));
		intent.putExtra("rrule", cursor.getString(cursor.getColumnIndex("rrule")));
		return intent;
	}
	
}
