/*
 * Robolectric tests for showing, creating, editing, copying and deleting events, and for the
 * editor's draggable day overview. setUp starts the host in Europe/Berlin, clears the static entry
 * fields of both event activities and adds a selected Work calendar. Each test builds
 * AppointmentViewActivity or NewEditEventActivity from an intent, or from a static entry preset by
 * details(). It then clicks views or picks menu items and dialog choices, runs idle() and reads
 * the results back from the Events, Reminders, Attendees and Instances tables. save() clicks the
 * visible save view of the editor's action bar. FullStorage replaces the provider so that every
 * insert and update fails.
 */
package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelronor.bizcal.TestHost.ME;
import static pelronor.bizcal.TestHost.april;
import static pelronor.bizcal.TestHost.idle;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import host.provider.CalendarProviderStandIn;

/** View an event's details, create/edit/copy an event (and the form's day overview), delete an event. */
@RunWith(RobolectricTestRunner.class)
public class JobEventsTest {

    private Application app;
    private String calendarId;

    @Before
    public void setUp() {
        // Events created by the editor are expected to carry this zone.
        app = TestHost.startIn("Europe/Berlin");
        // Both entry fields are static, so they survive between tests in the same JVM; clearing
        // them keeps an entry from an earlier test from being shown.
        AppointmentViewActivity.entry = null;
        NewEditEventActivity.entry = null;
        calendarId = TestHost.addSelectedCalendar("Work");
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    private static long utc(int day) {
        // UTC midnight of an April 2024 day, the boundaries at which all-day events are stored.
        return TestHost.utc(2024, Calendar.APRIL, day);
    }

    /** An event of the selected calendar, 9 April 10 to 11, with the given rule (or none). */
    private String addEvent(String title, String rrule, String organizer) {
        // With no rule, a single event from 10 to 11 is added; with a rule, a series from the same
        // start. Both carry location Room 4 and the given organizer.
        return rrule == null ? TestHost.addEvent(calendarId, title, april(9, 10), april(9, 11), Events.EVENT_LOCATION, "Room 4", Events.ORGANIZER, organizer)
                : TestHost.addSeries(Events.CONTENT_URI, calendarId, title, april(9, 10), rrule, Events.EVENT_LOCATION, "Room 4", Events.ORGANIZER, organizer);
    }

    private String addAttendee(String eventId, String name, String email, int status) {
        // Returns the new attendee row's id so its status can be read back.
        return TestHost.insert(Attendees.CONTENT_URI, Attendees.EVENT_ID, eventId, Attendees.ATTENDEE_NAME, name,
                Attendees.ATTENDEE_EMAIL, email, Attendees.ATTENDEE_STATUS, status);
    }

    private int attendeeStatus(String attendeeId) {
        try (Cursor c = app.getContentResolver().query(ContentUris.withAppendedId(Attendees.CONTENT_URI, Long.parseLong(attendeeId)),
                new String[] { Attendees.ATTENDEE_STATUS }, null, null, null)) {
            // Fails the test if the attendee row is missing.
            assertTrue(c.moveToFirst());
            return c.getInt(0);
        }
    }

    /** Another app's ACTION_VIEW of the event shows its details; answering as the self attendee saves the RSVP. */
    @Test
    public void viewShowsEventAndSavesRsvp() {
        String eventId = addEvent("Planning", null, "boss@example.org");
        addAttendee(eventId, "Ann", "ann@example.org", Attendees.ATTENDEE_STATUS_ACCEPTED);
        // Only the attendee with the ME address counts as the self attendee; its id is kept to
        // check the RSVP.
        String self = addAttendee(eventId, "Me", ME, Attendees.ATTENDEE_STATUS_INVITED);

        Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventId)))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, april(9, 10)).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, april(9, 11));
        AppointmentViewActivity activity = Robolectric.buildActivity(AppointmentViewActivity.class, view).setup().get();
        idle();

        assertEquals("Planning", ((TextView) activity.findViewById(R.id.entryTitle)).getText().toString());
        // The location text carries a trailing space.
        assertEquals("Room 4 ", ((TextView) activity.findViewById(R.id.entryLocation)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.entryOrganizer)).getText().toString().endsWith("boss@example.org"));
        ViewGroup attendees = activity.findViewById(R.id.attendeeLayout);
        // Both attendees are listed as rows.
        assertEquals(2, attendees.getChildCount());
        assertEquals("Ann", ((TextView) attendees.getChildAt(0).findViewById(R.id.entryAttendee)).getText().toString());
        // Yes starts unchecked because the self attendee is only invited.
        assertFalse(((RadioButton) activity.findViewById(R.id.attending_yes)).isChecked());

        ((RadioButton) activity.findViewById(R.id.attending_yes)).performClick();
        idle();
        // Clicking yes writes ACCEPTED to the self attendee row and closes the screen.
        assertEquals(Attendees.ATTENDEE_STATUS_ACCEPTED, attendeeStatus(self));
        assertTrue(activity.isFinishing());
    }

    /** A description longer than the screen starts collapsed under the expand button; a tap expands it under the collapse button. */
    @Test
    public void longDescriptionCollapsesAndExpands() {
        StringBuilder lines = new StringBuilder();
        // Eighty lines joined by <br> tags, so the description is taller than the screen.
        for (int i = 1; i <= 80; i++) lines.append("Agenda point ").append(i).append("<br>");
        String eventId = TestHost.addEvent(calendarId, "Planning", april(9, 10), april(9, 11), Events.DESCRIPTION, lines.toString());
        // visible() lays the views out, so getHeight returns real sizes to compare.
        AppointmentViewActivity activity = Robolectric.buildActivity(AppointmentViewActivity.class,
                new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventId)))).setup().visible().get();
        idle();
        View body = activity.findViewById(R.id.entryDescriptionLayout);
        int collapsed = body.getHeight();
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(activity.findViewById(R.id.collapseBtn).getVisibility(),
                activity.findViewById(R.id.expandBtn).getVisibility()));
        // A tap on the description body expands it.
        body.performClick();
        idle();
        assertTrue(body.getHeight() > collapsed);
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(activity.findViewById(R.id.collapseBtn).getVisibility(),
                activity.findViewById(R.id.expandBtn).getVisibility()));
    }

    /** Branches: an all-day series over three days, the RSVP handed over at launch, and an event that no longer exists. */
    @Test
    public void viewAllDaySeriesLaunchRsvpAndMissingEvent() {
        // An all-day UTC series every second Tuesday, each instance lasting three days (P3D),
        // starting 9 April.
        String eventId = TestHost.addSeries(Events.CONTENT_URI, calendarId, "Fair", utc(9), "FREQ=WEEKLY;INTERVAL=2;BYDAY=TU",
                Events.ALL_DAY, 1, Events.EVENT_TIMEZONE, "UTC", Events.DURATION, "P3D", Events.ORGANIZER, "boss@example.org");
        String self = addAttendee(eventId, "Me", ME, Attendees.ATTENDEE_STATUS_INVITED);

        Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventId)))
                .putExtra("attendeeStatus", Attendees.ATTENDEE_STATUS_DECLINED);
        AppointmentViewActivity activity = Robolectric.buildActivity(AppointmentViewActivity.class, view).setup().get();
        idle();
        assertEquals(app.getString(R.string.allday), ((TextView) activity.findViewById(R.id.entryTime)).getText().toString());
        // the end is exclusive: shown as 9 to 11 April
        assertEquals(CalendarUtils.getDateAsString(april(9, 0), 1, app) + " - " + CalendarUtils.getDateAsString(april(11, 0), 1, app),
                ((TextView) activity.findViewById(R.id.entryDate)).getText().toString());
        // Built from INTERVAL=2 and BYDAY=TU: the interval, a dash, the weekly label and the
        // Tuesday name in parentheses.
        assertEquals("2-" + app.getString(R.string.weekly) + " (" + CalendarUtils.getDayName("TU") + ")",
                ((TextView) activity.findViewById(R.id.repeatRule)).getText().toString());
        assertEquals(Attendees.ATTENDEE_STATUS_DECLINED, attendeeStatus(self));
        assertTrue(((RadioButton) activity.findViewById(R.id.attending_no)).isChecked());

        // a deleted event closes the screen and opens the day view instead
        Intent gone = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, 999));
        AppointmentViewActivity missing = Robolectric.buildActivity(AppointmentViewActivity.class, gone).setup().get();
        assertTrue(missing.isFinishing());
        assertEquals(DayActivity.class.getName(), shadowOf(missing).getNextStartedActivity().getComponent().getClassName());
    }

    private static void collect(View v, List<View> out) {
        // Every view in the tree with the save id is collected, including nested ones.
        if (v.getId() == R.id.action_save_layout) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The save button of the editor's action bar. */
    private static void save(NewEditEventActivity activity) {
        List<View> found = new ArrayList<>();
        // The decor view is searched so the action bar is included; only shown views are clicked,
        // so hidden copies are skipped.
        collect(activity.getWindow().getDecorView(), found);
        for (View v : found) {
            if (v.isShown()) v.performClick();
        }
        idle();
    }

    private Cursor events(String selection, String... args) {
        // Column indexes used below: 0 id, 1 title, 2 location, 3 start, 4 end, 5 all-day, 6 rule,
        // 7 original id, 8 original instance time, 9 description, 10 time zone. Rows are sorted by
        // _ID, so the last row is the newest.
        return app.getContentResolver().query(Events.CONTENT_URI, new String[] { Events._ID, Events.TITLE, Events.EVENT_LOCATION, Events.DTSTART,
                Events.DTEND, Events.ALL_DAY, Events.RRULE, Events.ORIGINAL_ID, Events.ORIGINAL_INSTANCE_TIME, Events.DESCRIPTION, Events.EVENT_TIMEZONE },
                selection, args, Events._ID);
    }

    /** A new event from the "+" of a view, with a guest and a reminder, is written to Events, Reminders and Attendees. */
    @Test
    public void newEventIsSavedWithReminderAndGuest() {
        // Midnight of 9 April plus startHour 14 gives a 14:00 start; the end is expected one hour
        // later.
        Intent intent = new Intent(app, NewEditEventActivity.class).putExtra("startTime", april(9, 0)).putExtra("startHour", 14);
        NewEditEventActivity activity = Robolectric.buildActivity(NewEditEventActivity.class, intent).setup().visible().get();
        idle();
        ((EditText) activity.findViewById(R.id.title_edit_view)).setText("Dentist");
        ((EditText) activity.findViewById(R.id.location_edit_view)).setText("Main St");
        ((TextView) activity.findViewById(R.id.guests_chips_ui)).setText("Ann <ann@example.org>, ");
        Spinner reminder = activity.findViewById(R.id.allReminderLayout).findViewById(R.id.reminderSpinner);
        // Position 5 is expected to be stored as 15 minutes.
        reminder.setSelection(5);
        save(activity);

        assertTrue(activity.isFinishing());
        String eventId;
        try (Cursor c = events(null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            eventId = c.getString(0);
            assertEquals("Dentist", c.getString(1));
            assertEquals("Main St", c.getString(2));
            assertEquals(april(9, 14), c.getLong(3));
            assertEquals(april(9, 15), c.getLong(4));
            assertEquals(0, c.getInt(5));
            assertEquals("Europe/Berlin", c.getString(10));
        }
        try (Cursor c = app.getContentResolver().query(Reminders.CONTENT_URI, new String[] { Reminders.MINUTES }, Reminders.EVENT_ID + "=?",
                new String[] { eventId }, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(15, c.getInt(0));
        }
        try (Cursor c = app.getContentResolver().query(Attendees.CONTENT_URI, new String[] { Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL },
                Attendees.EVENT_ID + "=?", new String[] { eventId }, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Ann", c.getString(0));
            assertEquals("ann@example.org", c.getString(1));
        }
    }

    /** "Monthly on the nth weekday" counts the start's weekday in its month: Tuesday 5 March 2024 is the first, in the second week. */
    @Test
    public void monthlyByWeekdayRepeatsOnTheStartsWeekdayOfItsMonth() {
        // Local midnight of Tuesday 5 March 2024, a first Tuesday of its month.
        long march5 = new GregorianCalendar(2024, Calendar.MARCH, 5).getTimeInMillis();
        NewEditEventActivity activity = editor(new Intent(app, NewEditEventActivity.class).putExtra("startTime", march5).putExtra("startHour", 14));
        ((EditText) activity.findViewById(R.id.title_edit_view)).setText("Review");
        Spinner repeat = activity.findViewById(R.id.repeatSpinner);
        // The label of option 4 is passed as the failure message, so a mismatch shows the actual
        // text.
        assertTrue(repeat.getItemAtPosition(4).toString(), repeat.getItemAtPosition(4).toString().contains(" first "));
        repeat.setSelection(4);
        idle();
        save(activity);
        try (Cursor c = events(null)) {
            assertTrue(c.moveToFirst());
            // 1TU means the first Tuesday of the month.
            assertTrue(c.getString(6), c.getString(6).contains(";BYDAY=1TU"));
        }
    }

    /** A calendar store that takes no more writes, as when the device's storage is full. */
    public static class FullStorage extends CalendarProviderStandIn {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert fails as with a full database.
            throw new SQLiteFullException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Every update fails the same way, which covers saving an edited event.
            throw new SQLiteFullException();
        }
    }

    /** A new or edited event that the calendar store refuses keeps its form open, with a message. */
    @Test
    public void refusedSaveKeepsTheFormOpenAndSaysSo() {
        String eventId = addEvent("Planning", null, ME);
        // Both forms are built and loaded before the provider is swapped, so only their saves meet
        // the full store.
        NewEditEventActivity create = editor(new Intent(app, NewEditEventActivity.class).putExtra("startTime", april(9, 0)).putExtra("startHour", 14));
        ((EditText) create.findViewById(R.id.title_edit_view)).setText("Dentist");
        NewEditEventActivity edit = editor(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventId))));
        ((EditText) edit.findViewById(R.id.title_edit_view)).setText("Planning 2");
        // From here on, the calendar authority is served by FullStorage.
        Robolectric.setupContentProvider(FullStorage.class, CalendarContract.AUTHORITY);
        for (NewEditEventActivity form : Arrays.asList(create, edit)) {
            // Cleared for each form, so the toast checked belongs to that form's save.
            ShadowToast.reset();
            save(form);
            assertFalse(form.isFinishing());
            assertEquals(app.getString(R.string.error_event_not_saved), ShadowToast.getTextOfLatestToast());
        }
    }

    /** A drag on the view from one height to another, 50 ms a step. */
    private static void drag(View view, float x, float fromY, float toY) {
        // The pointer passes from fromY through the midpoint to toY and rests there for one more
        // step, with x fixed.
        TestHost.gesture(view, 50, x, fromY, x, (fromY + toY) / 2, x, toY, x, toY);
        idle();
    }

    /** The form's day overview: dragging the event moves its start, dragging its lower edge its end. */
    @Test
    public void dayOverviewDragMovesStartAndEdgeChangesEnd() {
        // The day overview is switched on before the editor is built, so the form shows it.
        Settings.getInstance(app).setNewEditEventDayOverView(true);
        Intent intent = new Intent(app, NewEditEventActivity.class).putExtra("startTime", april(9, 0)).putExtra("startHour", 9);
        NewEditEventActivity activity = Robolectric.buildActivity(NewEditEventActivity.class, intent).setup().get();
        idle();
        NewEditEventDayOverview overview = activity.findViewById(R.id.day_overview);
        Button from = activity.findViewById(R.id.timeFromButton);
        Button until = activity.findViewById(R.id.timeTilButton);
        // A 9:00 start gets a default length of one hour.
        assertEquals("09:00am", from.getText().toString());
        assertEquals("10:00am", until.getText().toString());

        // the screen is drawn before it is touched
        overview.draw(new Canvas(Bitmap.createBitmap(overview.getWidth(), overview.getHeight(), Bitmap.Config.ARGB_8888)));

        // the event dragged down by two hours starts at 11, its length kept
        float x = overview.getWidth() / 2f;
        // The press at 9.5 lands inside the 9 to 10 block and moves two hours, giving 11:00 to
        // 12:00.
        drag(overview, x, overview.getY(9.5f), overview.getY(11.5f));
        assertEquals("11:00am", from.getText().toString());
        assertEquals("12:00pm", until.getText().toString());

        // its lower edge dragged down by half an hour ends it at 12:30
        drag(overview, x, overview.getY(12f) + 4, overview.getY(12.5f) + 4);
        assertEquals("11:00am", from.getText().toString());
        assertEquals("12:30pm", until.getText().toString());
    }

    private NewEditEventActivity editor(Intent intent) {
        // Built visible and idled, so pending work finishes before the test fills in the form.
        NewEditEventActivity activity = Robolectric.buildActivity(NewEditEventActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    private List<String> attendees(String eventId) {
        List<String> emails = new ArrayList<>();
        // Sorted by email so the lists compare in a fixed order.
        try (Cursor c = app.getContentResolver().query(Attendees.CONTENT_URI, new String[] { Attendees.ATTENDEE_EMAIL },
                Attendees.EVENT_ID + "=?", new String[] { eventId }, Attendees.ATTENDEE_EMAIL)) {
            while (c.moveToNext()) emails.add(c.getString(0));
        }
        return emails;
    }

    /** From other apps: ACTION_SEND and ACTION_EDIT without data create events, ACTION_EDIT of an event edits it in place; the menu's copy adds one. */
    @Test
    public void externalIntentsCreateOrEditAndCopyAddsEvent() {
        // shared text becomes title and description
        save(editor(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Lunch").putExtra(Intent.EXTRA_TEXT, "with Bob")));
        // Column 9 is the description, which takes the shared text while the subject becomes the
        // title.
        try (Cursor c = events(Events.TITLE + "=?", "Lunch")) {
            assertTrue(c.moveToFirst());
            assertEquals("with Bob", c.getString(9));
        }

        // an all-day insert request is stored from UTC midnight to the next UTC midnight
        save(editor(new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event").putExtra(Events.TITLE, "Holiday")
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, april(10, 0)).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, april(10, 0))
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)));
        // Begin and end are both midnight of 10 April; the all-day flag makes the stored range UTC
        // midnight of the 10th to UTC midnight of the 11th.
        try (Cursor c = events(Events.TITLE + "=?", "Holiday")) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(5));
            assertEquals(utc(10), c.getLong(3));
            assertEquals(utc(11), c.getLong(4));
            assertEquals("UTC", c.getString(10));
        }

        // editing an event renames it and drops the guest no longer listed
        String eventId = addEvent("Planning", null, ME);
        // Two guests are added; the edit below lists only Ann, so Bob must be dropped.
        addAttendee(eventId, "Ann", "ann@example.org", Attendees.ATTENDEE_STATUS_INVITED);
        addAttendee(eventId, "Bob", "bob@example.org", Attendees.ATTENDEE_STATUS_INVITED);
        NewEditEventActivity edit = editor(new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventId))));
        assertEquals("Planning", ((EditText) edit.findViewById(R.id.title_edit_view)).getText().toString());
        ((EditText) edit.findViewById(R.id.title_edit_view)).setText("Planning 2");
        ((TextView) edit.findViewById(R.id.guests_chips_ui)).setText("ann@example.org, ");
        save(edit);
        try (Cursor c = events(null)) {
            // Lunch, Holiday and Planning: the edit changed a row rather than adding one.
            assertEquals(3, c.getCount());
        }
        try (Cursor c = events(Events._ID + "=?", eventId)) {
            assertTrue(c.moveToFirst());
            assertEquals("Planning 2", c.getString(1));
            // The start stays at 9 April 10:00 because only the title was changed.
            assertEquals(april(9, 10), c.getLong(3));
        }
        // Bob's row is gone and Ann's remains.
        assertEquals(Arrays.asList("ann@example.org"), attendees(eventId));

        // the details screen's copy writes a second event with the guests, the original stays
        AppointmentViewActivity view = Robolectric.buildActivity(AppointmentViewActivity.class,
                new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventId)))).setup().get();
        // The copy menu starts the editor with copyMode set.
        view.onMenuOptionSelected(R.id.menu_copy);
        Intent copy = shadowOf(view).getNextStartedActivity();
        assertTrue(copy.getBooleanExtra("copyMode", false));
        save(editor(copy));
        // Two rows now share the title; with the _ID ordering, the last one is the copy.
        try (Cursor c = events(Events.TITLE + "=?", "Planning 2")) {
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals(april(9, 10), c.getLong(3));
            assertEquals(Arrays.asList("ann@example.org"), attendees(c.getString(0)));
        }
    }

    /** A synced weekly series on Tuesdays 10 to 11 from 9 April. */
    private String addSyncedSeries(String title) {
        // The sync adapter URI allows _SYNC_ID to be written; a sync id makes the series count as
        // synced, which decides the choices offered when editing or deleting.
        return TestHost.addSeries(TestHost.asSyncAdapter(Events.CONTENT_URI), calendarId, title, april(9, 10), "FREQ=WEEKLY;BYDAY=TU",
                Events._SYNC_ID, "sync-" + title, Events.ORGANIZER, ME);
    }

    /** The details of the series' instance on the given April day, opened as a list tap does. */
    private AppointmentViewActivity details(String eventId, int day) {
        // The complete entry for that day's window is set as the static entry, and the activity is
        // started with a plain intent, as a list tap does.
        AppointmentViewActivity.entry = CalendarEntries.loadCompleteEntry(eventId, april(day, 0), april(day + 1, 0), app);
        AppointmentViewActivity activity = Robolectric.buildActivity(AppointmentViewActivity.class, new Intent(app, AppointmentViewActivity.class)).setup().get();
        idle();
        return activity;
    }

    /** Titles and starts of all instances in April. */
    private List<String> instances() {
        List<String> list = new ArrayList<>();
        // The Instances range runs from 1 April 00:00 to 30 April 23:00, sorted by begin.
        Uri uri = Instances.CONTENT_URI.buildUpon().appendPath(String.valueOf(april(1, 0))).appendPath(String.valueOf(april(30, 23))).build();
        try (Cursor c = app.getContentResolver().query(uri, new String[] { Instances.TITLE, Instances.BEGIN }, null, null, Instances.BEGIN)) {
            Calendar cal = Calendar.getInstance();
            while (c.moveToNext()) {
                cal.setTimeInMillis(c.getLong(1));
                // Each entry is "title@day hour" in the default zone, for example "Standup@9 10".
                list.add(c.getString(0) + "@" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY));
            }
        }
        return list;
    }

    /** For a series: editing "this instance" adds an exception, "this and future" ends the series and starts a new one. */
    @Test
    public void seriesEditOfOneInstanceAndOfFuture() {
        String series = addSyncedSeries("Standup");

        // "this instance" (first choice for synced events) on 16 April: renamed there only
        AppointmentViewActivity view = details(series, 16);
        view.onMenuOptionSelected(R.id.menu_edit);
        // Choice 0 is "this instance" for a synced series.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent intent = shadowOf(view).getNextStartedActivity();
        // Mode 1 is the single-instance edit.
        assertEquals(1, intent.getIntExtra("repeatedEventEditMode", -1));
        NewEditEventActivity edit = editor(intent);
        ((EditText) edit.findViewById(R.id.title_edit_view)).setText("Retro");
        save(edit);
        // The exception row points to the series through ORIGINAL_ID, keeps 16 April 10:00 as its
        // original instance time and has no rule of its own.
        try (Cursor c = events(Events.ORIGINAL_ID + "=?", series)) {
            assertTrue(c.moveToFirst());
            assertEquals(april(16, 10), c.getLong(8));
            assertNull(c.getString(6));
        }

        // "this and future" on 23 April, moved to 12:00: earlier instances stay at 10
        view = details(series, 23);
        view.onMenuOptionSelected(R.id.menu_edit);
        // Choice 2 is "this and future".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        intent = shadowOf(view).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("repeatedEventEditMode", -1));
        edit = editor(intent);
        edit.findViewById(R.id.timeFromButton).performClick();
        Intent picker = shadowOf(edit).getNextStartedActivity();
        // The picker's result gives a 12:00 start.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("hours", 12).putExtra("minutes", 0));
        save(edit);
        // The 9th stays at 10 and the renamed 16th exception keeps 10; the 23rd and 30th come from
        // the new series at 12.
        assertEquals(Arrays.asList("Standup@9 10", "Retro@16 10", "Standup@23 12", "Standup@30 12"), instances());
    }

    /** The details screen's delete, confirmed, removes a single event. */
    @Test
    public void deleteSingleEventFromDetails() {
        String eventId = addEvent("Dentist", null, ME);
        AppointmentViewActivity view = details(eventId, 9);
        view.onMenuOptionSelected(R.id.menu_delete);
        // The positive button confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(view.isFinishing());
        try (Cursor c = events(null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** For a synced series: "this instance", "this and future" and "all"; an unsynced series offers no single instance. */
    @Test
    public void deleteSeriesInstanceFutureAndAll() {
        String series = addSyncedSeries("Standup");
        // Choice 0 removes only the 16 April instance.
        details(series, 16).onMenuOptionSelected(R.id.menu_delete);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Arrays.asList("Standup@9 10", "Standup@23 10", "Standup@30 10"), instances());

        details(series, 23).onMenuOptionSelected(R.id.menu_delete);
        // Choice 2 from the 23rd removes the 23rd and the 30th.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Arrays.asList("Standup@9 10"), instances());

        details(series, 9).onMenuOptionSelected(R.id.menu_delete);
        // Choice 1 deletes the whole series.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Arrays.asList(), instances());

        // without a sync id the third choice is cancel
        String local = addEvent("Yoga", "FREQ=WEEKLY;BYDAY=TU", ME);
        details(local, 16).onMenuOptionSelected(R.id.menu_delete);
        // For an unsynced series, choice 2 cancels, so all four April Tuesdays remain.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(4, instances().size());
        details(local, 16).onMenuOptionSelected(R.id.menu_delete);
        // Choice 1 here removes the 16th and later, leaving only the 9th.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Arrays.asList("Yoga@9 10"), instances());
    }

    private List<Integer> reminders(String eventId) {
        // Sorted so the list compares in ascending minutes.
        List<Integer> minutes = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Reminders.CONTENT_URI, new String[] { Reminders.MINUTES }, Reminders.EVENT_ID + "=?",
                new String[] { eventId }, Reminders.MINUTES)) {
            while (c.moveToNext()) minutes.add(c.getInt(0));
        }
        return minutes;
    }

    /** A reminder added to a saved event shows in its details; reminders changed there are written when it is left; removing the last one clears the event's alarm flag. */
    @Test
    public void detailsSaveChangedRemindersOnLeaving() {
        String eventId = addEvent("Dentist", null, ME);
        // A 10-minute alert reminder exists before the details are opened.
        TestHost.insert(Reminders.CONTENT_URI, Reminders.EVENT_ID, eventId, Reminders.MINUTES, 10, Reminders.METHOD, Reminders.METHOD_ALERT);
        Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, Long.parseLong(eventId)));

        // the 10 minutes reminder is replaced by one 30 minutes before
        ActivityController<AppointmentViewActivity> details = Robolectric.buildActivity(AppointmentViewActivity.class, view).setup();
        idle();
        ViewGroup alarms = details.get().findViewById(R.id.alarmsLayout);
        // Child 1 of the alarms layout is the first reminder row; its spinner position maps
        // through REMINDER_MINUTES to 10.
        assertEquals(10, NewEditEventActivity.REMINDER_MINUTES[((Spinner) ((ViewGroup) alarms.getChildAt(1)).getChildAt(0)).getSelectedItemPosition()]);
        // Adding a reminder appends a row at child 2; it is set to position 8 and the first row is
        // removed through its third child.
        details.get().findViewById(R.id.add_reminder).performClick();
        idle();
        ((Spinner) ((ViewGroup) alarms.getChildAt(2)).getChildAt(0)).setSelection(8);
        ((ViewGroup) alarms.getChildAt(1)).getChildAt(2).performClick();
        idle();
        // Pausing is what writes the changed reminders; only the 30-minute one remains.
        details.pause();
        assertEquals(Arrays.asList(30), reminders(eventId));

        // A fresh screen shows the saved 30-minute reminder as child 1, which is then removed.
        details = Robolectric.buildActivity(AppointmentViewActivity.class, view).setup();
        idle();
        alarms = details.get().findViewById(R.id.alarmsLayout);
        ((ViewGroup) alarms.getChildAt(1)).getChildAt(2).performClick();
        details.pause();
        // Pausing with no reminders left clears every reminder row.
        assertEquals(Arrays.asList(), reminders(eventId));
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[] { Events.HAS_ALARM }, Events._ID + "=?", new String[] { eventId }, null)) {
            c.moveToFirst();
            // With the last reminder gone, HAS_ALARM is 0.
            assertEquals(0, c.getInt(0));
        }
    }
}
