package pelronor.bizcal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import pelronor.bizcal.util.PermissionUtils;

/**
 * Singleton for the birthday calendar: finds or creates it, reads birthdays from the contacts
 * provider and writes them as yearly all-day events. A calendar ID of -1 means not loaded yet and
 * -2 means unavailable; most methods return early on -2.
 */
public class Birthday {

    private Settings settings;
    private Context context;
    private static int currentYear;
    private long calID = -1; // ID of the birthday calendar
    private static Calendar cal;
    private Calendar cStart, cEnd;
    private static Birthday instance;
    /**
     * One flag per activity, indexed as in calAddedOrRemoved: MonthActivity 0, WeekActivity 1,
     * AppointmentListActivity 2, DayActivity 3, YearActivity 4. The array size must match that
     * list.
     */
    private static boolean menuUpdated[] = new boolean[5];
    /**
     * getIds relies on this index order: 0 and 2 are the dated forms, 1 the form without a year.
     */
    static final String[] formats = { "yyyy-MM-dd", "--MM-dd", "dd.MM.yyyy" };
    static Calendar calContact;
    private static int birthdayContactsCount = -1;

    private Birthday(Context c)
    {
        context = c;
        settings = Settings.getInstance(context);
        calID = settings.getBirthdayCalID();

        // All flags start true, so no menu is invalidated until a calendar ID is saved.
        Arrays.fill(menuUpdated, true);

        // UTC with zeroed milliseconds, so set(year, month, day, 0, 0, 0) gives exactly UTC
        // midnight, which all-day events need.
        cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.MILLISECOND, 0);
        cStart = Calendar.getInstance();
        cStart.setTimeZone(TimeZone.getTimeZone("UTC"));
        cStart.set(Calendar.MILLISECOND, 0);
        cEnd = Calendar.getInstance();
        cEnd.setTimeZone(TimeZone.getTimeZone("UTC"));
        cEnd.set(Calendar.MILLISECOND, 0);
        calContact = Calendar.getInstance();
        calContact.setTimeZone(TimeZone.getTimeZone("UTC"));
        calContact.set(Calendar.MILLISECOND, 0);

        // Read once, so a long-lived instance keeps using the year in which it was created.
        currentYear = cal.get(Calendar.YEAR);

