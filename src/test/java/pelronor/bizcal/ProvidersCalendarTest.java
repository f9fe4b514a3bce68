/*
 * Runs the new-event form end to end in the Europe/Berlin time zone. It creates a local calendar,
 * selects it, saves it and syncs it the way the app's start does. It then saves an event titled
 * "Dentist" through NewEditEventActivity. Finally it reads back today's entries from
 * CalendarEntries, turns each into title@hour, and expects that single event at hour 14.
 */
package pelronor.bizcal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** An event from the form written to a local calendar (as its sync adapter) and read back by CalendarEntries, against the calendar provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersCalendarTest {

    private Context context;

    @Before
    public void setUp() {
        // A fixed time zone keeps the hour read back the same on any machine that runs the test.
        context = TestHost.startIn("Europe/Berlin");
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    @Test
    public void eventFromTheFormIsWrittenToTheLocalCalendar() {
        // a local calendar made by the app, selected and switched on as the app's start does
        LocalCalendarActivity.createLocalCalendarForKindleFire(Robolectric.buildActivity(Activity.class).setup().get());
        // The first calendar loaded is the newly created local one. It must be selected, saved and
        // synced before the form and the later query can see it.
        CalendarClass local = (CalendarClass) CalendarEntries.loadCalendar(context, false, false, false).get(0);
        local.setSelected(true);
        Settings.getInstance(context).saveSelectedState(local);
        CalendarEntries.checkSyncEvents(context, true, false, false);

        // The startHour extra of 14 gives the form its start time, so only the title has to be
        // filled in.
        Intent newEvent = new Intent(context, NewEditEventActivity.class).putExtra("startHour", 14);
        NewEditEventActivity form = Robolectric.buildActivity(NewEditEventActivity.class, newEvent).setup().get();
        ((EditText) form.findViewById(R.id.title_edit_view)).setText("Dentist");
        form.saveAndFinish();

        // Only the hour is set to 0; minutes and seconds keep their current values. The 24-hour
        // window therefore starts part-way into hour 0, which still covers a 14:00 start.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        List<String> events = new ArrayList<>();
        for (Object entry : new CalendarEntries(today.getTimeInMillis(), today.getTimeInMillis() + 24 * 3600000L, context).getAllCalendarEntries()) {
            Calendar begin = Calendar.getInstance();
            begin.setTimeInMillis(((CalendarEntry) entry).getBegin());
            // Each entry becomes "title@hour" in local time, so a single list comparison checks
            // the count, title and start hour together.
            events.add(((CalendarEntry) entry).getTitle() + "@" + begin.get(Calendar.HOUR_OF_DAY));
        }
        assertEquals(Arrays.asList("Dentist@14"), events);
    }
}
