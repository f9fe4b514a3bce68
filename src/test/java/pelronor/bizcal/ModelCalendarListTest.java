/*
 * Tests three things: CalendarClass colour handling, CalendarBaseAdapter's selection of calendars
 * for export, and CalendarEntries' lookup by id. The colour helpers are called as static methods.
 * The lookups need a calendar content provider, which CalendarProviderStandIn supplies under
 * CalendarContract.AUTHORITY. Rows are written through TestHost as a sync adapter and then read
 * back by the code under test.
 */
package pelronor.bizcal;

import android.app.Activity;
import android.content.Context;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import host.provider.CalendarProviderStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ModelCalendarListTest {

    /**
     * The calendar contract lets only sync adapters write the Colors table, so rows go through the
     * sync-adapter URI. They are all stored under the account TestHost.ME of type com.google.
     */
    private static void insertColor(String key, int color, int type) {
        TestHost.insert(TestHost.asSyncAdapter(Colors.CONTENT_URI), Colors.COLOR_KEY, key, Colors.COLOR, color, Colors.COLOR_TYPE, type,
                Colors.ACCOUNT_NAME, TestHost.ME, Colors.ACCOUNT_TYPE, "com.google");
    }

    private static void insertCalendar(long id, String name, int color) {
        // addCalendar returns the new row id as a string. The assertion pins ids 1, 2 and so on,
        // so calendars must go into an empty provider in that order.
        assertEquals(String.valueOf(id), TestHost.addCalendar(TestHost.ME, "com.google", name, Calendars.CALENDAR_COLOR, color));
    }

    @Test
    public void colourRepairAndDarkening() {
        // Provider event colours without alpha are shown opaque; opaque ones stay.
        assertEquals(0xff336699, CalendarClass.repairIndividualColor(0x00336699));
        assertEquals(0xff336699, CalendarClass.repairIndividualColor(0xff336699));
        // Darkening: brightness to 80 %, saturation up but at most 1, alpha kept.
        assertEquals(0xffcccccc, CalendarClass.darkenColor(0xffffffff));
        assertEquals(0xffcc0000, CalendarClass.darkenColor(0xffff0000));
        assertEquals(0x80cc0000, CalendarClass.darkenColor(0x80ff0000));

        // A custom colour replaces the shown colour; the default entry still offers the darkened
        // provider colour.
        CalendarClass cal = new CalendarClass(RuntimeEnvironment.getApplication(), "Work", "me", "3", 0xffff0000, true,
                "me", "com.google", "UTC", Calendars.CAL_ACCESS_OWNER);
        cal.setColor(0xff00ff00);
        cal.setCustomColor(true);
        // getColor returns the custom green, getDefaultColor still returns the provider red, and
        // the themed default darkens that red to 0xcc0000, as in the case above.
        assertEquals(0xff00ff00, cal.getColor());
        assertEquals(0xffff0000, cal.getDefaultColor());
        assertEquals(0xffcc0000, cal.getThemedDefaultColor(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void colourKeyLookup() {
        Context context = RuntimeEnvironment.getApplication();
        // Without a calendar provider there is no key.
        assertEquals(-1, CalendarClass.getColorKeyAlthoughNotSaved(0xff0000ff, context));

        // From here the provider answers. Keys 5 and 11 are event colours and key 9 is a calendar
        // colour.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        insertColor("5", 0xff0000ff, Colors.TYPE_EVENT);
        insertColor("9", 0xff00ff00, Colors.TYPE_CALENDAR);
        insertColor("11", 0xffff0000, Colors.TYPE_EVENT);
        // The stored key string is returned as an int, so "5" comes back as 5.
        assertEquals(5, CalendarClass.getColorKeyAlthoughNotSaved(0xff0000ff, context));
        assertEquals(11, CalendarClass.getColorKeyAlthoughNotSaved(0xffff0000, context));
        // Calendar colours and unknown colours have no event colour key.
        assertEquals(-1, CalendarClass.getColorKeyAlthoughNotSaved(0xff00ff00, context));
        assertEquals(-1, CalendarClass.getColorKeyAlthoughNotSaved(0xff123456, context));
    }

    @Test
    public void calendarChoiceForExportAndLookupById() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        insertCalendar(1, "Home", 0xff112233);
        insertCalendar(2, "Work", 0xff445566);
        // This is a static flag, so once this test sets it, it stays set for the rest of the run
        // in this JVM.
        Settings.FORCE_CALENDAR_LOAD = true;

        CalendarBaseAdapter adapter = new CalendarBaseAdapter(activity, true);
        assertEquals(2, adapter.getCount());
        // Both calendars start out ticked, so both would be exported.
        assertEquals(2, adapter.getSelectedCalendars().size());
        // Unticking a row leaves only the other calendar to export.
        ((CheckBox) adapter.getView(0, null, new FrameLayout(activity)).findViewById(R.id.calSelectedCheckbox)).setChecked(false);
        ArrayList selected = adapter.getSelectedCalendars();
        assertEquals(1, selected.size());
        // Row 0 is Home, with id 1, so only Work, with id 2, is left selected.
        assertEquals("2", ((CalendarClass) selected.get(0)).getID());

        // The lookup returns the matching CalendarClass, or null for an id the provider does not
        // hold.
        assertEquals("Work", CalendarEntries.getCalendarById("2", activity).getName());
        assertNull(CalendarEntries.getCalendarById("99", activity));
    }
}