	    // Any value other than -2, including -1, schedules the daily refresh.
	    if(calID != -2)
	    {
		    updateAlarm();
	    }
    }

    /**
     * The first caller's application context is kept for the life of the instance; later
     * arguments are ignored.
     */
    public static synchronized Birthday getInstance(Context context)
    {
        if(instance == null)
	        instance = new Birthday(context.getApplicationContext());

        return instance;
    }

    /**
     * Initialize the birthday calendar.
     * First check if a "birthday" calendar is available. If yes, set the Id,
     * otherwise create a new one and take further actions
     * @param activity which called this method
     */
    void initBirthdayCalendar(Activity activity)
    {
        if(Settings.VERSION == 1 || Settings.VERSION == 2)
        {
            // Abort for versions 1 and 2
            saveBirthdayCalId(-2);
            activity.invalidateOptionsMenu();
            return;
        }
        try
        {
            // The birthday calendar is recognised by this access level and _SYNC_ID pair.
            // birthdayCalendarAvailable filters on the same pair, so change both together.
            Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI,
                   new String[]{ Calendars._ID },
                    Calendars.CALENDAR_ACCESS_LEVEL + "=? AND " + Calendars._SYNC_ID + "=?",
                    new String[]{"200", String.valueOf(987)},
                    null);

            // Only the first matching calendar is used.
            if(cursor.moveToNext())
            {
                int calIdIdx = Integer.parseInt(cursor.getString(0));
                cursor.close();
                saveBirthdayCalId(calIdIdx);
                PermissionUtils.requestPermissions(activity, PermissionUtils.CONTACT_PERMISSIONS, 4002);
            }
            else
            {
                cursor.close();
                // Do not create the birthday calendar without contact permission or if there are too many birthday contacts
                if (!PermissionUtils.hasPermission(context, PermissionUtils.CONTACT_PERMISSIONS) ||
                        getBirthdayContactsCount(context) >= 300)
                {
                    saveBirthdayCalId(-2);
                    activity.invalidateOptionsMenu();
                }
                else
                {
                    // Reached only with contact permission and a count below 300. A failed count
                    // returns -1, which also passes the check.
                    createBirthdayCalendar(false, true, activity);
                }
            }
        }
        catch (Exception e) {
            // Any failure, including a null cursor dereferenced above, marks the calendar as
            // unavailable.
            saveBirthdayCalId(-2);
        }
    }

    public long getCalID()
    {
        // Only -1 triggers a reload from Settings; any other value, -2 included, is returned as it
        // is.
        if(calID == -1)
        {
            settings = Settings.getInstance(context);
            calID = settings.getBirthdayCalID();
        }
        return calID;
    }

    /**
     * Save a birthday Calendar ID
     * @param calId the calendar Id to be saved
     */
    public void saveBirthdayCalId(long calId)
    {
        settings.saveBirthdayCallID(calId);
        calID = calId;
        // Every activity rebuilds its options menu once, on its next calAddedOrRemoved call.
        Arrays.fill(menuUpdated, false);
    }

    /**
     * Set the birthdays calendar ID to abort (-2), if the provided calId is the birthdays calendar ID,
     * and cancel the pending refresh service
     */
    public void removeBirthdayCalId(String calId)
    {
        // A non-numeric calId throws NumberFormatException. IDs of other calendars are ignored.
        if(Long.parseLong(calId) == getCalID())
        {
            saveBirthdayCalId(-2);
            Intent serviceIntent = new Intent(context, UpdateBirthdaysReceiver.class);
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
            // created just to be cancelled. A match needs request code 555 and an equal intent.
            PendingIntent sender = PendingIntent.getBroadcast(context, 555, serviceIntent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (sender != null)
            {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null)
                    am.cancel(sender);
                // Lets updateAlarm schedule the alarm again for a new birthday calendar.
                sender.cancel();
            }
        }
    }

    /**
     * Checks whether the birthday calendar is accessible by the app.
     * @return false, if the birthday calendar is not accessible
     */
    boolean birthdayCalendarAvailable()
    {
        boolean available = false;
        String calId = String.valueOf(getCalID());

        /* If the cursor is empty or count less than 1, then the selected calendar id does not exist. */
        try
        {
            Cursor cursor = context.getContentResolver().query(Calendars.CONTENT_URI,
                    new String[]{ Calendars._ID },
                    Calendars._ID + "=? AND " + Calendars.CALENDAR_ACCESS_LEVEL + "=? AND " + Calendars._SYNC_ID
                            + "=?",
                    new String[]{calId, "200", String.valueOf(987)},
                    null);

            // A row means the stored ID still names the birthday calendar. A deleted calendar or a
            // failed query yields false.
            if(cursor != null && cursor.getCount() >= 1)
            {
                available = true;
            }
            if(cursor != null)
                cursor.close();
        }
        catch(Exception e)
        {
            // not available
        }
        return available;
    }
    /**
     * Invalidates the OptionsMenu of the given activity once after a birthday calendar ID was saved,
     * e.g. because a birthday calendar was created or removed.
     *
     * The menuUpdated array makes sure, that invalidateOptionsMenu() is called only once for every
     * activity. The menuUpdated array gets reset every time a birthday calendar ID is saved.
     *
     * @param activity is the activity, where OptionsMenu is invalidated or not invalidated
     * @return true if a OptionsMenu for the current activity should be updated
     */
    public static boolean calAddedOrRemoved(Activity activity)
    {
        // Matching is by simple class name, so renaming one of these activities or using a
        // subclass stops its menu from being invalidated.
        if(activity.getClass().getSimpleName().equals("MonthActivity") && !menuUpdated[0])
        {
            activity.invalidateOptionsMenu();
            menuUpdated[0] = true;
            return true;
        }
        else if(activity.getClass().getSimpleName().equals("WeekActivity") && !menuUpdated[1])
        {
            activity.invalidateOptionsMenu();
            menuUpdated[1] = true;
            return true;
        }
        else if(activity.getClass().getSimpleName().equals("AppointmentListActivity") && !menuUpdated[2])
        {
            activity.invalidateOptionsMenu();
            menuUpdated[2] = true;
            return true;
        }
        else if(activity.getClass().getSimpleName().equals("DayActivity") && !menuUpdated[3])
        {
            activity.invalidateOptionsMenu();
            menuUpdated[3] = true;
            return true;
        }
        else if(activity.getClass().getSimpleName().equals("YearActivity") && !menuUpdated[4])
        {
            activity.invalidateOptionsMenu();
            menuUpdated[4] = true;
            return true;
        }
        return false;
    }

    /**
     * Creates the birthday calendar. Does the following:
     * 1. set a default reminder time of 1 hour, if true
     * 2. save the new birthday calendar ID
     * 3. add the birthday calendar to the calendar favorites, if true
     * 4. refresh the birthday entries
     * 5. insert an alarm for refreshing the birthday calendar, if none exists
     * @param addToFavorites add the birthday calendar ID to favorites, if true
     * @param setDefaultReminder set a one hour reminder time for all birthday entries, if true
     */
    void createBirthdayCalendar(boolean addToFavorites, boolean setDefaultReminder, Context context)
    {
        // 1.
        if(setDefaultReminder)
        {
            // Default birthday remind time should be 1 Hour
            settings.saveBirthdayRemindTime(3600);
        }

        // 2.
        long newCalId = LocalCalendarActivity.createLocalCalendarForBirthdays(context,
                context.getString(R.string.birthday));
        // Saving also resets menuUpdated, so every open activity rebuilds its menu once.
        saveBirthdayCalId(newCalId);

        // 3.
        if(addToFavorites)
        {
            // Favorites hold calendar IDs as strings.
            settings.addToFavorites("" + newCalId);
        }

        // 4.
        BirthdayEntriesRefreshService.enqueueWork(context, new Intent());

        // 5.
        updateAlarm();
    }

    /**
     * Insert an alarm for refreshing the birthday calendar every day around 4am,
     * if it does not exist yet
     */
    void updateAlarm()
    {
        // The probe and the creating call must use the same request code 555 and an equal intent.
        // Otherwise every construction schedules another alarm.
        Intent mIntent = new Intent(context, UpdateBirthdaysReceiver.class);
        PendingIntent pSender = PendingIntent.getBroadcast(context
                , 555, mIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        // Alarm for automatic birthday entries refresh does not exist, so create a new one
        if(pSender == null)
        {
            // Newer platform versions require an explicit mutability flag on every PendingIntent.
            pSender = PendingIntent.getBroadcast(context
                    , 555, mIntent, PendingIntent.FLAG_IMMUTABLE);


            // Only the day and hour change; minutes and seconds keep the current time. Run at
            // 15:37:12, the first alarm is tomorrow at 04:37:12.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 4); // next day at 4 o'clock

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The interval 24 * 60 * 60 * 1000 is 86,400,000 ms. Inexact, so the system may shift
            // or batch the alarm.
            if(am != null)
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 24 * 60 * 60 * 1000, pSender);
        }
    }

    /**
     * @param rawContactIds A List of rawContactIds to be checked or an empty list to get all rawContactIds
     * @return A List of Birthday entries Name & DateOfBirth from ContactsProvider
     */
    public List getNamesAndBirthdays(List rawContactIds)
    {
        // If there is a unknown calendar error, return an empty list
        if(getCalID() == -2)
            return new ArrayList();

        List contactList = new ArrayList();

        String selection = ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "="
                + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;

        // An empty list leaves out the RAW_CONTACT_ID filter and returns every birthday. Ids are
        // written into the SQL text, not bound, e.g. ["4", "9"] adds " AND raw_contact_id IN (4,
        // 9)".
        if(rawContactIds.size() > 0)
        {
            selection += " AND " + ContactsContract.Data.RAW_CONTACT_ID + " IN (";
            for(int i = 0; i < rawContactIds.size(); i++)
            {
                selection += (String) rawContactIds.get(i);
                if(i != rawContactIds.size() - 1)
                    selection += ", ";
                else
                    selection += ")";
            }
        }

        String[] selectionArgs =
                {
                        ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
                };

        String[] projection =
                {
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Event.START_DATE
                };

        // Get a cursor for all birthday number, name and date of all birthday-contacts
        Cursor birthdayCursor = null;
        try
        {
            // Sorted by START_DATE as text. deleteCancelledEntries sorts the result by date.
            birthdayCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection,
                    selectionArgs, ContactsContract.CommonDataKinds.Event.START_DATE + " ASC");

            int nameIdx = birthdayCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int dateIndex = birthdayCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);
            int contactIdIdx = birthdayCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.CONTACT_ID);

            while(birthdayCursor.moveToNext())
            {
                String name = birthdayCursor.getString(nameIdx);
                String date = birthdayCursor.getString(dateIndex);

                BirthdayContact contact = new BirthdayContact(name, date);
                contact.contactId = Integer.parseInt(birthdayCursor.getString(contactIdIdx));

                // Rows whose date gave no day or month (-1) are dropped.
                if(contact.day != -1 && contact.month != -1)
                    contactList.add(contact);
            }
        }
        catch(Exception ignored) {}

        // A failure part way through returns the contacts read up to that point.
        if(birthdayCursor != null)
            birthdayCursor.close();
        return contactList;
    }

    /**
     * Returns the number of Birthday entries from the provided rawContactIds.
     */
    int getCountOfBirthdayContacts(List rawContactIds)
    {
        // If there is a unknown calendar error, return 0
        if(getCalID() == -2 || rawContactIds == null)
            return 0;

        // The ids are queried in chunks to keep the number of selection arguments per query small
        final int MAX_COMPOUND_SELECT = 998;

        int counter = 0;
        // One bound argument per id plus the MIME type in slot 0, at most 999 per query, the
        // classic SQLite limit on bound parameters. With 2000 ids: chunks = 2000 / 998 + 1 = 3,
        // covering 0..998, 998..1996 and 1996..2000.
        int chunks = (rawContactIds.size() / MAX_COMPOUND_SELECT) + 1;

        for(int curChunk = 0; curChunk < chunks; curChunk++)
        {
            int firstIndex = curChunk * MAX_COMPOUND_SELECT;
            int lastIndex;
            int selectionArgsArraySize;
            if(curChunk + 1 == chunks)
            {
                // Last chunk: 2000 ids give lastIndex = 2 * 998 + 2000 % 998 = 1996 + 4 = 2000 and
                // 5 arguments.
                lastIndex = (curChunk * MAX_COMPOUND_SELECT) + rawContactIds.size() % MAX_COMPOUND_SELECT;
                selectionArgsArraySize = (rawContactIds.size() % MAX_COMPOUND_SELECT) + 1;
            }
            else
            {
                lastIndex = (curChunk + 1) * MAX_COMPOUND_SELECT;
                // +1 because selectionArgs[0] holds the MIME type.
                selectionArgsArraySize = MAX_COMPOUND_SELECT + 1;
            }

            String selection = ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "="
                    + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;

            String[] selectionArgs = new String[selectionArgsArraySize];
            selectionArgs[0] =
                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
            ;

            // An empty list runs one chunk with only the MIME type argument and counts every
            // birthday row.
            if(rawContactIds.size() > 0)
            {
                selection += " AND " + ContactsContract.Data.RAW_CONTACT_ID + " IN(";
                for(int i = firstIndex, x = 1; i < lastIndex; i++, x++)
                {
                    selection += "?";
                    if(i != lastIndex - 1)
                        selection += ", ";
                    else
                        selection += ")";
                    // x starts at 1 because slot 0 is the MIME type.
                    selectionArgs[x] = (String) rawContactIds.get(i);
                }
            }

            String[] projection =
                    {
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Event.START_DATE
                    };

            // Get a cursor for all birthday number, name and date of all birthday-contacts
            Cursor birthdayCursor = null;
            try
            {
                birthdayCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection,
                        selectionArgs, null);
                // A failed chunk adds nothing to the count.
                counter += birthdayCursor.getCount();
            }
            catch(Exception e)
            {}

            if(birthdayCursor != null)
                birthdayCursor.close();
        }
        return counter;
    }

    /**
     * Gets the number of all birthday contacts
     * Does not get the contacts from the birthday calendar, assuming, that each birthday contact
     * has an entry in the birthday calendar
     */
    public static int getBirthdayContactsCount(Context context)
    {
        // -1 means not counted yet. A failed query leaves -1, returns it and retries on the next
        // call. Nothing in this class resets a successful count.
        if(birthdayContactsCount != -1)
        {
            return birthdayContactsCount;
        }
        else
        {
            Cursor cursor = null;
            try
            {
                // 3 is Event.TYPE_BIRTHDAY, the filter the other queries build from the constant.
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ ContactsContract.CommonDataKinds.Event.CONTACT_ID},
                        ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=3",
                        new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE},
                        null);

                birthdayContactsCount = cursor.getCount();
            }
            catch (Exception ignored) {}

            if(cursor != null)
                cursor.close();

            return birthdayContactsCount;
        }

    }

    /**
     * Values for one yearly all-day event. month is 0-based as in java.util.Calendar. cStart is
     * shared, so every call overwrites it.
     */
    public ContentValues createCV(String name, int year, int month, int day)
    {
        // Start of the all-day entry at midnight
        cStart.set(year, month, day, 0, 0, 0);

        // Insert ContentValues
        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.CALENDAR_ID, getCalID());

        values.put(CalendarContract.Events.TITLE, name);
        values.put(CalendarContract.Events.DTSTART, cStart.getTimeInMillis());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        // Recurring events need DURATION with DTEND null; P1D makes each occurrence one day long.
        values.put(CalendarContract.Events.DURATION, "P1D");
        values.putNull(CalendarContract.Events.DTEND);
        values.put(CalendarContract.Events.ALL_DAY, 1); // "1" if true. If all day then date is in UTC
        values.put(CalendarContract.Events.EVENT_LOCATION, "");
        values.put(CalendarContract.Events.DESCRIPTION, "");

        values.put(CalendarContract.Events.HAS_ALARM, 1);
        int firstDayOfTheWeek = Settings.getInstance(context.getApplicationContext()).getWeekStartDay();
        String[] convert = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
        // getWeekStartDay must return 1..7: 1 maps to SU, 7 to SA. Any other value throws
        // ArrayIndexOutOfBoundsException.
        String wkst = convert[firstDayOfTheWeek - 1];

        // Format of month is changed here by plus 1!!!
        cStart.set(year, month, day);
        // Reading back from the lenient calendar gives the normalised date, and +1 turns the
        // 0-based month into the 1-based BYMONTH. Month 0, day 15 gives BYMONTHDAY=15;BYMONTH=1.
        // Month 1, day 30 in a non-leap year rolls to BYMONTHDAY=2;BYMONTH=3.
        String rule = "FREQ=YEARLY;INTERVAL=1;WKST=" + wkst + ";BYMONTHDAY=" + cStart.get(Calendar.DAY_OF_MONTH) + ";BYMONTH=" + (cStart.get(Calendar.MONTH) + 1);

        values.put(CalendarContract.Events.RRULE, rule);
        values.putNull(CalendarContract.Events.RDATE);
        values.putNull(CalendarContract.Events.EXRULE);
        values.putNull(CalendarContract.Events.EXDATE);

        // 1 equals Events.STATUS_CONFIRMED. deleteBirthdayEntry switches it to STATUS_CANCELED
        // instead of deleting the row.
        values.put(CalendarContract.Events.STATUS, 1);

        return values;
    }

    /**
    * Inserts a new ContentValue with active eventStatus into the birthday calendar
    */
    public void insertNewBirthday(String name, int year, int month, int day)
    {
    	// If there is a unknown calendar error, abort
    	if(getCalID() == -2)
    		return;

        Uri eventUri = null;
        // createCV runs outside the try, so its exceptions reach the caller.
        ContentValues cvToInsert = createCV(name, year, month, day);
	    ContentResolver cr = context.getContentResolver();
        try{
            String accountType = Build.MANUFACTURER.contains("HTC") ? "com.htc.pcsc" : "LOCAL";
            // _SYNC_ID can only be written as a sync adapter. CALLER_IS_SYNCADAPTER in turn needs
            // the ACCOUNT_NAME and ACCOUNT_TYPE query parameters.
            cvToInsert.put(CalendarContract.Events._SYNC_ID, System.currentTimeMillis());
            Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
            builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
            builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, context.getString(R.string.local_account_name));
            builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
            Uri uri = builder.build();
            // On failure eventUri stays null, which skips the reminder below.
            eventUri = cr.insert(uri, cvToInsert);
        }
        catch(Exception e)
        {}

        // reminder time
        int remindTime = settings.getBirthdayRemindTime();

        // A remind time of -1450 skips reminders entirely.
        if(eventUri != null && remindTime != -1450)
        {
            // The new event's ID is the last path segment of the returned URI.
            long eventID = Long.parseLong(eventUri.getLastPathSegment());
            try
            {
                insertReminder(remindTime, eventID);
            }
            catch (Exception e)
            {
                Toast.makeText(context, context.getString(R.string.error_reminder_not_saved), Toast.LENGTH_LONG).show();
            }
        }

        // force UpdateWidgetS
        Settings.UPDATE_WIDGETS_ON_PAUSE = true;
        settings.setLastSelectedCalendar((int) getCalID());

        // insert the location and title into history
        new HistoryManager(context).insertTitleAndLocation(name, "");
    }

    /**
     * Sends a bulkinsert to the Calendar content provider.
     *
     * @param nonImportedBirthdays The Birthdays as Name, Year, Month, Day in a List (nonImportedBirthdays)
     */
    void bulkInsert(List nonImportedBirthdays)
    {
        String accountType;
        // bulkInsert takes every element, so the array must be filled completely.
        ContentValues[] cvsToInsert = new ContentValues[nonImportedBirthdays.size()];

        BirthdayContact currentContact;
        for(int i = 0; i < nonImportedBirthdays.size(); i++)
        {
            currentContact = (BirthdayContact) nonImportedBirthdays.get(i);
            cvsToInsert[i] = createCV(currentContact.name, currentContact.year, currentContact.month, currentContact.day);
            cvsToInsert[i].put(CalendarContract.Events._SYNC_ID, System.currentTimeMillis());
        }

        try
        {
            // Same sync-adapter parameters as in insertNewBirthday.
            accountType = Build.MANUFACTURER.contains("HTC") ? "com.htc.pcsc" : "LOCAL";
            Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
            builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
            builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, context.getString(R.string.local_account_name));
            builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
            Uri uriTemp = builder.build();
            // bulkInsert returns only a row count, not event IDs, so no reminder can be added per
            // row here. Reminders are handed to updateRemindTime(false) instead.
            context.getContentResolver().bulkInsert(uriTemp, cvsToInsert);

            // update reminder time, unless the remind value is -1450
            if(settings.getBirthdayRemindTime() != -1450)
                updateRemindTime(false);
        }
        catch(Exception ignored){}
    }

    /**
    * Starts the activity for creating a new birthday entry
    */
    public void newBirthday(Activity activity)
    {
	    // If there is a unknown calendar error, abort
	    if(getCalID() == -2)
		    return;

        Intent newBirthdayIntent = new Intent(activity, NewEditBirthdayActivity.class);
        activity.startActivityForResult(newBirthdayIntent, 1);
    }

    /**
     * Updates an existing birthday calendar entry
     */
    public void updateBirthday(String name, int year, int month, int day, long eventId)
    {
		// If there is a unknown calendar error, abort
	    if(getCalID() == -2)
			return;

        ContentValues cvUpdate = createCV(name, year, month, day);
        ContentResolver cr = context.getContentResolver();
        Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

        try
        {
            // A failed update is swallowed; the reminder below is still replaced.
            cr.update(updateUri, cvUpdate, null, null);
        }
        catch(Exception e)
        {}

        // save and update  remind time
        if(settings.getBirthdayRemindTime() != -1450)
        {
            // Deleting first leaves one reminder per event; inserting alone would add another.
            deleteReminder(eventId);
            insertReminder(settings.getBirthdayRemindTime(), eventId);
        }

        // force widget update
        Settings.UPDATE_WIDGETS_ON_PAUSE = true;
        settings.setLastSelectedCalendar((int)getCalID());

        // insert the location and title into history
        new HistoryManager(context).insertTitleAndLocation(name, "");
    }

    /**
     * Insert a reminder for one event in the Android Calendar storage
     *
     * @param minutes
     * @param eventID
     */
    public void insertReminder(int minutes, long eventID)
    {
        ContentValues reminderCV = new ContentValues();
        reminderCV.put(CalendarContract.Reminders.EVENT_ID, eventID);
        reminderCV.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        reminderCV.put(CalendarContract.Reminders.MINUTES, minutes);

        try
        {
            context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminderCV);
        }
        catch(Exception e)
        {}
    }

    /**
    * Delete a reminder for one event in the Android Calendar storage
    */
    public void deleteReminder(long eventID)
    {
        ContentResolver cr = context.getContentResolver();
        try
        {
            // Removes every reminder of the event, whatever its method.
            cr.delete(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.EVENT_ID + "=" + eventID, null);
        }
        catch(Exception e)
        {}
    }

    /**
     * Starts an editActivity for an single birthday entry. The Edit form is filled with the values from the entry  passed.
     *
     * @param selectedEntry is the entry, where the edit was pressed
     * @param activity is the activity, from which the editBirthdayActivity was started
     * @return true if a selectedEntry is an birthday entry
     */
    public boolean editBirthdayEntry(CalendarEntry selectedEntry, Activity activity)
    {
        // If there is a unknown calendar error, abort
        if(getCalID() == -2)
            return false;

        // IDs are compared as strings, e.g. "12" against "" + 12.
        if(selectedEntry.getCalendarId().equals("" + getCalID()))
        {
            Intent intent = new Intent(activity, NewEditBirthdayActivity.class);
            intent.putExtra("eventId", selectedEntry.getEventId());
            activity.startActivityForResult(intent, 20);
            return true;
        }
        return false;
    }

    public boolean deleteBirthdayEntry(CalendarEntry selectedEntry, final Activity activity, final boolean finishActivity)
    {
        // If there is a unknown calendar error, abort
        if(getCalID() == -2)
            return false;

        // If a birthday entry was pressed show an confirm delete-Dialog
        if(selectedEntry.getCalendarId().equals("" + getCalID()))
        {
            AlertDialog.Builder confirmMessage = new AlertDialog.Builder(activity);
            final CalendarEntry entry = selectedEntry;
            StringBuilder dialogText = new StringBuilder();
            dialogText.append(activity.getString(R.string.birthday_delete_entry1));
            // getContact reads the event title, so the dialog shows the name stored in the
            // calendar.
            dialogText.append(getContact(Integer.parseInt(entry.getEventId())).name);
            dialogText.append(activity.getString(R.string.birthday_delete_entry2));
            confirmMessage.setMessage(dialogText.toString());
            confirmMessage.setCancelable(true);
            confirmMessage.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener()
            {

                public void onClick(DialogInterface dialog, int id)
                {

                    long eventID = Long.parseLong(entry.eventId);
                    ContentResolver cr = activity.getContentResolver();

                    // Mark the entry as cancelled
                    ContentValues cv = new ContentValues();
                    // The row is kept with STATUS_CANCELED so getCancelledEntries can still find
                    // it. deleteCancelledEntries removes such rows later.
                    cv.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);

                    Uri eventsURI = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);

                    try
                    {
                        cr.update(eventsURI, cv, null, null);
                    }
                    catch (Exception e)
                    {}

                    // delete entry's reminder
                    deleteReminder(eventID);

                    // Refresh entries
                    //
                    // In some activities it is necessary to refresh the entries
                    // in order to remove the deleted entry visual content
                    //
                    if(activity.getClass().getSimpleName().equals("WeekActivity"))
                    {
                        // Matched by simple class name, like calAddedOrRemoved.
                        WeekActivity weekAct = (WeekActivity) activity;
                        weekAct.refreshData();
                    }
                    else if(activity.getClass().getSimpleName().equals("AppointmentListActivity"))
                    {
                        AppointmentListActivity appointAct = (AppointmentListActivity) activity;
                        appointAct.refreshData();
                    }
                    else if(activity.getClass().getSimpleName().equals("DayActivity"))
                    {
                        DayActivity dayAct = (DayActivity) activity;
                        dayAct.refreshData();
                    }

                    // The activity finishes only after the user confirms.
                    if(finishActivity)
                        activity.finish();
                }
            });

            // If the user clicks the no button,
            // hide the dialog
            confirmMessage.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });

            // Show the input_dialog box to the user
            AlertDialog alert = confirmMessage.create();
            alert.show();

            return true;
        }
        return false;
    }

    /**
     * Returns the birthday entries of the current year from the birthday calendar
     *
     * @param excludeCancelled leave out cancelled entries, if true
     * @return A List of BirthdayContact of the birthday entries of the current year
     */
    public List getAllEntriesFromBirthdayCal(boolean excludeCancelled)
    {
        // If there is a unknown calendar error, return an empty list
        if(getCalID() == -2)
            return new ArrayList();

        List allCalendars = new ArrayList();

        String[] projection = new String[]
                {
                        CalendarContract.Instances.EVENT_ID,
                        CalendarContract.Instances.TITLE,
                        CalendarContract.Instances.DTSTART
                };

        ContentResolver cr = context.getContentResolver();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        Calendar beginTime = Calendar.getInstance();
        // An Instances URI needs begin and end millis. The window runs from 1 January of
        // currentYear to 1 January of the next year, in local time. Both bounds are at midnight.
        beginTime.set(currentYear, 0, 1, 0, 0, 0);
        beginTime.set(Calendar.MILLISECOND, 0);
        ContentUris.appendId(builder, beginTime.getTimeInMillis());
        Calendar endTime = Calendar.getInstance();
        endTime.set(currentYear + 1, 0, 1, 0, 0, 0);
        endTime.set(Calendar.MILLISECOND, 0);
        ContentUris.appendId(builder, endTime.getTimeInMillis());
        String selection;
        selection = CalendarContract.Instances.CALENDAR_ID + "=" + getCalID();
        Cursor cursor = null;
        try
        {
            // Instances expands the yearly rule, so each event yields one row inside the window.
            if(!excludeCancelled)
                cursor = cr.query(builder.build(), projection, selection, null, CalendarContract.Instances.DTSTART + ", " + CalendarContract.Instances.TITLE + " ASC");
            else
            {
                selection += " AND " + CalendarContract.Events.STATUS + "!=" + CalendarContract.Events.STATUS_CANCELED;
                cursor = cr.query(builder.build(), projection, selection, null, CalendarContract.Instances.DTSTART + ", " + CalendarContract.Instances.TITLE + " ASC");
            }

            while(cursor != null && cursor.moveToNext())
            {
                String evendID = cursor.getString(0);
                String title = cursor.getString(1);
                long dtStart = cursor.getLong(2);
                BirthdayContact contact = new BirthdayContact(title, dtStart);
                contact.eventId = evendID;
                allCalendars.add(contact);
            }
        }
        catch(Exception ignored){}
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return allCalendars;
    }

    /**
     * Gets the .contactId's with the associated .eventId's
     * @return A map of the contact ids to the event ids of the birthday entries of the current year
     */
    public Map getAllIdsFromBirthdayCalEntries()
    {
        // Get all birthday entries without doing anything to them
        List allBirthdays = getAllEntriesFromBirthdayCal(false);
        return getIds(allBirthdays);

    }

    private Map getIds(List entries)
    {
        // This map is used to associate the eventId with the correct contactId
        Map associatedIds = new HashMap(entries.size());
        // Three bound arguments per entry plus the MIME type: 332 * 3 + 1 = 997, under 999.
        final int CHUNK_SIZE = 332;
        Calendar calendar = Calendar.getInstance();
        // With 700 entries: chunks = 700 / 332 + 1 = 3, covering 0..332, 332..664 and 664..700.
        // With exactly 664, the third chunk is empty and skipped.
        int chunks = (entries.size() / CHUNK_SIZE) + 1;

        int currentCancelledId = 0;
        for(int curChunk = 0; curChunk < chunks; )
        {
            int firstIndex = curChunk * CHUNK_SIZE;
            int lastIndex;
            int selectionArgsArraySize;
            // curChunk is incremented here, so lastIndex below is the start of the next chunk.
            if(++curChunk == chunks)
            {
                lastIndex = entries.size();
                // Evaluated as (size % 332) * 3 + 1, e.g. 700 entries give 36 * 3 + 1 = 109.
                selectionArgsArraySize = (entries.size() % CHUNK_SIZE * 3) + 1;
            }
            else
            {
                lastIndex = curChunk * CHUNK_SIZE;
                selectionArgsArraySize = CHUNK_SIZE * 3 + 1;
            }

            // the last chunk may be empty
            if (firstIndex >= lastIndex)
                continue;

            // Initialize contact data query
            String selection = ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "="
                    + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
            String[] selectionArgs = new String[selectionArgsArraySize];
            int x = 1; // Used to set the correct query value
            // Same value as Event.CONTENT_ITEM_TYPE.
            selectionArgs[0] = "vnd.android.cursor.item/contact_event";
            selection += " AND (";

            for (int i = firstIndex; i < lastIndex; i++)
            {
                BirthdayContact currentContact = ((BirthdayContact) entries.get(i));
                if (i < lastIndex - 1)
                    selection += "(" + ContactsContract.Data.DATA1 + " IN (?, ?) AND " + ContactsContract.Data.DISPLAY_NAME + "=?) OR ";
                else
                    selection += "(" + ContactsContract.Data.DATA1 + " IN (?, ?) AND " + ContactsContract.Data.DISPLAY_NAME + "=?))";

                // Entries with year 1920 match only the --MM-dd form. It is filled twice so IN (?,
                // ?) still gets two arguments. Other entries match both the yyyy-MM-dd and the
                // dd.MM.yyyy form.
                if(currentContact.year == 1920)
                {
                    calendar.set(1920, currentContact.month, currentContact.day);
                    selectionArgs[x++] = new SimpleDateFormat(formats[1]).format(calendar.getTime());
                    selectionArgs[x++] = new SimpleDateFormat(formats[1]).format(calendar.getTime());
                }
                else
                {
                    calendar.set(currentContact.year, currentContact.month, currentContact.day);
                    selectionArgs[x++] = new SimpleDateFormat(formats[0]).format(calendar.getTime());
                    selectionArgs[x++] = new SimpleDateFormat(formats[2]).format(calendar.getTime());
                }
                selectionArgs[x++] = currentContact.name;
            }

            Cursor cursor = null;
            try
            {
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]
                        { ContactsContract.CommonDataKinds.Event.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Event.START_DATE }, selection, selectionArgs, ContactsContract.CommonDataKinds.Event.START_DATE + ", " + ContactsContract.Data.DISPLAY_NAME + " ASC");

                List systemBirthdays = new ArrayList();
                while(cursor.moveToNext())
                {
                    BirthdayContact newBC = new BirthdayContact(cursor.getString(1), cursor.getString(2));
                    newBC.contactId = Integer.parseInt(cursor.getString(0));
                    if(newBC.day != -1 && newBC.month != -1)
                        systemBirthdays.add(newBC);
                }

                // The forward walk below needs systemBirthdays in the same order as entries. The
                // sort uses BirthdayContact's own ordering.
                Collections.sort(systemBirthdays);
                for (int i = 0; i < systemBirthdays.size(); i++)
                {
                    BirthdayContact contactFromSystem = (BirthdayContact) systemBirthdays.get(i);
                    int startId = currentCancelledId;
                    do
                    {
                        // currentCancelledId only moves forward and is shared across chunks, so
                        // each entry is passed once overall.
                        if (((BirthdayContact) entries.get(currentCancelledId)).samePerson(contactFromSystem, true))
                            break;
                        // go back to the start position, if no match was found
                        if (currentCancelledId + 1 == entries.size())
                        {
                            currentCancelledId = startId;
                            break;
                        }
                        currentCancelledId++;
                    }
                    while (true);
                    // an unmatched contact gets no event ID
                    if (!((BirthdayContact) entries.get(currentCancelledId)).samePerson(contactFromSystem, true))
                        continue;
                    associatedIds.put(contactFromSystem.contactId, ((BirthdayContact) entries.get(currentCancelledId)).eventId);
                    // The next contact starts after the matched entry; only the last entry can be
                    // reused.
                    if (currentCancelledId < entries.size() - 1)
                        currentCancelledId++;
                }
            } catch (Exception ignored) {}

            if (cursor != null)
                cursor.close();
        }
        return associatedIds;
    }

    /**
     * Gets all cancelled BirthdayEntries
     * @return
     */
    public List getCancelledEntries()
    {
        List allCancelledEntries = new ArrayList();
        ContentResolver cr = context.getContentResolver();
        Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
        String selection = CalendarContract.Events.STATUS + " = " + CalendarContract.Events.STATUS_CANCELED + " AND " + CalendarContract.Events.CALENDAR_ID + " = " + getCalID();
        Cursor cursor = null;
        try
        {
            // The Events table gives one row per event, unlike Instances. Sorted by DTSTART
            // ascending, as deleteCancelledEntries expects.
            cursor = cr.query(builder.build(), new String[]{ CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART, CalendarContract.Events._ID }, selection, null, CalendarContract.Events.DTSTART + " ASC");

            while(cursor.moveToNext())
            {
                String title = cursor.getString(0);
                long dtStart = cursor.getLong(1);

                BirthdayContact newCandidate = new BirthdayContact(title, dtStart);
                newCandidate.eventId = cursor.getString(2);
                allCancelledEntries.add(newCandidate);
            }

        }
        catch(Exception ignored){}

        if(cursor != null)
            cursor.close();

        return allCancelledEntries;
    }

    /**
     * Gets the IDs of all cancelled entries and associates them with the address book's contact IDs
     * @return A map of the contact ids to the event ids of the cancelled entries
     */
    public Map getCancelledEntriesIds()
    {
        return getIds(getCancelledEntries());
    }

    /**
     * Removes the cancelled entries of the contacts of the given accounts from the birthday calendar
     */
    public void deleteCancelledEntries(String[] contactAccountNames)
    {
        // Slots 0 and 1 hold the status and calendar ID; event IDs start at index 2.
        final int ID_WITH_QUERY_CONTRAINTS = 2;
        if(contactAccountNames.length == 0)
            return;

        List cancelledEntries = getCancelledEntries();
        if(cancelledEntries.size() == 0)
            return;

        ContentResolver cr = context.getContentResolver();

        // Sorted by date here, since getNamesAndBirthdays sorts START_DATE as text.
        BirthdayContact[] contacts = getContactNamesWithBirthday(contactAccountNames);
        Arrays.sort(contacts);
        List associatedEventIDs = new ArrayList();

        int currentContact = 0;
        int currentCancelledId = 0;
        // Merge walk over two sorted lists. If the contact is not later than the cancelled entry
        // and is the same person, the entry is collected and the next entry is tried against the
        // same contact. If it is not the same person, the next contact is taken. If the contact is
        // later, the next cancelled entry is taken. The walk ends when either list runs out.
        out:
        while (currentContact < contacts.length)
        {
            BirthdayContact contact = contacts[currentContact];
            do
            {
                // True when the contact's year, month and day are not after the entry's.
                if (isNotOlderThan(contact, (BirthdayContact) cancelledEntries.get(currentCancelledId)))
                {
                    if (((BirthdayContact) cancelledEntries.get(currentCancelledId)).samePerson(contact, true))
                    {
                        associatedEventIDs.add(((BirthdayContact) cancelledEntries.get(currentCancelledId)).eventId);
                        currentCancelledId++;
                        if (currentCancelledId == cancelledEntries.size())
                            break out;
                        // check the same contact against the next cancelled entry
                        continue out;
                    }
                    currentContact++;
                    continue out;
                }
                currentCancelledId++;
            } while (currentCancelledId != cancelledEntries.size());
            // Reached only when the cancelled entries ran out without a match.
            break;
        }
        if(associatedEventIDs.size() == 0)
            return;

        String selection = CalendarContract.Events.STATUS + " =? AND " + CalendarContract.Events.CALENDAR_ID + " =? AND " + CalendarContract.Events._ID + " IN (";
        String[] selectionArgs1 = new String[associatedEventIDs.size()+ID_WITH_QUERY_CONTRAINTS];
        // Only rows still cancelled and in the birthday calendar are deleted, even if an ID was
        // matched wrongly.
        selectionArgs1[0] = String.valueOf(CalendarContract.Events.STATUS_CANCELED);
        selectionArgs1[1] = String.valueOf(getCalID());

        for(int x = 0, y = ID_WITH_QUERY_CONTRAINTS; x < associatedEventIDs.size(); x++, y++)
        {
            if(x == associatedEventIDs.size()-1)
                selection += "?);";
            else
                selection += "?,";

            selectionArgs1[y] = (String)associatedEventIDs.get(x);
        }

        try
        {
            cr.delete(CalendarContract.Events.CONTENT_URI, selection, selectionArgs1);
        }
        catch(Exception e){}
    }

    /**
     * Returns the Name, Day and Month of people, that appear in the given contact accounts
     */
    private BirthdayContact[] getContactNamesWithBirthday(String[] contactAccountNames)
    {
        if (contactAccountNames.length == 0 || getCalID() == -2)
            return new BirthdayContact[0];

        String[] selectionArgs = new String[contactAccountNames.length];
        String selection = "";
        for(int i = 0; i < contactAccountNames.length; i++)
        {
            if(i == contactAccountNames.length - 1)
                selection += ContactsContract.RawContacts.ACCOUNT_NAME + "=?";
            else
                selection += ContactsContract.RawContacts.ACCOUNT_NAME + "=? OR ";
            selectionArgs[i] = contactAccountNames[i];
        }

        List rawContactIds = new ArrayList();
        Cursor accounts = null;
        try
        {
            accounts = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ ContactsContract.RawContacts._ID }, selection, selectionArgs, null);
            int accountsRawContactId = accounts.getColumnIndex(ContactsContract.RawContacts._ID);
            while(accounts.moveToNext())
            {
                rawContactIds.add(accounts.getString(accountsRawContactId));
            }
        }
        catch(Exception ignored){}

        if(accounts != null)
            accounts.close();

        // If the accounts have no raw contacts, the list is empty and getNamesAndBirthdays returns
        // the birthdays of all accounts.
        List temp = getNamesAndBirthdays(rawContactIds);
        BirthdayContact[] birthdayContacts = new BirthdayContact[temp.size()];
        BirthdayContact currentContact;
        for(int i = 0; i < temp.size(); i++)
        {
            currentContact = (BirthdayContact) temp.get(i);
            birthdayContacts[i] = currentContact;
        }
        return birthdayContacts;
    }

    void updateRemindTime(boolean newRemindCreated)
    {
    	// If there is a unknown calendar error, abort
	    if(getCalID() == -2)
		    return;

	    Intent updateRemindTime = new Intent(context, BirthdayUpdateRemindTimeService.class);
        // The extra tells BirthdayUpdateRemindTimeService whether a new remind time was just
        // chosen.
        if(newRemindCreated)
        {
            updateRemindTime.putExtra("reminder_dialog", true);
        }
        else
            updateRemindTime.putExtra("reminder_dialog", false);

        BirthdayUpdateRemindTimeService.enqueueWork(context, updateRemindTime);
    }

    BirthdayContact getBirthdayContact(int contactID)
    {
        // If there is a unknown calendar error, abort
        if(getCalID() == -2)
            return null;

        String selection = ContactsContract.Data.MIMETYPE + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "="
                + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + " AND " + ContactsContract.Data.CONTACT_ID + "=?";
        String[] selectionArgs = new String[]{ ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, "" + contactID };
        String[] projection =
                {
                                ContactsContract.Contacts.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Event.START_DATE
                        };


        Cursor birthdayCursor = null;
        try
        {
            birthdayCursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
            int nameIdx = birthdayCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int dateIndex = birthdayCursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE);

            // Only the first birthday row of the contact is used.
            if(birthdayCursor.moveToNext())
            {
                String name = birthdayCursor.getString(nameIdx);
                String date = birthdayCursor.getString(dateIndex);

                BirthdayContact contact = new BirthdayContact(name, date);
                // No finally block here, so every return path closes the cursor itself.
                birthdayCursor.close();
                if(contact.day != -1 && contact.month != -1)
                {
                    return contact;
                }
                return null;
            }
            birthdayCursor.close();
            return null;
        }
        catch(Exception e)
        {
            if(birthdayCursor != null)
                birthdayCursor.close();
            return null;
        }
    }

    public BirthdayContact getContact(int eventID)
    {
        // If there is a unknown calendar error, return null
        if(getCalID() == -2)
            return null;

        Cursor cursor = null;
        BirthdayContact entry = null;
        try
        {
            ContentResolver cr = context.getContentResolver();
            String selection = CalendarContract.Events._ID + "=" + eventID;
            cursor = cr.query(CalendarContract.Events.CONTENT_URI.buildUpon().build(), new String[]
                    { CalendarContract.Events.DTSTART, CalendarContract.Events.TITLE },
                    selection, null, null);

            // The result is ignored. With no row, reading the columns throws, and the method
            // returns null.
            cursor.moveToNext();
            long dtStart = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
            String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
            entry = new BirthdayContact(title, dtStart);
            entry.eventId = eventID + "";

        }
        catch(Exception ignored){}
        if(cursor != null)
            cursor.close();
        return entry;

    }
    /**
     * True when first's date is on or before second's, compared by year, then month, then day.
     * (1990, 4, 5) against (1990, 4, 5) gives true; (1990, 4, 6) against (1990, 4, 5) gives false.
     */
    public static boolean isNotOlderThan(BirthdayContact first, BirthdayContact second)
    {
        if(first.year < second.year)
            return true;

        if(first.year == second.year)
        {
            if(first.month < second.month || (first.month == second.month && !(first.day > second.day)))
                return true;
        }
        return false;
    }

    /**
     * The title of a birthday entry with the age reached this year, as the calendar views show it,
     * e.g. "Anna (30)"; entries without a known year (1920) get the birthday label instead.
     */
    public static String getNotificationTitle(Context context, long eventId, String title)
    {
        BirthdayContact contact = getInstance(context).getContact((int) eventId);
        if(contact == null)
            return title;
        if(contact.year != 1920)
            return title + " (" + (Calendar.getInstance().get(Calendar.YEAR) - contact.year) + ")";
        return title + context.getString(R.string.birthday_cal_entry);
    }
}
