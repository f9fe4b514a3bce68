/*
 * Robolectric tests that drive the agenda and the day view through their multi-selection buttons,
 * then check the calendar provider's event rows and day instances afterwards. A third test drives
 * the event details' problem report. setUp fixes the zone and creates one selected calendar. The
 * helpers add events at times counted from today, tick rows, and read rows back. The system does
 * not launch the pickers and dialogs here. Instead each test reads the intent the activity
 * started, answers it itself and feeds the result back with receiveResult. It then idles so the
 * posted work finishes before the asserts.
 */
package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelronor.bizcal.TestHost.fromToday;
import static pelronor.bizcal.TestHost.idle;
import static pelronor.bizcal.TestHost.started;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Batch operations on the agenda and day lists, and the problem report. */
@RunWith(RobolectricTestRunner.class)
public class JobBatchTest {

    private Application app;
    private String calendarId;

    @Before
    public void setUp() {
        // Fixing the zone keeps the local midnights used by fromToday and by the instance windows
        // the same on every run.
        app = TestHost.startIn("Europe/Berlin");
        // the list loaders and batch tasks run at once on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every event the tests add goes into this one calendar.
        calendarId = TestHost.addSelectedCalendar("Work");
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    private String addEvent(String title, long start) {
        // Each single event lasts one hour, 3,600,000 ms.
        return TestHost.addEvent(calendarId, title, start, start + 3600000L);
    }

    /** "title@start" of every event row, by id. */
    private List<String> events() {
        List<String> list = new ArrayList<>();
        // DELETED=0 leaves out rows the provider has only marked as deleted. Ordering by _ID gives
        // insertion order, so a moved event keeps its place and a copy comes last.
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[] { Events.TITLE, Events.DTSTART }, Events.DELETED + "=0", null, Events._ID)) {
            while (c.moveToNext()) list.add(c.getString(0) + "@" + c.getLong(1));
        }
        return list;
    }

    /** Ticks the selection box of the list rows with the given titles. */
    private static void select(Activity activity, String... titles) {
        // Only rows currently laid out as children are searched, and every row whose title matches
        // is ticked, duplicates included.
        ListView list = activity.findViewById(R.id.dayEntriesListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.entryTitle);
            // Rows without an entryTitle view are skipped. A click, rather than setChecked, runs
            // the box's click listener, which records the selection.
            if (title != null && Arrays.asList(titles).contains(title.getText().toString())) {
                ((CheckBox) row.findViewById(R.id.eventSelectionCheckbox)).performClick();
            }
        }
    }

    /** The titles of all the agenda's rows, as its adapter builds them. */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.dayEntriesListView);
        List<String> titles = new ArrayList<>();
        // Asking the adapter instead of the children also counts rows that are not laid out;
        // getView with a null view builds a fresh row for each position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.entryTitle);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    /** The agenda in multi-selection, with Dentist and Lunch tomorrow and Gym the day after. */
    private ActivityController<AppointmentListActivity> agendaInMultiSelection() {
        // fromToday(days, hour) places the events on coming days, which the agenda lists.
        addEvent("Dentist", fromToday(1, 10));
        addEvent("Lunch", fromToday(1, 12));
        addEvent("Gym", fromToday(2, 18));
        ActivityController<AppointmentListActivity> agenda = Robolectric.buildActivity(AppointmentListActivity.class).setup().visible();
        // Idling delivers the list loader's result before the menu switches the agenda to
        // multi-selection.
        idle();
        shadowOf(agenda.get()).clickMenuItem(R.id.menu_multi_selection);
        idle();
        return agenda;
    }

    /** In the agenda's multi-selection, the ticked events are deleted after confirmation. */
    @Test
    public void agendaDeletesSelectedEvents() {
        AppointmentListActivity activity = agendaInMultiSelection().get();
        // With nothing ticked, the first click only shows a toast, so no confirmation dialog
        // exists yet.
        activity.findViewById(R.id.delete_selected_button).performClick();
        assertEquals(app.getString(R.string.no_events_selected), ShadowToast.getTextOfLatestToast());
        select(activity, "Dentist", "Gym");
        activity.findViewById(R.id.delete_selected_button).performClick();
        // The positive button confirms the deletion; the idle then lets the batch task and the
        // reload finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Dentist and Gym are gone, so only Lunch's row is left.
        assertEquals(Arrays.asList("Lunch@" + fromToday(1, 12)), events());
    }

    /** The picker's result as the app gets it: the picker covered the agenda, which resumes after the result. */
    private static void returnTo(ActivityController<AppointmentListActivity> agenda, Intent picker, Intent result) {
        // The agenda is paused before the result arrives and resumed after it, which is the order
        // a device uses when a covering picker returns.
        agenda.pause();
        shadowOf(agenda.get()).receiveResult(picker, Activity.RESULT_OK, result);
        agenda.resume();
        idle();
    }

    /** In the agenda: move to another day, move by time (backwards), and copy to a day; each picker covers the agenda, which lists every event once after each return. */
    @Test
    public void agendaMovesAndCopiesSelectedEvents() {
        ActivityController<AppointmentListActivity> agenda = agendaInMultiSelection();
        AppointmentListActivity activity = agenda.get();
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(fromToday(3, 0));
        // The month extra is Calendar.MONTH and so counts from 0.
        Intent day = new Intent().putExtra("fromYear", target.get(Calendar.YEAR)).putExtra("fromMonth", target.get(Calendar.MONTH))
                .putExtra("fromDay", target.get(Calendar.DAY_OF_MONTH));

        select(activity, "Dentist");
        activity.findViewById(R.id.move_selected_button).performClick();
        // Item 0 of the move dialog opens the date picker; started() returns the intent the
        // activity launched.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = started(activity, DateSelectionActivity.class);
        returnTo(agenda, picker, day);
        // Dentist moves to day 3 and is listed after Lunch and Gym, once.
        assertEquals(Arrays.asList("Lunch", "Gym", "Dentist"), rows(activity));

        select(activity, "Lunch");
        activity.findViewById(R.id.move_selected_button).performClick();
        // Item 1 moves by a time span and opens IndividualReminderActivity with operation_mode 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        picker = started(activity, IndividualReminderActivity.class);
        assertEquals(1, picker.getIntExtra("operation_mode", 0));
        // 90 minutes with value_is_positive false shifts Lunch back: 12:00 becomes 10:30, that is
        // fromToday(1, 12) − 5,400,000 ms.
        returnTo(agenda, picker, new Intent().putExtra("minutes", 90).putExtra("value_is_positive", false));

        select(activity, "Gym");
        // Copy opens the date picker at once, without a choice dialog.
        activity.findViewById(R.id.copy_selected_button).performClick();
        returnTo(agenda, started(activity, DateSelectionActivity.class), day);
        // The copy of Gym lands on day 3 at 18:00, after Dentist at 10:00, while the original Gym
        // stays on day 2.
        assertEquals(Arrays.asList("Lunch", "Gym", "Dentist", "Gym"), rows(activity));

        // Ordered by id, the moved rows keep their places and the copy comes last. Only Lunch's
        // start changed by the time span.
        assertEquals(Arrays.asList("Dentist@" + fromToday(3, 10), "Lunch@" + (fromToday(1, 12) - 90 * 60000L), "Gym@" + fromToday(2, 18), "Gym@" + fromToday(3, 18)), events());
    }

    /** Titles of the instances of a day counted from today, in order. */
    private List<String> instances(int days) {
        List<String> list = new ArrayList<>();
        // The Instances URI takes the window's begin and end in milliseconds as path segments.
        // This window runs from local midnight to one millisecond before the next midnight.
        Uri uri = Instances.CONTENT_URI.buildUpon().appendPath(String.valueOf(fromToday(days, 0))).appendPath(String.valueOf(fromToday(days + 1, 0) - 1)).build();
        try (Cursor c = app.getContentResolver().query(uri, new String[] { Instances.TITLE }, null, null, Instances.BEGIN)) {
            while (c.moveToNext()) list.add(c.getString(0));
        }
        return list;
    }

    private void addSeries(String title, String syncId, long start) {
        // The unsynced series is inserted by a plain caller; the synced one goes through the sync
        // adapter URI, which lets it set _SYNC_ID.
        if (syncId == null) TestHost.addSeries(Events.CONTENT_URI, calendarId, title, start, "FREQ=WEEKLY");
        else TestHost.addSeries(TestHost.asSyncAdapter(Events.CONTENT_URI), calendarId, title, start, "FREQ=WEEKLY", Events._SYNC_ID, syncId);
    }

    /** Tomorrow's day view in multi-selection with every entry marked: a single event, a synced and an unsynced series. */
    private DayActivity dayWithAllMarked() {
        addEvent("Call", fromToday(1, 9));
        addSeries("Standup", "sync-1", fromToday(1, 10));
        addSeries("Yoga", null, fromToday(1, 18));
        // dayStartTime is tomorrow's local midnight, the day on which all three entries fall.
        DayActivity activity = Robolectric.buildActivity(DayActivity.class, new Intent().putExtra("dayStartTime", fromToday(1, 0))).setup().visible().get();
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_multi_selection);
        // Marking all ticks the single event and both series' instances.
        activity.findViewById(R.id.mark_all_or_range).performClick();
        return activity;
    }

    /** In the day view: "only these instances" chosen once for all series; a series without a sync id can't lose one instance and is reported. */
    @Test
    public void dayDeletesInstancesOfMarkedSeries() {
        DayActivity activity = dayWithAllMarked();
        activity.findViewById(R.id.delete_selected_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting with series among the marked asks once for all of them; the count of 2 is
        // Standup and Yoga.
        Intent ask = started(activity, BatchOperationReccurentEventsDialog.class);
        assertEquals(2, ask.getIntExtra("recurrent_events_count", 0));
        BatchOperationReccurentEventsDialog dialog = Robolectric.buildActivity(BatchOperationReccurentEventsDialog.class, ask).setup().get();
        ((RadioButton) dialog.findViewById(R.id.radio_instances)).setChecked(true);
        dialog.findViewById(R.id.save_button).performClick();
        // The dialog's own result code and intent go back to the day view, as a device would
        // return them.
        shadowOf(activity).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        idle();

        // Tomorrow keeps only Yoga: Call is deleted and Standup loses that instance. A week later
        // both series still appear, so neither series was removed.
        assertEquals(Arrays.asList("Yoga"), instances(1));
        assertEquals(Arrays.asList("Standup", "Yoga"), instances(8));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Yoga"));
        // The toast counts 2 deletions, Call and Standup's instance, and the alert names Yoga.
        assertTrue(ShadowToast.showedToast(String.format(app.getString(R.string.events_deleted), 2)));
    }

    /** In the day view: moved to another day, a synced series' instance becomes an exception there; an unsynced series is reported. */
    @Test
    public void dayMovesMarkedEntriesToAnotherDay() {
        DayActivity activity = dayWithAllMarked();
        activity.findViewById(R.id.move_selected_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(fromToday(3, 0));
        shadowOf(activity).receiveResult(started(activity, DateSelectionActivity.class), Activity.RESULT_OK, new Intent()
                .putExtra("fromYear", target.get(Calendar.YEAR)).putExtra("fromMonth", target.get(Calendar.MONTH)).putExtra("fromDay", target.get(Calendar.DAY_OF_MONTH)));
        idle();

        // Call and Standup's instance now show on day 3 in start order, 09:00 then 10:00. Yoga
        // stays tomorrow and is reported, and both series continue a week later.
        assertEquals(Arrays.asList("Yoga"), instances(1));
        assertEquals(Arrays.asList("Call", "Standup"), instances(3));
        assertEquals(Arrays.asList("Standup", "Yoga"), instances(8));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Yoga"));
    }

    /** "Report a problem" on an event's details sends the description and the ticked sections (the declared version among them) with ACTION_SEND. */
    @Test
    public void problemReportIsSentWithEventData() {
        String eventId = addEvent("Planning", fromToday(1, 10));
        AppointmentViewActivity details = Robolectric.buildActivity(AppointmentViewActivity.class,
                new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventId)))).setup().get();
        // The menu handler is called directly with the report item's id.
        details.onMenuOptionSelected(R.id.menu_report);
        Intent report = started(details, ReportProblemActivity.class);
        // The details screen passes the event's data as text lines such as "title: Planning".
        assertTrue(report.getStringExtra("event_data").contains("title: Planning\n"));

        ReportProblemActivity activity = Robolectric.buildActivity(ReportProblemActivity.class, report).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.entryTitle)).getText().toString().endsWith(": Planning"));
        ((EditText) activity.findViewById(R.id.description_problem_edit_text)).setText("Shown an hour late");
        ((CheckBox) activity.findViewById(R.id.cb_eventinfo)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.cb_device_specs)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.cb_version_number)).setChecked(true);
        activity.findViewById(R.id.save_button).performClick();

        // The report is wrapped in a chooser whose EXTRA_INTENT holds the ACTION_SEND intent with
        // subject, one recipient and text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.report_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(1, send.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text begins with the description and a separator of 20 dashes. The unticked device
        // section is left out, and the ticked event and version sections are included.
        assertTrue(text.startsWith("Shown an hour late\n--------------------\n"));
        assertTrue(text.contains("title: Planning\n"));
        assertFalse(text.contains("Device Specs"));
        assertTrue(text.contains(" Version: 1.0\n"));
        // Sending finishes the report screen.
        assertTrue(activity.isFinishing());
    }
}
