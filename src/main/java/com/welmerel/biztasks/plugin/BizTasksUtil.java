/*
 * Builds explicit intents that open activities in another installed package, and reads that
 * package's version code. The task intents share one builder that sets a clear-top flag, the
 * launcher category and optional owner and list extras. Each public task method then adds its own
 * action, a task extra and a close flag. getVersion returns 0 when the package is missing, and
 * ContentProviderUtil compares that value to choose its column set.
 */
package com.welmerel.biztasks.plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public abstract class BizTasksUtil
{

	static PackageInfo getBizTasksPackageInfo(Context context)
	{
		try
		{
			// Flags of 0 request no extra package details; a missing package ends in the catch
			// below and yields null.
			return context.getPackageManager().getPackageInfo("com.welmerel.biztasks", 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	public static int getVersion(Context context)
	{
		PackageInfo bizTasksPackageInfo = getBizTasksPackageInfo(context);
		if (bizTasksPackageInfo != null)
		{
			return bizTasksPackageInfo.versionCode;
		}
		else
		{
			// Zero is returned when the package is not installed, so the version checks in
			// ContentProviderUtil take their older branch.
			return 0;
		}
	}

	private static Intent getOpenAppIntent(String action, String owner, String list)
	{
		Intent intent = new Intent(action);
		// Clear-top brings an existing instance of the target activity forward and finishes the
		// activities above it in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setComponent(ComponentName.unflattenFromString("com.welmerel.biztasks/com.welmerel.biztasks.ui.TaskListActivity"));
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		if (owner != null)
		{
			intent.putExtra("extraowner", owner);
		}
		if (list != null)
		{
			intent.putExtra("extralist", list);
		}
		return intent;
	}

	private static Intent getOpenAppIntent(String action)
	{
		return getOpenAppIntent(action, null, null);
	}

	public static Intent getCreateTaskIntent(long dueDate)
	{
		Intent intent = getOpenAppIntent("createtask_cal");
		// Unlike the other task intents, the task extra here is a long due date rather than a
		// string ID.
		intent.putExtra("extratask", dueDate);
		intent.putExtra("extraclose", true);
		return intent;
	}

	public static Intent getCopyTaskIntent(Context context, String originalTaskId)
	{
		Intent intent = getOpenAppIntent("copytask_cal");
		intent.putExtra("extratask", originalTaskId);
		intent.putExtra("extraclose", true);
		return intent;
	}

	public static Intent getEditTaskIntent(Context context, String taskId)
	{
		Intent intent = getOpenAppIntent("edittask_cal");
		intent.putExtra("extratask", taskId);
		intent.putExtra("extraclose", true);
		return intent;
	}

	public static Intent getViewTaskIntent(Context context, String taskId)
	{
		Intent intent = getOpenAppIntent("viewtask_cal");
		intent.putExtra("extratask", taskId);
		intent.putExtra("extraclose", true);
		return intent;
	}

	public static Intent getOpenSettingsIntent()
	{
		// No action is set; the explicit component alone selects the settings activity.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setComponent(ComponentName.unflattenFromString("com.welmerel.biztasks/com.welmerel.biztasks.preferences.SettingsActivity"));
		return intent;
	}
}
