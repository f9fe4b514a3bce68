package com.welmerel.biztasks.plugin;

import android.content.Context;
import android.database.Cursor;

/**
 * One row of the task provider's tasks table, read at the cursor's current position. due is the
 * due day (Long.MAX_VALUE for none), time the minutes after midnight (-1 for none). Providers
 * older than version 150000 have no daysbefore column; it then reads as -1000, no reminder day.
 */
public class Task
{
	private String id;
	private long rowId;
	private String title;
	private String notes;
	private long due;
	private int time;
	private String status;
	private int listColor;
	private long reminder;
	private String ownerList;
	private int priority;
	private int daysBefore;

	public Task(Cursor cursor, Context context)
	{
		id = cursor.getString(cursor.getColumnIndexOrThrow("t_id"));
		rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		notes = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
		due = cursor.getLong(cursor.getColumnIndexOrThrow("due"));
		time = cursor.getInt(cursor.getColumnIndexOrThrow("time"));
		status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
		listColor = cursor.getInt(cursor.getColumnIndexOrThrow("listcolor"));
		reminder = cursor.getLong(cursor.getColumnIndexOrThrow("reminder"));
		ownerList = cursor.getString(cursor.getColumnIndexOrThrow("ownerList"));
		priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
		int daysBeforeIndex = cursor.getColumnIndex("daysbefore");
		daysBefore = daysBeforeIndex == -1 ? -1000 : cursor.getInt(daysBeforeIndex);
	}

	public String getId()
	{
		return id;
	}

	public long getRowId()
	{
		return rowId;
	}

	public String getTitle()
	{
		return title;
	}

	public String getNotes()
	{
		return notes;
	}

	public long getDue()
	{
		return due;
	}

	public int getTime()
	{
		return time;
	}

	public String getStatus()
	{
		return status;
	}

	public int getListColor()
	{
		return listColor;
	}

	public long getReminder()
	{
		return reminder;
	}

	public String getOwnerList()
	{
		return ownerList;
	}

	public int getPriority()
	{
		return priority;
	}

	public int getDaysBefore()
	{
		return daysBefore;
	}
}
