/*
 * Shows a dialog-sized form that either creates or edits a local calendar, creates the birthday
 * calendar, or renames a synced calendar or a task list, depending on the launching intent's
 * extras. onCreate reads those extras, loads the item being edited, and fills the name field, the
 * color spinner and the time-zone spinner. saveAndFinish then writes the result to the calendar
 * provider, to Settings overrides or to the task-list provider, and hands the chosen values back
 * in the shared result intent. Static helpers insert, update or re-type local calendar rows
 * through the provider's sync-adapter URI, and the delete path removes a local calendar after a
 * confirmation dialog.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.biztasks.plugin.ContentProviderUtil;
import com.welmerel.biztasks.plugin.TaskList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import pelronor.bizcal.themes.ThemeActivity;

public class LocalCalendarActivity extends ThemeActivity
{
	private EditText calName;
	private Spinner calColor;
	private Spinner timeZoneSpinner;
	private boolean createBirthdayCal;
	/**
	 * Result intent shared by saveAndFinish and the birthday dialog's dismiss listener, so extras
	 * put during saving still reach the caller when finishing is delayed.
	 */
	private Intent intent = new Intent();
	private String edit_id;
	/**
	 * Stays false unless item_type is 0, where the extra defaults to true.
	 */
	private boolean is_local_calendar;
	/**
	 * True when the edited local calendar is the stored birthday calendar, so updating it keeps
	 * the read-only birthday settings.
	 */
	private boolean editBirthdayCal = false;
	private Birthday birthday;
	private Settings settings;
	/**
	 * 0 for a calendar, 1 for a task list; any other value loads nothing to edit.
	 */
	private int item_type;
	private DisplayList edit_item;
	/**
	 * Public and static; it is created in saveAndFinish but not shown there, and the activity
	 * finishes only when it is dismissed.
	 */
	public static ProgressDialog birthdayDialog;
	
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		applyTheme(this, R.layout.local_calendar_activity, 0);
		settings = Settings.getInstance(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		// The window is 90% of the screen width, e.g. 1080 px wide gives 972 px.
		wmlp.width = Math.round(0.9f * dm.widthPixels);
		initSaveCancelButtons();
		Intent i = getIntent();
		createBirthdayCal = i.getBooleanExtra("BirthdayCal", false);
		item_type = i.getIntExtra("item_type", 0);
		edit_id = i.getStringExtra("item_id");

		switch (item_type) {
			case 0:
				is_local_calendar = i.getBooleanExtra("is_local_calendar", true);
				if (edit_id != null) {
					edit_item = getCalendarWithUneditedColorById(edit_id);
					// The cast holds because item_type 0 only ever stores a CalendarClass here.
					if (edit_item != null && settings.hasCustomColor(edit_item.getID())) {
						((CalendarClass) edit_item).setCustomColor(true);
						edit_item.setColor(settings.getCustomColor(edit_item.getID()));
					}
				}
				break;
			case 1:
				List<TaskList> tasklists = ContentProviderUtil.getTasklists(this);
				for (TaskList entry : tasklists) {
					// If no task list has this id, edit_item stays null and saving changes
					// nothing.
					if (entry.getId().equals(edit_id)) {
						edit_item = new TaskListClass(entry.getTitle(), entry.getOwner(), entry.getOwner(), entry.getId(), entry.getColor(), entry.isVisible(), 0);
						break;
					}
				}
				break;
		}

		calName = (EditText) findViewById(R.id.calName);
		calColor = (Spinner) findViewById(R.id.calendarColorSpinner);
		ColorAdapter colorAdapter = new ColorAdapter(this, 2, true);
		// Position 0 of the color spinner holds the default color, and saveAndFinish treats any
		// other position as a custom color.
		if (is_local_calendar)
		{
			colorAdapter.setFirstValue(Color.parseColor("#1F753C"));
		}
		else if (edit_item != null) {
			switch (item_type) {
				case 0:
					colorAdapter.setFirstValue(((CalendarClass) edit_item).getThemedDefaultColor(this));
					break;
				case 1:
					findViewById(R.id.calendar_color_layout).setVisibility(View.GONE);
					((TextView) findViewById(R.id.name_label)).setText(R.string.task_list_name);
					break;
			}
		}
		calColor.setAdapter(colorAdapter);

		if (!createBirthdayCal)
		{
			TextView tv = (TextView) findViewById(R.id.other_calendars_hint);
			String hintText = getString(R.string.other_calendars_hint);
			SpannableString spanText = new SpannableString(hintText);
			spanText.setSpan(new UnderlineSpan(), 0, spanText.length(), 0);
			tv.setText(spanText);
			tv.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					showHelp();
				}
	
			});
		}
		else
		{
			findViewById(R.id.calendar_details_subheadline).setVisibility(View.GONE);
			((TextView) findViewById(R.id.create_local_calendar_headline)).setText(R.string.create_bday_cal_headline);
			findViewById(R.id.local_calendar_hint_layout).setVisibility(View.GONE);
		}

		// saveAndFinish uses the spinner position as an index into the timezone_values array, so
		// this list must keep the same order as that array.
		String[] timezones = CalendarUtils.getLimitNumberOfTimeZones(this, false);
		List<String> tzList = new LinkedList<String>();
		for (int j = 0; j < timezones.length; j++)
			tzList.add(timezones[j]);
		ArrayAdapter<String> tzAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner, tzList);
		tzAdapter.setDropDownViewResource(R.layout.simple_dropdown_spinner);	
		timeZoneSpinner = (Spinner) findViewById(R.id.calendarTimezoneSpinner);
		timeZoneSpinner.setAdapter(tzAdapter);
		
		if (edit_item != null)
		{
			calName.setText(edit_item.getName());
			calName.setSelection(calName.getText().length());
			
			if (item_type == 0) {
				// A synced calendar without an override stays on position 0, its themed default
				// color.
				if (((CalendarClass) edit_item).hasCustomColor() || is_local_calendar)
					calColor.setSelection(colorAdapter.getPos(edit_item.getColor()));

				timeZoneSpinner.setSelection(CalendarUtils.getTimeZonePosition(((CalendarClass) edit_item).getTimezone(), this, true));
			}
			String title;

			findViewById(R.id.local_calendar_hint_layout).setVisibility(View.GONE);
			if (is_local_calendar) {
				title = getString(R.string.edit_local_calendar);
				findViewById(R.id.delete_button_layout).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.delete_button)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						deleteLocalCalendar((CalendarClass) edit_item);
					}
				});
				birthday = Birthday.getInstance(this);

				// edit_id is non-null here, because edit_item was only loaded from it.
				if (edit_id.equals(String.valueOf(birthday.getCalID())))
					editBirthdayCal = true;
			} else {
				title = (item_type == 0) ? getString(R.string.edit_calendar) : getString(R.string.edit_tasklist);
				// Synced calendars and task lists keep their own zone, so the zone row is hidden.
				findViewById(R.id.calendarTimezoneLayout).setVisibility(View.GONE);
			}

			((TextView) findViewById(R.id.create_local_calendar_headline)).setText(title);
			findViewById(R.id.calendar_details_subheadline).setVisibility(View.GONE);
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			// Position 0 counts as not found, so a zone that maps to the first entry also falls
			// through to the offset search below.
			int pos = CalendarUtils.getTimeZonePosition(cal.getTimeZone().getID(), this, true);
			if (pos != 0 && pos < timeZoneSpinner.getCount())
				timeZoneSpinner.setSelection(pos);
			else
			{
				// fall back to the first listed zone with the same raw offset
				int offset = cal.getTimeZone().getRawOffset();
				String[] values = getResources().getStringArray(R.array.timezone_values);
				// For example, a device zone one hour ahead of UTC without DST has raw offset
				// 3600000, and the first array entry with that same raw offset is picked; daylight
				// saving is ignored.
				for (int index = 0; index < values.length; index++)
				{
					TimeZone tz = TimeZone.getTimeZone(values[index]);
					if (tz.getRawOffset() == offset)
					{
						pos = index;
						break;
					}
				}
				// The bounds check matters because the spinner may list fewer zones than
				// timezone_values.
				if (pos != 0 && pos < timeZoneSpinner.getCount())
					timeZoneSpinner.setSelection(pos);
			}
		}
	}

	/**
	 * An empty name only shows a toast and keeps the form open; otherwise the data is saved and
	 * the result returned.
	 */
	public void saveAndFinish()
	{
		birthday = Birthday.getInstance(this);
		String title = calName.getText().toString();
		String timezone = getResources().getStringArray(R.array.timezone_values)[timeZoneSpinner.getSelectedItemPosition()];
		if (title != null && title.length() > 0)
		{
			boolean showAddingCalendarToast = false;
			// Each spinner item is the color itself as an Integer.
			int pickedColor = (Integer) calColor.getSelectedItem();
			String id = edit_id;

			if (is_local_calendar)
			{
				intent.putExtra("calendar_time_zone", timezone);
				if (createBirthdayCal)
				{
					// Inserts a read-only birthday calendar without toasts; edit_id is passed, so
					// an existing id would update that row instead.
					long newId = createLocalCalendar(title, pickedColor, timezone, edit_id, false, this, true);
					id = String.valueOf(newId);
					
					Birthday.getInstance(this).updateAlarm();
					birthday.saveBirthdayCalId(newId);
					// the activity is finished when the progress dialog gets dismissed
					showAddingCalendarToast = true;
					
					birthdayDialog = new ProgressDialog(this);
					birthdayDialog.setMessage(getString(R.string.birthday_calendar_create));
					birthdayDialog.setCancelable(false);
					birthdayDialog.setTitle(getString(R.string.birthday));
					birthdayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface arg0) {
							setResult(RESULT_OK, intent);
							finish();
						}
					});
					// The refresh service gets the "dialog" flag, and the activity finishes once
					// birthdayDialog is dismissed.
					Intent serviceIntent = new Intent(this, BirthdayEntriesRefreshService.class);
					serviceIntent.putExtra("dialog", true);
					BirthdayEntriesRefreshService.enqueueWork(this, serviceIntent);
				}
				else
				{
					// With no edit_id this inserts a new calendar, otherwise it updates that row;
					// editBirthdayCal keeps the birthday calendar read-only on update.
					id = String.valueOf(createLocalCalendar(title, pickedColor, timezone, edit_id, true, this, editBirthdayCal));
				}
			}
			else if (edit_item != null)
			{
				switch (item_type) {
					case 0:
						// The color is saved as custom only when a non-default position is
						// selected.
						settings.saveCalendarColor(edit_id, pickedColor, calColor.getSelectedItemPosition() != 0);
						// The name is flagged custom only when the trimmed title differs from the
						// provider's original name.
						settings.saveCalendarName(edit_id, title, !title.trim().equals(((CalendarClass) edit_item).getOriginalName().trim()));
						break;
					case 1:
						// The task list is renamed only when its title changed, and its existing
						// color is passed through unchanged.
						if (!title.trim().equals(edit_item.getName().trim()))
							ContentProviderUtil.changeListTitleColor(this, edit_item.getID(), title, edit_item.getColor());
						break;
				}
			}
			// id is edit_id for synced edits, or the local calendar's id, which is "-1" when the
			// insert failed.
			intent.putExtra("item_id", id);
			intent.putExtra("item_name", title);
			intent.putExtra("item_color", pickedColor);
			intent.putExtra("item_type", item_type);

			if (item_type == 0) {
				boolean hasCustomColor = calColor.getSelectedItemPosition() != 0;
				intent.putExtra("has_custom_color", hasCustomColor);
				intent.putExtra("is_local_calendar", is_local_calendar);
			}
			
			if (!showAddingCalendarToast)
			{
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		else
		{
			Toast.makeText(LocalCalendarActivity.this, getString(R.string.enter_calendar_name), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds the calendar row values once and either inserts a new row when id is null or empty,
	 * or updates the row whose _ID equals id. It returns the new or existing id, or -1 when the
	 * insert throws. The update path parses id, so a non-numeric id throws.
	 */
	private static long createLocalCalendar(String displayName, int pickedColor, String timezone, String id, boolean showMessages, Context c, boolean isBirthdayCalendar)
	{
		ContentValues cv = new ContentValues();
		cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
		cv.put(CalendarContract.Calendars.NAME, displayName);
		cv.put(CalendarContract.Calendars.CALENDAR_COLOR, pickedColor);
		cv.put(CalendarContract.Calendars.ACCOUNT_NAME, c.getString(R.string.local_account_name));
		String accountType;
		// On devices whose manufacturer string contains this token, a vendor account type replaces
		// the platform's local type; the same type goes into both the values and the URI.
		if (Build.MANUFACTURER.contains("HTC"))
			accountType = "com.htc.pcsc";
		else
			accountType = CalendarContract.ACCOUNT_TYPE_LOCAL;
		cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
		if (isBirthdayCalendar)
		{
			// birthday calendars are marked by a fixed sync id and are read-only
			cv.put(CalendarContract.Calendars._SYNC_ID, 987);
			cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_READ);
		}
		else
		{
			cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_ROOT);
		}
		cv.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timezone);
		cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, "phone");

		Uri uri = CalendarContract.Calendars.CONTENT_URI;
		// Writing account columns of Calendars rows goes through the provider as a sync adapter,
		// which needs the caller flag plus matching account name and type in the URI.
		uri = uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, c.getString(R.string.local_account_name)).appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build();
		long newId = -1;
		if (id == null || id.length() <= 0)
		{
			try
			{
				Uri addedUri = c.getContentResolver().insert(uri, cv);
				// The new id is the last path segment of the inserted row's URI; any exception
				// leaves newId at -1.
				newId = Long.parseLong(addedUri.getLastPathSegment());
				if (showMessages)
					Toast.makeText(c, c.getString(R.string.local_calendar_created), Toast.LENGTH_SHORT).show();
			}
			catch (Exception e)
			{
				if (showMessages)
				{
					Toast.makeText(c, c.getString(R.string.error_creating_local_calendar), Toast.LENGTH_LONG).show();
					Toast.makeText(c, c.getString(R.string.error_creating_local_calendar), Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		{
			newId = Long.parseLong(id);
			c.getContentResolver().update(uri, cv, CalendarContract.Calendars._ID + "=" + newId, null);
		}
		return newId;
	}
	
	/**
	 * Creates a calendar named after Build.PRODUCT, with the default green, the device time zone,
	 * full access and no toasts, only when no calendar with that display name exists yet.
	 */
	public static void createLocalCalendarForKindleFire(Activity act)
	{
		String title = Build.PRODUCT;
		if (reallyCreateCalendar(act, title))
		{
			createLocalCalendar(title, Color.parseColor("#1F753C"), TimeZone.getDefault().getID(), null, false, act, false);
		}
	}
	
	/**
	 * Unlike the helper above, this does not check for an existing calendar of the same name, and
	 * the new calendar is read-only.
	 */
	public static long createLocalCalendarForBirthdays(Context context, String calName)
	{
		return createLocalCalendar(calName, Color.parseColor("#1F753C"), TimeZone.getDefault().getID(), null, false, context, true);
	}
	
	/**
	 * Returns true when no calendar row has exactly this display name.
	 */
	private static boolean reallyCreateCalendar(Activity act, String title)
	{
		Cursor cur = act.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]
		{ CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME }, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + "=?", new String[] { title }, null);
		boolean noneFound = (cur.getCount() == 0);
		cur.close();
		return noneFound;
	}
	
	/**
	 * Builds a confirmation message that first warns about contained events, e.g. 3 events give
	 * the formatted count line, a blank line, then the delete question ending in the calendar's
	 * name. Only a positive answer deletes.
	 */
	private void deleteLocalCalendar(final CalendarClass local_cal)
	{
		int eventCount = CalendarEntries.getEventCountForCalendar(Long.parseLong(local_cal.getID()), this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		String warning = "";
		if (eventCount > 0)
		{
			warning += String.format(getString(R.string.calendar_contains_events), eventCount) + "\n\n";
			builder.setTitle(R.string.warning);
		}
		warning += getString(R.string.delete_calendar_confirm) + " " + local_cal.getName() + "?";
		
		builder.setMessage(warning);
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				deleteCalendarICS(local_cal.getID());
			}
		});
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		builder.show();
	}

	private void deleteCalendarICS(String id)
	{
		// birthday is set in onCreate before the delete button is wired, so it is non-null here;
		// the stored birthday id is dropped before the row is deleted.
		birthday.removeBirthdayCalId(id);
		Uri uri = CalendarContract.Calendars.CONTENT_URI;
		uri = uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, getString(R.string.local_account_name)).build();
		// Chooses the account type the same way createLocalCalendar does, so the delete matches
		// how the row was created.
		if (Build.MANUFACTURER.contains("HTC"))
			uri = uri.buildUpon().appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.htc.pcsc").build();
		else
			uri = uri.buildUpon().appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
		long calId = Long.parseLong(id);
		getContentResolver().delete(uri, CalendarContract.Calendars._ID + "=" + calId, null);
		// The caller receives only calendar_deleted and no item extras.
		Intent lintent = new Intent();
		lintent.putExtra("calendar_deleted", true);
		setResult(RESULT_OK, lintent);
		finish();
	}

	/**
	 * Moves every calendar of the local account name with the platform's local account type to the
	 * vendor account type, keeping its name and granting full access. Rows of other accounts are
	 * left untouched.
	 */
	public static final void convertLocalCalendarsHTC(Context context)
	{
		ArrayList<CalendarClass> items = CalendarEntries.loadCalendar(context, false, false, false);

		for (CalendarClass cc : items)
		{
			if (cc.getSyncAccountType() != null && cc.getSyncAccountType().equals(CalendarContract.ACCOUNT_TYPE_LOCAL) && cc.getSyncAccount() != null && cc.getSyncAccount().equals(context.getString(R.string.local_account_name)))
			{
				ContentValues cv = new ContentValues();
				cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, cc.getName());
				cv.put(CalendarContract.Calendars.NAME, cc.getName());
				cv.put(CalendarContract.Calendars.ACCOUNT_NAME, context.getString(R.string.local_account_name));
				cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.htc.pcsc");
				cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_ROOT);

				Uri uri = CalendarContract.Calendars.CONTENT_URI;
				// Sync-adapter URI carrying the target account type, so the provider accepts the
				// account change.
				uri = uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, context.getString(R.string.local_account_name)).appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.htc.pcsc").build();
				long id = Long.parseLong(cc.getID());
				context.getContentResolver().update(uri, cv, CalendarContract.Calendars._ID + "=" + id, null);
			}
		}
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return onMenuOptionSelected(item.getItemId());
	}

	@Override
	public boolean onMenuOptionSelected(int itemId) {
		// Help shows the instructions, Home closes the form, and other ids are not handled.
		if (itemId == R.id.menu_help)
		{
			showHelp();
			return true;
		}
		else if (itemId == android.R.id.home)
		{
			finish();
			return true;
		}
		return false;
	}

	@Override
	public int getInitialIconForActionButton(int itemId) {
		// -1 means no icon for that action button.
		if (itemId == R.id.menu_help)
			return R.attr.icon_action_help;
		else
			return -1;
	}

	@Override
	public String getActivityName() {
		return "CalendarSetupInstructions";
	}

	public void onStart()
	{
		super.onStart();
	}

	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Queries one calendar row by appending the id to the Calendars URI and wraps it in a
	 * CalendarClass. Despite the name, any Settings override of color and name is applied; the
	 * provider's display name is kept as the original name. Returns null when the row is missing
	 * or anything throws, including a non-numeric id.
	 */
	private CalendarClass getCalendarWithUneditedColorById(String id)
	{
		CalendarClass cal = null;
		Cursor cur = null;
		try
		{
			Uri.Builder eventUriBuilder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
			ContentUris.appendId(eventUriBuilder, Long.parseLong(id));
			cur = getContentResolver().query(eventUriBuilder.build(), new String[] { CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				CalendarContract.Calendars.VISIBLE, CalendarContract.Calendars.CALENDAR_COLOR, CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.ACCOUNT_NAME,
				CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.CALENDAR_TIME_ZONE }, null, null, null);
			
			if (cur.moveToFirst())
			{
				String displayName = cur.getString(1);
				// Column 4 is OWNER_ACCOUNT and column 5 is ACCOUNT_NAME, per the projection order
				// above.
				String accountName = cur.getString(4);
				String displayEmail = cur.getString(5);
				String syncAccountType = cur.getString(6);
				String timezone = cur.getString(7);
				
				// A missing display name falls back first to column 5, then to column 4.
				if (displayName == null && displayEmail != null)
					displayName = displayEmail;
				else if (displayName == null && accountName != null)
					displayName = accountName;
				
				String calId = cur.getString(0);
				int color = cur.getInt(3);
				boolean visibility = settings.isCalendarSelected(calId);

				cal = new CalendarClass(this, displayName, accountName, calId, color, visibility, displayEmail, syncAccountType, timezone, CalendarContract.Calendars.CAL_ACCESS_ROOT);
				if (settings.hasCustomColor(calId))
				{
					cal.setCustomColor(true);
					cal.setColor(settings.getCustomColor(calId));
				}
				cal.setOriginalName(displayName);
				if (settings.hasCustomName(calId))
					cal.setName(settings.getCustomName(calId));
			}
		}
		catch (Exception e) {}
		// Closing in its own try means a null cursor from a failed query is ignored.
		try {
				cur.close();
		} catch (Exception e) {}
		
		return cal;
	}
}
