package pelronor.bizcal;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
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

    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "me@example.org").appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.google").build();
    }

    private static void insertColor(Context context, String key, int color, int type) {
        ContentValues v = new ContentValues();
        v.put(Colors.COLOR_KEY, key);
        v.put(Colors.COLOR, color);
        v.put(Colors.COLOR_TYPE, type);
        v.put(Colors.ACCOUNT_NAME, "me@example.org");
        v.put(Colors.ACCOUNT_TYPE, "com.google");
        context.getContentResolver().insert(asSyncAdapter(Colors.CONTENT_URI), v);
    }

    private static void insertCalendar(Context context, long id, String name, int color) {
        ContentValues v = new ContentValues();
        v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(Calendars.VISIBLE, 1);
        v.put(Calendars.CALENDAR_COLOR, color);
        v.put(Calendars.OWNER_ACCOUNT, "me@example.org");
        v.put(Calendars.ACCOUNT_NAME, "me@example.org");
        v.put(Calendars.ACCOUNT_TYPE, "com.google");
        v.put(Calendars.CALENDAR_TIME_ZONE, "Europe/Berlin");
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        assertEquals(id, ContentUris.parseId(context.getContentResolver().insert(asSyncAdapter(Calendars.CONTENT_URI), v)));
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
        assertEquals(0xff00ff00, cal.getColor());
        assertEquals(0xffff0000, cal.getDefaultColor());
        assertEquals(0xffcc0000, cal.getThemedDefaultColor(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void colourKeyLookup() {
        Context context = RuntimeEnvironment.getApplication();
        // Without a calendar provider there is no key.
        assertEquals(-1, CalendarClass.getColorKeyAlthoughNotSaved(0xff0000ff, context));

        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        insertColor(context, "5", 0xff0000ff, Colors.TYPE_EVENT);
        insertColor(context, "9", 0xff00ff00, Colors.TYPE_CALENDAR);
        insertColor(context, "11", 0xffff0000, Colors.TYPE_EVENT);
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
        insertCalendar(activity, 1, "Home", 0xff112233);
        insertCalendar(activity, 2, "Work", 0xff445566);
        Settings.FORCE_CALENDAR_LOAD = true;

        CalendarBaseAdapter adapter = new CalendarBaseAdapter(activity, true);
        assertEquals(2, adapter.getCount());
        assertEquals(2, adapter.getSelectedCalendars().size());
        // Unticking a row leaves only the other calendar to export.
        ((CheckBox) adapter.getView(0, null, new FrameLayout(activity)).findViewById(R.id.calSelectedCheckbox)).setChecked(false);
        ArrayList selected = adapter.getSelectedCalendars();
        assertEquals(1, selected.size());
        assertEquals("2", ((CalendarClass) selected.get(0)).getID());

        assertEquals("Work", CalendarEntries.getCalendarById("2", activity).getName());
        assertNull(CalendarEntries.getCalendarById("99", activity));
    }
}
