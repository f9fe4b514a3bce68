package pelronor.bizcal;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.provider.CalendarProviderStandIn;
import host.provider.ContactsProviderStandIn;

/** Birthdays read from the contacts provider stand-in into the birthday calendar of the calendar one. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersBirthdayTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        for (Class<?> singleton : new Class<?>[]{Settings.class, Birthday.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
    }

    /** A contact of an account with a name and a birthday; returns its contact id. */
    private int contact(String account, String name, String birthday) {
        ContentValues raw = new ContentValues();
        raw.put(RawContacts.ACCOUNT_NAME, account);
        raw.put(RawContacts.ACCOUNT_TYPE, "com.google");
        long rawId = ContentUris.parseId(context.getContentResolver().insert(RawContacts.CONTENT_URI, raw));
        for (String[] row : new String[][]{{StructuredName.CONTENT_ITEM_TYPE, name, null}, {Event.CONTENT_ITEM_TYPE, birthday, "" + Event.TYPE_BIRTHDAY}}) {
            ContentValues data = new ContentValues();
            data.put(Data.RAW_CONTACT_ID, rawId);
            data.put(Data.MIMETYPE, row[0]);
            data.put(Data.DATA1, row[1]);
            data.put(Data.DATA2, row[2]);
            context.getContentResolver().insert(Data.CONTENT_URI, data);
        }
        try (Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawId), new String[]{RawContacts.CONTACT_ID}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void contactBirthdaysBecomeYearlyEventsOfTheBirthdayCalendar() {
        int ada = contact("me@example.org", "Ada Lovelace", "1815-12-10");
        contact("work@example.org", "Alan Turing", "1912-06-23");

        Birthday birthday = Birthday.getInstance(context);
        long calendarId = LocalCalendarActivity.createLocalCalendarForBirthdays(context, "Birthdays");
        birthday.saveBirthdayCalId(calendarId);
        CalendarEntries.enableSyncAndVisibility(new CalendarClass(context, "Birthdays", "", "" + calendarId, 0, true, "", "LOCAL", "UTC", 200), context);

        List contacts = birthday.getNamesAndBirthdays(new ArrayList());
        assertEquals(2, contacts.size());
        birthday.bulkInsert(contacts);

        // one all-day instance each in this year, on the day and month of the birth date
        List<String> entries = new ArrayList<>();
        for (Object entry : birthday.getAllEntriesFromBirthdayCal(false)) {
            BirthdayContact b = (BirthdayContact) entry;
            entries.add(b.name + " " + b.day + "." + (b.month + 1) + "." + b.year);
        }
        assertEquals(Arrays.asList("Ada Lovelace 10.12.1815", "Alan Turing 23.6.1912"), entries);

        // the birthday refresh can be limited to the contacts of chosen accounts
        assertEquals(Collections.singleton(ada), BirthdayAccountRefreshService.getContactIds(Arrays.asList("me@example.org"), context, true));
    }
}
