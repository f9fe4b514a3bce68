package com.welmerel.biztasks.plugin;

import android.database.Cursor;

/**
 * One row of the task provider's tasklists table, read at the cursor's current position.
 */
public class TaskList
{
	private String id;
	private String owner;
	private String title;
	private int color;
	private boolean visible;
	private boolean favorite;

	public TaskList(Cursor cursor)
	{
		id = cursor.getString(cursor.getColumnIndexOrThrow("tl_id"));
		owner = cursor.getString(cursor.getColumnIndexOrThrow("ownerAccount"));
		title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		color = cursor.getInt(cursor.getColumnIndexOrThrow("list_color"));
		visible = cursor.getInt(cursor.getColumnIndexOrThrow("calendar_visibility")) != 0;
		favorite = cursor.getInt(cursor.getColumnIndexOrThrow("favorite")) != 0;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * The id of the Account the list belongs to.
	 */
	public String getOwner()
	{
		return owner;
	}

	public String getTitle()
	{
		return title;
	}

	public int getColor()
	{
		return color;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public boolean isFavorite()
	{
		return favorite;
	}
}
