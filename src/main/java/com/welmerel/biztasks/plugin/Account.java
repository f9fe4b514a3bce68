package com.welmerel.biztasks.plugin;

import android.database.Cursor;

/**
 * One row of the task provider's accounts table, read at the cursor's current position. The type
 * is one of pelronor.bizcal.TasksAccount.TASK_LIST_TYPE_*.
 */
public class Account
{
	private String id;
	private String title;
	private int type;

	public Account(Cursor cursor)
	{
		id = cursor.getString(cursor.getColumnIndexOrThrow("a_id"));
		title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
	}

	public String getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public int getType()
	{
		return type;
	}
}
