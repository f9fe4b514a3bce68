/*
 * Reads and writes tasks, task lists and accounts through a content provider, choosing column
 * names and target URIs by the version code from BizTasksUtil.getVersion. Queries build a
 * selection string with bound arguments, walk the cursor into model objects and then close it.
 * Writes fill ContentValues and call insert, update or delete. Below version 150000, updates go to
 * the main URIs with a timestamp and change flag. At higher versions they go through a second task
 * URI or set a sync flag.
 */
package com.welmerel.biztasks.plugin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class ContentProviderUtil
{
	private static final Uri BASE_URI = Uri.parse("content://com.welmerel.biztasks.taskprovider");
	/**
	 * Each path is appended to the string form of BASE_URI, so every URI sits under the same
	 * authority.
	 */
	private static final Uri TASK_URI = Uri.parse(BASE_URI + "/tasks");
	private static final Uri TASK_CAL_URI = Uri.parse(BASE_URI + "/tasks_copy");
	private static final Uri TASKLIST_URI = Uri.parse(BASE_URI + "/tasklists");
	private static final Uri ACCOUNT_URI = Uri.parse(BASE_URI + "/accounts");

	public static ArrayList getTasks(Context context, String[] lists, long dateBegin, long dateEnd, boolean onlyNeedsAction)
	{
		StringBuilder selectionBuffer;
		// Above 150000 the deletion columns differ; a missing package reports 0 and gets the older
		// column names.
		if (BizTasksUtil.getVersion(context) > 150000)
		{
			selectionBuffer = new StringBuilder("(deleted = 0 AND t_deleted = 0 AND due >= ? AND due <= ?)");
		}
		else
		{
			selectionBuffer = new StringBuilder("(deleted_flag = 0 AND deleted = 0 AND due >= ? AND due <= ?)");
		}
		// Two slots hold the date bounds, and each list ID gets one more slot so it is bound as an
		// argument rather than written into the SQL.
		int selectionArgsCount = 2;
		if (lists != null)
		{
			selectionArgsCount += lists.length;
		}
		String[] selectionArgs = new String[selectionArgsCount];
		selectionArgs[0] = Long.toString(dateBegin);
		selectionArgs[1] = Long.toString(dateEnd);
		if (lists != null)
		{
			selectionBuffer.append(" AND ownerList IN (");
			for (int i = 0; i < lists.length; i++)
			{
				selectionBuffer.append("?");
				// List IDs start at index 2, after the date bounds. For lists {"a","b"} the
				// selection gains " AND ownerList IN (?,?)" and the arguments become begin, end,
				// "a", "b".
				selectionArgs[i + 2] = lists[i];
				// The last element closes the parenthesis instead of adding a comma.
				if (i < lists.length - 1)
				{
					selectionBuffer.append(",");
				}
				else
				{
					selectionBuffer.append(")");
				}
			}
		}
		if (onlyNeedsAction)
		{
			// The status value is a fixed literal, so it needs no bound argument.
			selectionBuffer.append(" AND status = '").append("needsAction").append("'");
		}
		// Rows arrive sorted by due date, then time, then priority, and the output list keeps that
		// order.
		Cursor cursor = context.getContentResolver().query(TASK_URI, null, selectionBuffer.toString(), selectionArgs, "due ASC, time ASC, priority ASC");
		// When there are no rows, isAfterLast is already true, so the loop adds nothing and an
		// empty list is returned.
		cursor.moveToFirst();
		ArrayList output = new ArrayList(cursor.getCount());
		while (!cursor.isAfterLast())
		{
			// Each Task is built from the cursor's current row, which is read before the cursor
			// moves on.
			Task task = new Task(cursor, context);
			output.add(task);
			cursor.moveToNext();
		}
		cursor.close();
		return output;
	}

	public static ArrayList getTasklists(Context context)
	{
		String selections;
		if (BizTasksUtil.getVersion(context) > 150000)
		{
			selections = "tl_deleted = 0";
		}
		else
		{
			selections = "deleted_flag = 0";
		}
		Cursor cursor = context.getContentResolver().query(TASKLIST_URI, null, selections, null, "ownerAccount ASC, title ASC");
		cursor.moveToFirst();
		ArrayList output = new ArrayList(cursor.getCount());
		while (!cursor.isAfterLast())
		{
			TaskList taskList = new TaskList(cursor);
			output.add(taskList);
			cursor.moveToNext();
		}
		cursor.close();
		return output;
	}

	public static Account[] getAccounts(Context context)
	{
		Cursor cursor = context.getContentResolver().query(ACCOUNT_URI, null, null, null, "type ASC, title ASC");
		// The array is sized from the row count before iterating, so each row fills exactly one
		// slot in sort order.
		Account[] output = new Account[cursor.getCount()];
		cursor.moveToFirst();
		int i = 0;
		while (!cursor.isAfterLast())
		{
			output[i] = new Account(cursor);
			i++;
			cursor.moveToNext();
		}
		cursor.close();
		return output;
	}

	public static void copyTask(Context context, String originalTaskId, long dateBegin)
	{
		ContentValues cv = new ContentValues();
		// The insert carries only the source task ID and the new due date; the overload below also
		// sets the time value.
		cv.put("t_id", originalTaskId);
		cv.put("due", dateBegin);
		context.getContentResolver().insert(TASK_CAL_URI, cv);
	}

	public static void copyTask(Context context, String originalTaskId, long dateBegin, int daypart)
	{
		ContentValues cv = new ContentValues();
		cv.put("t_id", originalTaskId);
		cv.put("due", dateBegin);
		cv.put("time", daypart);
		context.getContentResolver().insert(TASK_CAL_URI, cv);
	}

	public static void updateTask(Context context, String originalTaskId, long dateBegin, int dayOfWeek, int newDaypart, int daysBefore)
	{
		// Below 150000 the change goes to the main task URI with an update timestamp and change
		// flag. Otherwise it goes to the second URI, and the days-before value is stored as well.
		if (BizTasksUtil.getVersion(context) < 150000)
		{
			ContentValues cv = new ContentValues();
			cv.put("updated", System.currentTimeMillis());
			cv.put("updated_flag", 1);
			cv.put("due", dateBegin);
			cv.put("duedate_dayofweek", dayOfWeek);
			// The reminder is derived from the new due date, day part and days-before offset; see
			// calculateReminder.
			cv.put("reminder", calculateReminder(dateBegin, newDaypart, daysBefore));
			cv.put("time", newDaypart);
			String[] args = new String[] { originalTaskId };
			context.getContentResolver().update(TASK_URI, cv, "t_id = ?", args);
		}
		else
		{
			ContentValues cv = new ContentValues();
			cv.put("due", dateBegin);
			cv.put("duedate_dayofweek", dayOfWeek);
			cv.put("time", newDaypart);
			cv.put("daysbefore", daysBefore);
			cv.put("reminder", calculateReminder(dateBegin, newDaypart, daysBefore));
			String[] args = new String[] { originalTaskId };
			context.getContentResolver().update(TASK_CAL_URI, cv, "t_id = ?", args);
		}
	}

	/**
	 * status is stored as text, needsAction when true and completed otherwise.
	 */
	public static void updateTask(Context context, String originalTaskId, boolean needsAction)
	{
		ContentValues cv = new ContentValues();
		// The ID is written into the values as well as used in the selection.
		cv.put("t_id", originalTaskId);
		cv.put("status", needsAction ? "needsAction" : "completed");
		String[] args = new String[] { originalTaskId };
		context.getContentResolver().update(TASK_CAL_URI, cv, "t_id = ?", args);
	}

	public static void deleteTask(Context context, String originalTaskId)
	{
		// Older versions only mark the row deleted and flag it as updated; newer ones issue a real
		// delete on the second task URI.
		if (BizTasksUtil.getVersion(context) < 150000)
		{
			ContentValues cv = new ContentValues();
			cv.put("deleted", 1);
			cv.put("updated", System.currentTimeMillis());
			cv.put("deleted_flag", 1);
			String[] args = new String[] { originalTaskId };
			context.getContentResolver().update(TASK_URI, cv, "t_id = ?", args);
		}
		else
		{
			String[] args = new String[] { originalTaskId };
			context.getContentResolver().delete(TASK_CAL_URI, "t_id = ?", args);
		}
	}

	public static void changeFavoriteList(Context context, String listId, boolean favorite)
	{
		// Same version split as the task methods: a timestamp plus updated_flag for old versions,
		// tl_sync_flag for new ones.
		if (BizTasksUtil.getVersion(context) < 150000)
		{
			ContentValues cv = new ContentValues();
			cv.put("favorite", (favorite ? 1 : 0));
			cv.put("updated", System.currentTimeMillis());
			cv.put("updated_flag", 1);
			String[] args = new String[] { listId };
			context.getContentResolver().update(TASKLIST_URI, cv, "tl_id = ?", args);
		}
		else
		{
			ContentValues cv = new ContentValues();
			cv.put("favorite", (favorite ? 1 : 0));
			cv.put("tl_sync_flag", 1);
			String[] args = new String[] { listId };
			context.getContentResolver().update(TASKLIST_URI, cv, "tl_id = ?", args);
		}
	}

	public static void changeVisibleList(Context context, String listId, boolean visible)
	{
		if (BizTasksUtil.getVersion(context) < 150000)
		{
			ContentValues cv = new ContentValues();
			cv.put("calendar_visibility", (visible ? 1 : 0));
			cv.put("updated", System.currentTimeMillis());
			cv.put("updated_flag", 1);
			String[] args = new String[] { listId };
			context.getContentResolver().update(TASKLIST_URI, cv, "tl_id = ?", args);
		}
		else
		{
			ContentValues cv = new ContentValues();
			cv.put("calendar_visibility", (visible ? 1 : 0));
			cv.put("tl_sync_flag", 1);
			String[] args = new String[] { listId };
			context.getContentResolver().update(TASKLIST_URI, cv, "tl_id = ?", args);
		}
	}

	public static void changeVisibleAllLists(Context context, boolean visible)
	{
		if (BizTasksUtil.getVersion(context) < 150000)
		{
			ContentValues cv = new ContentValues();
			cv.put("calendar_visibility", (visible ? 1 : 0));
			cv.put("updated", System.currentTimeMillis());
			cv.put("updated_flag", 1);
			// A null selection updates every task list row.
			context.getContentResolver().update(TASKLIST_URI, cv, null, null);
		}
		else
		{
			ContentValues cv = new ContentValues();
			cv.put("calendar_visibility", (visible ? 1 : 0));
			cv.put("tl_sync_flag", 1);
			context.getContentResolver().update(TASKLIST_URI, cv, null, null);
		}
	}

	public static void changeListTitleColor(Context context, String listId, String title, int color)
	{
		if (BizTasksUtil.getVersion(context) < 150000)
		{
			ContentValues cv = new ContentValues();
			cv.put("title", title);
			cv.put("list_color", color);
			cv.put("updated", System.currentTimeMillis());
			cv.put("updated_flag", 1);
			String[] args = new String[] { listId };
			context.getContentResolver().update(TASKLIST_URI, cv, "tl_id = ?", args);
			ContentValues cv2 = new ContentValues();
			cv2.put("listcolor", color);
			// The same list ID in args matches tasks by ownerList, so their stored colour follows
			// the list's new colour; the newer branch changes only the list row.
			context.getContentResolver().update(TASK_URI, cv2, "ownerList = ?", args);
		}
		else
		{
			ContentValues cv = new ContentValues();
			cv.put("title", title);
			cv.put("list_color", color);
			cv.put("tl_sync_flag", 1);
			String[] args = new String[] { listId };
			context.getContentResolver().update(TASKLIST_URI, cv, "tl_id = ?", args);
		}
	}

	public static void requestSync(Context context)
	{
		if (BizTasksUtil.getVersion(context) < 150000)
		{
			android.accounts.Account xAccount = null;
			Bundle extras = new Bundle();
			// The manual and expedited extras ask the sync framework to run this request ahead of
			// queued ones, regardless of automatic sync settings.
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			ContentResolver.requestSync(xAccount, "com.welmerel.biztasks.taskprovider", extras);
		}
		else
		{
			android.accounts.Account account = new android.accounts.Account("Business Tasks", "com.welmerel.biztasks");
			Bundle bundle = new Bundle();
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			ContentResolver.requestSync(null, "com.welmerel.biztasks.taskprovider", bundle);
		}
	}

	/**
	 * Returns a reminder time in epoch milliseconds. It returns 0 when remindTime is null or
	 * Long.MAX_VALUE, daypart is -1 or daysBefore is -1000.
	 */
	private static long calculateReminder(Long remindTime, int daypart, int daysBefore)
	{
		if (remindTime != null && remindTime != Long.MAX_VALUE && daypart != -1 && daysBefore != -1000)
		{
			Calendar calOld = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calOld.setTimeInMillis(remindTime);
			Calendar calNew = Calendar.getInstance();
			// The calendar date is read in UTC and set on a default-time-zone calendar, so the
			// same day is kept while the clock fields are replaced below.
			calNew.set(calOld.get(Calendar.YEAR), calOld.get(Calendar.MONTH), calOld.get(Calendar.DAY_OF_MONTH));
			// Offsets under 31 count days, 365 counts one year, and other values count whole
			// months through daysBefore / 31: 62 goes back two months, 45 goes back one.
			if (daysBefore < 31)
			{
				calNew.add(Calendar.DAY_OF_YEAR, daysBefore * -1);
			}
			else if (daysBefore == 365)
			{
				calNew.add(Calendar.YEAR, -1);
			}
			else
			{
				calNew.add(Calendar.MONTH, (daysBefore / 31) * -1);
			}
			// daypart is minutes after midnight, so 570 sets 09:30.
			calNew.set(Calendar.HOUR_OF_DAY, daypart / 60);
			calNew.set(Calendar.MINUTE, daypart % 60);
			// set(year, month, day) kept the current clock time, so seconds and milliseconds are
			// zeroed to land exactly on the minute.
			calNew.set(Calendar.SECOND, 0);
			calNew.set(Calendar.MILLISECOND, 0);
			return calNew.getTimeInMillis();
		}
		return 0;
	}
}
