/*
 * Stores and queries the title and location history tables through OpenDBHelper. Callers must call
 * initDB before the query and delete methods, which use dbHelper directly; the two background
 * tasks call it themselves and close the helper when done. An insert either records one title and
 * location or loads many items from chosen calendars, and both ways raise a usage count and update
 * the timestamp for each distinct text. The static auto-fill flags are set while a calendar fill
 * runs, and the list and setup screens read them to block conflicting actions.
 */
package pelronor.bizcal;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class HistoryManager {

	private Context context;
	private OpenDBHelper dbHelper;
	/**
	 * One flag per table; each is set on the calling thread when a FillHistoryTask is built and
	 * cleared in its onPostExecute.
	 */
	public static boolean auto_fill_running_title = false;
	public static boolean auto_fill_running_location = false;
	
	public HistoryManager(Context context)
	{
		this.context = context;
	}
	
	public void initDB()
	{
		if (this.dbHelper == null)
			this.dbHelper = new OpenDBHelper(context);
	}
	
	public void closeDB()
	{
		try{
			if (dbHelper != null)
				dbHelper.close();
		}
		catch(Exception ex){}
	}
	
	public void insertTitleAndLocation(final String title, final String location)
	{
		InsertTask task = new InsertTask(title, location);
		task.execute(0);
	}
	
	private class InsertTask extends AsyncTask<Integer, Integer, Integer> 
	{  
		private String title;
		private String location;

		public InsertTask(String title, String location)
		{
			super();
			this.title = title;
			this.location = location;
		}
		
		@Override
		protected Integer doInBackground(Integer... args) {
			initDB();
			try
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// An empty title or location is skipped, so either table can be updated alone.
				if (title.length() > 0)
					db.execSQL("INSERT OR REPLACE INTO history_title (content, timestamp, count, _id) VALUES (?, " + System.currentTimeMillis() + ", " +
											"(select count from history_title where content = ?)+1, " +
											"(select _id from history_title where content = ?));",
											new Object[] { title, title, title });
				
				if (location.length() > 0)
					db.execSQL("INSERT OR REPLACE INTO history_location (content, timestamp, count, _id) VALUES (?, " + System.currentTimeMillis() + ", " +
											"(select count from history_location where content = ?)+1, " +
											"(select _id from history_location where content = ?));",
											new Object[] { location, location, location });
				
				db.close();
			}
			catch(SQLException ex)
			{
				return null;
			}
			closeDB();
			return null;
		}  
	}

	public Cursor getAllHistoryItems(String table, int sort_order, String filter)
	{
		try
		{
			String where_clause = filter;
			String[] where_args = null;
			// A null or empty filter passes through as the where clause, which means no filtering;
			// otherwise rows match by prefix, with the exact text excluded.
			if (filter != null && filter.length() > 0)
			{
				where_clause = "content LIKE ? and content != ?";
				where_args = new String[] { filter + "%", filter };
			}
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        // Sort orders: 0 newest first, 1 most used then newest, 2 alphabetical ignoring case,
	        // any other value unsorted.
	        if (sort_order == 0)
	        	return db.query(table, new String[] { "_id", "content", "timestamp" }, where_clause, where_args, null, null, "timestamp DESC");
	        else if (sort_order == 1)
	        	return db.query(table, new String[] { "_id", "content", "timestamp", "count" }, where_clause, where_args, null, null, "count DESC, timestamp DESC");
	        else if (sort_order == 2)
	        	return db.query(table, new String[] { "_id", "content" }, where_clause, where_args, null, null, "content COLLATE NOCASE ASC");
	        else
	        	return db.query(table, new String[] { "_id", "content" }, where_clause, where_args, null, null, null);
		}
		catch(Exception ex)
		{
			// Any failure, including a call made before initDB, returns null instead of throwing.
			return null;
		}
	}

	public void clearAll(String table)
	{
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// An empty where clause deletes every row of the table.
			db.delete(table, "", null);
			db.close();
		}
		catch(SQLException ex)
		{
		}
	}
	
	/**
	 * Writes back what SettingsImportExport.exportHistory read: index 0 the title history, index 1
	 * the location history, each item with its content, timestamp and count. A failed item is
	 * skipped.
	 */
	public void insertBackup(List<SettingsExportData.ExportHistoryItem>[] history)
	{
		String[] tables = { "history_title", "history_location" };
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Only as many lists as there are table names are read; any extra lists are ignored.
			for (int i = 0; i < history.length && i < tables.length; i++)
			{
				for (SettingsExportData.ExportHistoryItem item : history[i])
				{
					try{
					db.execSQL("INSERT INTO " + tables[i] + " (content, timestamp, count) VALUES (?, ?, ?);",
											new Object[] { item.getContent(), Long.parseLong(item.getTimestamp()), Integer.parseInt(item.getCount()) });
					} catch(Exception ex){}
				}
			}
			db.close();
		}
		catch(SQLException ex)
		{
		}
	}
	
	public void clear(String table, String content)
	{
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Removes every row whose content equals the text exactly.
			db.delete(table, "content=?", new String[] { content });
			db.close();
		}
		catch(SQLException ex)
		{
		}
	}
	
	public void autoFillHistory(int request_code, ArrayList cals)
	{
		FillHistoryTask task = new FillHistoryTask(request_code, cals, context);
		task.execute(0);
	}
	private class FillHistoryTask extends AsyncTask<Integer, Integer, Integer> 
	{  
		private int request_code;
		private String table;
		private ArrayList cals;
		private Context context;

		public FillHistoryTask(int request_code, ArrayList cals, Context context)
		{
			super();
			this.request_code = request_code;
			this.cals = cals;
			this.context = context;
			if (request_code == 5)
			{
				table = "history_title";
				auto_fill_running_title = true;
			}
			else
			{
				table = "history_location";
				auto_fill_running_location = true;
			}
		}
		
		@Override
		protected Integer doInBackground(Integer... args) {
			// Calendar entries are loaded on the background thread before the database is opened.
			ArrayList<String> list = CalendarEntries.loadHistoryItems(cals, request_code, context);
			initDB();
			try
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				for (String item: list)
				{
					// Entries are trimmed first, so texts that differ only in surrounding spaces
					// merge into one row with a higher count.
					item = item.trim();
					try{
					// A failing insert skips only that entry; the rest of the list is still
					// written.
					db.execSQL("INSERT OR REPLACE INTO " + table + " (content, timestamp, count, _id) VALUES (?, " + System.currentTimeMillis() + ", " +
											"(select count from " + table + " where content = ?)+1, " +
											"(select _id from " + table + " where content = ?));",
											new Object[] { item, item, item });
					} catch(Exception ex){}
				}
				db.close();
			}
			catch(SQLException ex)
			{
			}
			closeDB();
			return null;
		}  

		@Override
		protected void onPostExecute(Integer result) 
		{
			// Runs on the UI thread after doInBackground, whether or not the inserts succeeded, so
			// the screens see the fill as over.
			if (request_code == 5)
				auto_fill_running_title = false;
			else
				auto_fill_running_location = false;
		}  
	}
}
