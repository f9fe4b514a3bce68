package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import host.provider.ContactsProviderStandIn;

/** Contacts' birthdays as the birthday calendar takes them in, with the chosen reminder, from all or from chosen accounts. */
@RunWith(RobolectricTestRunner.class)
public class BirthdayCalendarTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = TestHost.start();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        resolver = context.getContentResolver();
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    /** The remind time the birthday reminder screen returns, and how it shows a stored one. */
    private BirthdayReminderActivity reminderScreen(int remindTime) {
        Intent start = new Intent(context, BirthdayReminderActivity.class).putExtra("remindTime", remindTime);
        return Robolectric.buildActivity(BirthdayReminderActivity.class, start).setup().get();
    }

    private void refresh() {
        Robolectric.buildService(BirthdayEntriesRefreshService.class).create().get().onHandleWork(new Intent());
        // adding entries hands the reminders to the remind time job, which runs next
        Robolectric.buildService(BirthdayUpdateRemindTimeService.class).create().get().onHandleWork(new Intent().putExtra("reminder_dialog", false));
    }

    /** The minutes of the event's reminders. */
    private List<Integer> reminders(long eventId) {
        List<Integer> minutes = new ArrayList<>();
        try (Cursor c = resolver.query(Reminders.CONTENT_URI, new String[]{Reminders.MINUTES}, Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)}, null)) {
            while (c.moveToNext()) minutes.add(c.getInt(0));
        }
        return minutes;
    }

    /** A contact of the account with a birthday; returns its contact id. */
    private int contact(String account, String name, String birthday) {
        long rawId = TestHost.addContact(account, name, CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                CommonDataKinds.Event.START_DATE, birthday, CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY);
        try (Cursor c = resolver.query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId),
                new String[]{ContactsContract.RawContacts.CONTACT_ID}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void reminderScreenConvertsDaysAndTimeToMinutes() {
        // 1 day before at 09:00 is 24 h - 9 h = 900 minutes before the all-day start
        BirthdayReminderActivity screen = reminderScreen(-1450);
        assertFalse(((CheckBox) screen.findViewById(R.id.checkbox_enable_bday_reminder)).isChecked());
        assertFalse(screen.findViewById(R.id.spinner_days).isEnabled());
        ((CheckBox) screen.findViewById(R.id.checkbox_enable_bday_reminder)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.spinner_days)).setSelection(1);
        TimePicker picker = (TimePicker) screen.findViewById(R.id.birthday_remind_timePicker);
        picker.setCurrentHour(9);
        picker.setCurrentMinute(0);
        screen.findViewById(R.id.save_button).performClick();
        assertEquals(900, shadowOf(screen).getResultIntent().getIntExtra("minutes", 0));
        assertTrue(BirthdayReminderActivity.isUpdating);

        // a stored 3600 (the default) reads as 3 days before at 12:00; on the day at 09:00 is -540
        screen = reminderScreen(3600);
        assertEquals(3, ((Spinner) screen.findViewById(R.id.spinner_days)).getSelectedItemPosition());
        assertEquals(12, (int) ((TimePicker) screen.findViewById(R.id.birthday_remind_timePicker)).getCurrentHour());
        screen = reminderScreen(-540);
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinner_days)).getSelectedItemPosition());
        assertEquals(9, (int) ((TimePicker) screen.findViewById(R.id.birthday_remind_timePicker)).getCurrentHour());
        screen.findViewById(R.id.save_button).performClick();
        assertEquals(-540, shadowOf(screen).getResultIntent().getIntExtra("minutes", 0));
        // the flag set on saving holds until the remind time job has applied the new time
        Robolectric.buildService(BirthdayUpdateRemindTimeService.class).create().get().onHandleWork(new Intent().putExtra("reminder_dialog", true));
        assertFalse(BirthdayReminderActivity.isUpdating);
    }

    @Test
    public void contactBirthdayBecomesEventWithChosenReminder() {
        // contacts of two accounts with birthdays
        int anna = contact(TestHost.ME, "Anna Berg", "1990-05-14");
        contact("work@example.org", "Ben Kurz", "1985-11-02");

        // the reminder chosen in the settings (1 day before at 09:00); the birthday calendar,
        // created in the calendar list, gets its first refresh at once; leaving the list then
        // selects it and sets its SYNC_EVENTS
        Settings.getInstance(context).saveBirthdayRemindTime(900);
        Birthday birthday = Birthday.getInstance(context);
        birthday.createBirthdayCalendar(false, false, context);
        refresh();
        CalendarClass calendar = (CalendarClass) CalendarEntries.loadCalendar(context, false, false, false).get(0);
        calendar.setSelected(true);
        Settings.getInstance(context).saveSelectedState(calendar);
        CalendarEntries.checkSyncEvents(context, true, false, false);

        String[] columns = {Events._ID, Events.TITLE, Events.DTSTART, Events.ALL_DAY, Events.RRULE};
        String[] ofBirthdays = {String.valueOf(birthday.getCalID())};
        long eventId;
        try (Cursor c = resolver.query(Events.CONTENT_URI, columns, Events.CALENDAR_ID + "=?", ofBirthdays, Events.TITLE)) {
            assertEquals(2, c.getCount());
            // every entry has the chosen reminder
            while (c.moveToNext()) assertEquals(Arrays.asList(900), reminders(c.getLong(0)));
            c.moveToFirst();
            eventId = c.getLong(0);
            assertEquals("Anna Berg", c.getString(1));
            assertEquals(TestHost.utc(1990, Calendar.MAY, 14), c.getLong(2));
            assertEquals(1, c.getInt(3));
            assertTrue(c.getString(4).contains("BYMONTHDAY=14;BYMONTH=5"));
        }
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertEquals("Anna Berg (" + age + ")", Birthday.getNotificationTitle(context, eventId, "Anna Berg"));

        // the next daily refresh adds nothing twice, and a changed birthday moves the entry
        resolver.update(ContactsContract.Data.CONTENT_URI, TestHost.values(CommonDataKinds.Event.START_DATE, "1990-06-02"),
                CommonDataKinds.Event.START_DATE + "=?", new String[]{"1990-05-14"});
        refresh();
        try (Cursor c = resolver.query(Events.CONTENT_URI, columns, Events.CALENDAR_ID + "=?", ofBirthdays, Events.TITLE)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(eventId, c.getLong(0));
            assertEquals(TestHost.utc(1990, Calendar.JUNE, 2), c.getLong(2));
        }
        assertEquals(Arrays.asList(900), reminders(eventId));

        // the birthday refresh can be limited to the contacts of chosen accounts
        contact("work@example.org", "Alan Turing", "1912-06-23");
        assertEquals(Collections.singleton(anna), BirthdayAccountRefreshService.getContactIds(Arrays.asList(TestHost.ME), context, true));
    }
}
