/*
 * Drives the iCal import, iCal export and share, and settings backup and restore screens end to
 * end under Robolectric. Each test checks what ends up in the calendar provider, the app's own
 * database, shared preferences, files on external storage and scheduled alarms. Every test starts
 * from a host in Berlin time with one selected calendar named "Work", and AsyncTasks run inline,
 * so a tap followed by idle() leaves results ready to assert. Helpers turn provider and database
 * rows into "a|b" strings and loaded instances into "title day@hour" strings, so whole results
 * compare as lists. The import tests also watch the eventsToDelete.xml file and the
 * EXCEPTION_REMINDER alarms, which together track instances still to be removed from an imported
 * series until it has a sync id.
 */
package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelronor.bizcal.TestHost.ME;
import static pelronor.bizcal.TestHost.april;
import static pelronor.bizcal.TestHost.asSyncAdapter;
import static pelronor.bizcal.TestHost.idle;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Import iCal, export iCal and share, and settings backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class JobImportExportTest {

    /**
     * The application started by the host; every content resolver, preferences and storage call in
     * the tests goes through it.
     */
    private Application app;
    /**
     * Provider id, as a string, of the selected "Work" calendar. addEvent writes there, and the
     * backup test stores it as standard_calendar and as the calColors key.
     */
    private String calendarId;

    @Before
    public void setUp() {
        // Instances are read with the default Calendar, so the zone set here decides the hours in
        // inApril: 20240410T080000Z reads as "Dentist 10@10" in Berlin summer time.
        app = TestHost.startIn("Europe/Berlin");
        // Runs AsyncTask bodies on the calling thread, so imports, exports and file scans have
        // finished before the next assertion instead of waiting in the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage must read as mounted for the screens that scan, save and back up files under the
        // storage root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test starts with this one selected calendar; tests that need more calendars add
        // them themselves.
        calendarId = TestHost.addSelectedCalendar("Work");
    }

    @After
    public void tearDown() {
        // Pairs with TestHost.startIn; the host state of one test is torn down before the next
        // test starts.
        TestHost.tearDown();
    }

    /** "title day@hour" of every instance the app loads for April 2024, in time order. */
    private List<String> inApril() {
        List<String> out = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        // Goes through the app's own CalendarEntries rather than raw provider rows, so overrides
        // and removed instances appear as the app shows them.
        for (Object o : new CalendarEntries(april(1, 0), april(30, 23), app).getAllCalendarEntries()) {
            CalendarEntry e = (CalendarEntry) o;
            // The hour is read in the default zone, so a 16:00Z event on the 2nd gives "title
            // 2@18".
            c.setTimeInMillis(e.getBegin());
            out.add(e.getTitle() + " " + c.get(Calendar.DAY_OF_MONTH) + "@" + c.get(Calendar.HOUR_OF_DAY));
        }
        return out;
    }

    private static File write(File file, String... lines) throws Exception {
        // Creates missing folders such as Download or Documents below the storage root before
        // writing.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            // Lines are joined with CRLF and end with one more, as iCal content lines are
            // terminated.
            out.write(String.join("\r\n", lines) + "\r\n");
        }
        return file;
    }

    private File eventsToDelete() {
        // The import creates this file while instances wait to be removed. The tests check that it
        // appears after import and is gone once the refresher has finished or given up.
        return new File(app.getExternalFilesDir(null), "eventsToDelete.xml");
    }

    /** The pending alarms that send the iCal exception refresher broadcast. */
    private List<ShadowAlarmManager.ScheduledAlarm> refreshers() {
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Only alarms whose PendingIntent carries this action are counted, so other alarms the
            // app schedules leave the counts alone.
            if ("android.intent.action.EXCEPTION_REMINDER".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                out.add(alarm);
            }
        }
        return out;
    }

    // ---- import iCal ----

    /**
     * An .ics file opened from a file manager is imported into the chosen calendar; the
     * override of one instance of the series replaces that instance once the calendar has synced.
     */
    @Test
    public void icsFromFileManagerImportsSeriesWithOverride() throws Exception {
        // Three VEVENTs: a weekly series of four from the 2nd at 09:00 with a 15-minute display
        // alarm, an override under the same UID that moves the 9th to 11:00, and a UTC single
        // event.
        File ics = write(new File(Environment.getExternalStorageDirectory(), "Download/team.ics"),
                "BEGIN:VCALENDAR", "VERSION:2.0",
                "BEGIN:VEVENT", "UID:series-1", "SUMMARY:Standup",
                "DTSTART;TZID=Europe/Berlin:20240402T090000", "DTEND;TZID=Europe/Berlin:20240402T093000",
                "RRULE:FREQ=WEEKLY;COUNT=4",
                "BEGIN:VALARM", "ACTION:DISPLAY", "TRIGGER:-PT15M", "END:VALARM",
                "END:VEVENT",
                "BEGIN:VEVENT", "UID:series-1", "SUMMARY:Standup moved",
                "RECURRENCE-ID;TZID=Europe/Berlin:20240409T090000",
                "DTSTART;TZID=Europe/Berlin:20240409T110000", "DTEND;TZID=Europe/Berlin:20240409T113000",
                "END:VEVENT",
                "BEGIN:VEVENT", "UID:single-1", "SUMMARY:Dentist", "LOCATION:Main St",
                "DTSTART:20240410T080000Z", "DTEND:20240410T090000Z",
                "END:VEVENT",
                "END:VCALENDAR");
        // Started the way a file manager opens a file: ACTION_VIEW on a file URI with the
        // text/calendar type.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(ics), "text/calendar").setClass(app, IcalImportActivity.class);
        IcalImportActivity activity = Robolectric.buildActivity(IcalImportActivity.class, view).setup().get();
        TestHost.tap(activity.findViewById(R.id.import_export_button));

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // The message starts with imported/total, here 3/3 for the three VEVENTs. The full message
        // is the failure text if the assertion fails.
        assertTrue(shadowOf(done).getMessage().toString(), shadowOf(done).getMessage().toString().startsWith("3/3 "));
        // The neutral button of the done dialog finishes the import screen.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // Until the calendar has synced, the series keeps the overridden instance.
        assertEquals(Arrays.asList("Standup 2@9", "Standup 9@9", "Standup moved 9@11", "Dentist 10@10", "Standup 16@9", "Standup 23@9"), inApril());
        assertTrue(eventsToDelete().exists());
        String seriesId;
        // Only the series row has the title "Standup"; the override row is titled "Standup moved".
        try (Cursor c = app.getContentResolver().query(Events.CONTENT_URI, new String[] { Events._ID }, "title = ?", new String[] { "Standup" }, null)) {
            assertTrue(c.moveToFirst());
            seriesId = c.getString(0);
        }
        // TRIGGER:-PT15M became a 15-minute reminder row on the series.
        try (Cursor c = app.getContentResolver().query(Reminders.CONTENT_URI, new String[] { Reminders.MINUTES }, "event_id = ?", new String[] { seriesId }, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(15, c.getInt(0));
        }

        // The account's sync adapter gives the series its sync id; then the refresher alarm fires.
        app.getContentResolver().update(asSyncAdapter(Uri.withAppendedPath(Events.CONTENT_URI, seriesId)), TestHost.values(Events._SYNC_ID, "server-77"), null, null);
        assertEquals(1, refreshers().size());
        // Fires the alarm directly instead of moving the clock forward.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(refreshers().get(0));
        idle();

        // With the sync id present, the refresher removed the 9@9 instance, deleted its list and
        // armed no new alarm.
        assertEquals(Arrays.asList("Standup 2@9", "Standup moved 9@11", "Dentist 10@10", "Standup 16@9", "Standup 23@9"), inApril());
        assertFalse(eventsToDelete().exists());
        assertEquals(0, refreshers().size());
    }

    /** The values of some columns of one table's rows, each row as "a|b|...", in _id order. */
    private List<String> table(Uri uri, String... columns) {
        // Ordered by _id, so the expected lists compare in a fixed order.
        try (Cursor c = app.getContentResolver().query(uri, columns, null, null, "_id")) {
            return rows(c);
        }
    }

    private static List<String> rows(Cursor c) {
        List<String> out = new ArrayList<>();
        while (c.moveToNext()) {
            // Each column is read with getString, so integer columns come out as decimal text, for
            // example ALL_DAY 1 as "1".
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) row.append('|').append(c.getString(i));
            out.add(row.toString());
        }
        return out;
    }

    /** SettingsActivity's import/export chooser, opened and answered with the given item. */
    private Activity chooseInSettings(int item) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // In the chooser, item 0 starts the import screen and item 1 the export screen. The caller
        // reads the started intent from the shadow of the returned activity.
        settings.findViewById(R.id.import_export_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return settings;
    }

    /**
     * The import screen from the settings lists the calendar files on the storage newest
     * first; all-day dates, cancelled events, non-display alarms and guests follow their rules;
     * a file without a calendar fails.
     */
    @Test
    public void storageScanImportFollowsEventRules() throws Exception {
        // An empty calendar made an hour older, so the newest-first order puts plan.ics on top.
        File older = write(new File(Environment.getExternalStorageDirectory(), "old.ics"), "BEGIN:VCALENDAR", "END:VCALENDAR");
        older.setLastModified(System.currentTimeMillis() - 3600000L);
        // Holiday is all-day from the 15th to the 17th, with the end exclusive. "Called off" is
        // cancelled. Review has the account owner as organizer, one accepted guest and an AUDIO
        // alarm.
        write(new File(Environment.getExternalStorageDirectory(), "Documents/plan.ics"),
                "BEGIN:VCALENDAR", "VERSION:2.0",
                "BEGIN:VEVENT", "UID:h1", "SUMMARY:Holiday", "DTSTART;VALUE=DATE:20240415", "DTEND;VALUE=DATE:20240417", "END:VEVENT",
                "BEGIN:VEVENT", "UID:c1", "SUMMARY:Called off", "STATUS:CANCELLED",
                "DTSTART:20240416T080000Z", "DTEND:20240416T090000Z", "END:VEVENT",
                "BEGIN:VEVENT", "UID:r1", "SUMMARY:Review", "ORGANIZER:mailto:" + ME,
                "ATTENDEE;ROLE=REQ-PARTICIPANT;CN=Ann;PARTSTAT=ACCEPTED:mailto:ann@example.org",
                "DTSTART:20240417T080000Z", "DTEND:20240417T090000Z",
                "BEGIN:VALARM", "ACTION:AUDIO", "TRIGGER:-PT5M", "END:VALARM", "END:VEVENT",
                "END:VCALENDAR");

        Activity settings = chooseInSettings(0);
        // The import screen is rebuilt from the intent that the settings screen started.
        IcalImportActivity activity = Robolectric.buildActivity(IcalImportActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // Lets the storage scan fill the file list.
        idle();
        ListView files = activity.findViewById(R.id.calendarListView);
        // old.ics in the root and plan.ics in Documents are found; broken.ics is written only
        // later.
        assertEquals(2, files.getAdapter().getCount());
        View newest = files.getChildAt(0);
        assertEquals("plan.ics", ((TextView) newest.findViewById(R.id.fileName)).getText().toString());
        // Ticks the file's checkbox; the import button then imports only the ticked files.
        TestHost.tap(newest.findViewById(R.id.fileSelected));
        TestHost.tap(activity.findViewById(R.id.import_export_button));
        // the file has guests, so the import asks whether to take them along
        AlertDialog guests = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.chooseGuestImport), shadowOf(guests).getMessage().toString());
        guests.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // "3/3" counts all three VEVENTs, although the cancelled one gets no event row in the
        // table below.
        assertEquals("3/3 " + app.getString(R.string.import_done), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Holiday is stored as all-day at UTC midnight of the 15th. Review is stored at 08:00Z,
        // which is 10:00 in Berlin.
        assertEquals(Arrays.asList("Holiday|1|" + TestHost.utc(2024, Calendar.APRIL, 15), "Review|0|" + (april(17, 10))),
                table(Events.CONTENT_URI, Events.TITLE, Events.ALL_DAY, Events.DTSTART));
        // The all-day Holiday shows at hour 0 on the 15th.
        assertEquals(Arrays.asList("Holiday 15@0", "Review 17@10"), inApril());
        // the audio alarm is no reminder; the guest comes along because the organizer owns the calendar
        assertEquals(0, table(Reminders.CONTENT_URI, Reminders.MINUTES).size());
        assertEquals(Arrays.asList("Ann|ann@example.org|" + CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED),
                table(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.ATTENDEE_NAME,
                        CalendarContract.Attendees.ATTENDEE_EMAIL, CalendarContract.Attendees.ATTENDEE_STATUS));

        // a file without BEGIN:VCALENDAR is no calendar
        File broken = write(new File(Environment.getExternalStorageDirectory(), "broken.ics"), "SUMMARY:nothing");
        // Opened with a file URI and no MIME type.
        IcalImportActivity failing = Robolectric.buildActivity(IcalImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken)).setClass(app, IcalImportActivity.class)).setup().get();
        failing.findViewById(R.id.import_export_button).performClick();
        idle();
        // Failure shows the import_failed text in the latest dialog.
        assertEquals(app.getString(R.string.import_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Into a local calendar the override's instance is handed to the exception receiver at
     * once; while the series has no sync id the receiver re-arms with a doubling wait capped at
     * ten minutes, after a day hourly, and after a week it gives up and deletes its list.
     */
    @Test
    public void exceptionReceiverBacksOffUntilSyncedAndGivesUpAfterAWeek() throws Exception {
        // Adds a calendar of the local account type beside Work, for the spinner below to pick.
        LocalCalendarActivity.createLocalCalendarForKindleFire(Robolectric.buildActivity(Activity.class).setup().get());
        Settings.FORCE_CALENDAR_LOAD = true;
        // A two-instance weekly series whose 9th is excluded by EXDATE. That excluded instance is
        // what the import queues, as the eventsToDelete.xml check below shows.
        File ics = write(new File(Environment.getExternalStorageDirectory(), "series.ics"),
                "BEGIN:VCALENDAR",
                "BEGIN:VEVENT", "UID:s2", "SUMMARY:Yoga", "DTSTART:20240402T160000Z", "DTEND:20240402T170000Z",
                "RRULE:FREQ=WEEKLY;COUNT=2", "EXDATE:20240409T160000Z", "END:VEVENT",
                "END:VCALENDAR");
        IcalImportActivity activity = Robolectric.buildActivity(IcalImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(ics)).setClass(app, IcalImportActivity.class)).setup().get();
        Spinner calendars = activity.findViewById(R.id.spCalendar_choose);
        // Selects the calendar whose account type is LOCAL; if several matched, the last one would
        // win.
        for (int i = 0; i < calendars.getCount(); i++) {
            if (((CalendarClass) calendars.getItemAtPosition(i)).getSyncAccountType().equals(CalendarContract.ACCOUNT_TYPE_LOCAL)) {
                calendars.setSelection(i);
            }
        }
        activity.findViewById(R.id.import_export_button).performClick();
        idle();
        assertTrue(eventsToDelete().exists());
        List<ShadowAlarmManager.ScheduledAlarm> next = refreshers();
        assertEquals(1, next.size());
        Intent retry = shadowOf(next.get(0).operation).getSavedIntent();
        // The first step of the back-off asks for a wait of 40000 ms, that is 40 s.
        assertEquals(40000L, retry.getLongExtra("alarmTime", 0));

        // the refresher as its alarm sends it, later in the chain: each run arms one new alarm
        long now = System.currentTimeMillis();
        // Step one: 400000 doubled would be 800000, which the cap lowers to 600000, ten minutes.
        // Step two: a timeStamp two days old is past a day, so the wait is 3600000, one hour,
        // whatever alarmTime says.
        for (long[] step : new long[][] { { 400000L, now, 600000L }, { 40000L, now - 2 * 86400000L, 3600000L } }) {
            List<ShadowAlarmManager.ScheduledAlarm> armed = refreshers();
            // Alarms from earlier steps stay scheduled, so the check is that exactly one was added
            // and that some alarm carries the expected wait.
            int before = armed.size();
            // Reuses the first alarm's intent, so the action and other extras match, and replaces
            // only alarmTime and timeStamp.
            app.sendBroadcast(new Intent(retry).putExtra("alarmTime", step[0]).putExtra("timeStamp", step[1]));
            idle();
            armed = refreshers();
            assertEquals(before + 1, armed.size());
            long[] waits = new long[armed.size()];
            for (int i = 0; i < waits.length; i++) waits[i] = shadowOf(armed.get(i).operation).getSavedIntent().getLongExtra("alarmTime", 0);
            assertTrue(Arrays.toString(waits), Arrays.stream(waits).anyMatch(w -> w == step[2]));
        }
        int armed = refreshers().size();
        // A timeStamp eight days old is past the week limit: the receiver deletes its list and
        // arms no alarm.
        app.sendBroadcast(new Intent(retry).putExtra("timeStamp", now - 8 * 86400000L));
        idle();
        assertFalse(eventsToDelete().exists());
        assertEquals(armed, refreshers().size());
    }

    // ---- export iCal and share ----

    private String addEvent(String title, long start, String rrule, boolean allDay) {
        // Every event gets a location. All-day events use UTC and last one day; timed events use
        // Berlin time and last one hour.
        Object[] more = { Events.EVENT_LOCATION, "Main St", Events.ALL_DAY, allDay ? 1 : 0, Events.EVENT_TIMEZONE, allDay ? "UTC" : "Europe/Berlin" };
        // Without an rrule, a single event with an explicit end is inserted; with one, a series is
        // inserted through addSeries.
        return rrule == null ? TestHost.addEvent(calendarId, title, start, start + (allDay ? 86400000L : 3600000L), more)
                : TestHost.addSeries(Events.CONTENT_URI, calendarId, title, start, rrule, more);
    }

    /** The text of the one file a share intent carries. */
    private static String sharedFile(Intent share) throws Exception {
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // The URI's path is opened as a local file.
        return new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()));
    }

    /** The export from the settings writes one .ics per calendar with events and shares them with a mail app. */
    @Test
    public void exportSharesIcsOfEachCalendarWithEvents() throws Exception {
        String seriesId = addEvent("Standup", april(2, 9), "FREQ=WEEKLY;COUNT=4", false);
        // A 90-minute alert reminder. Together with HAS_ALARM set just after, the export writes it
        // as TRIGGER:-P0DT1H30M0S.
        TestHost.insert(Reminders.CONTENT_URI, Reminders.EVENT_ID, seriesId, Reminders.MINUTES, 90, Reminders.METHOD, Reminders.METHOD_ALERT);
        app.getContentResolver().update(Uri.withAppendedPath(Events.CONTENT_URI, seriesId), TestHost.values(Events.HAS_ALARM, 1), null, null);
        addEvent("Dentist", april(10, 10), null, false);
        // A second selected calendar with no events. It is listed, but no file is shared for it.
        TestHost.addSelectedCalendar("Empty");

        Activity settings = chooseInSettings(1);
        IcalExportActivity activity = Robolectric.buildActivity(IcalExportActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(2, ((ListView) activity.findViewById(R.id.calendarListView)).getAdapter().getCount());
        activity.findViewById(R.id.import_export_button).performClick();
        // Item 1 of the export target dialog shares; item 0 saves to storage, as the next test
        // uses.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(activity.isFinishing());

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND_MULTIPLE
        // intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // the calendar without events gives no file
        String ics = sharedFile(share);
        // The file lies in the app's external files folder, with the calendar name and "_" as
        // prefix.
        assertTrue(((Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getPath().startsWith(app.getExternalFilesDir(null) + "/Work_"));
        assertTrue(ics, ics.startsWith("BEGIN:VCALENDAR\r\n"));
        // The file ends without a CRLF after END:VCALENDAR.
        assertTrue(ics, ics.endsWith("END:VEVENT\r\nEND:VCALENDAR"));
        // DTEND at 10:00 comes from the one hour addEvent gives timed events.
        for (String line : new String[] { "X-WR-CALNAME:Work", "SUMMARY:Standup", "DTSTART;TZID=Europe/Berlin:20240402T090000",
                "DTEND;TZID=Europe/Berlin:20240402T100000", "RRULE:FREQ=WEEKLY;COUNT=4", "TRIGGER:-P0DT1H30M0S",
                "SUMMARY:Dentist", "DTSTART;TZID=Europe/Berlin:20240410T100000", "LOCATION:Main St" }) {
            // Matching with CRLF on both sides keeps a line from passing as the prefix of a longer
            // line.
            assertTrue(line, ics.contains("\r\n" + line + "\r\n"));
        }
    }

    /**
     * Saved to the storage instead; all-day dates and a cancelled instance of a synced
     * series (written as its RECURRENCE-ID) follow their rules; with no calendar ticked nothing is
     * exported; the event screen shares one event as text.
     */
    @Test
    public void exportToStorageWritesAllDayAndCancelledInstances() throws Exception {
        String seriesId = addEvent("Standup", april(2, 9), "FREQ=WEEKLY;COUNT=4", false);
        // The sync id has a "_R" suffix; the expected UID line shows the export building the UID
        // from the part before it.
        app.getContentResolver().update(asSyncAdapter(Uri.withAppendedPath(Events.CONTENT_URI, seriesId)), TestHost.values(Events._SYNC_ID, "abc123_R20240402"), null, null);
        // Removes the series instance on the 9th, which is found by loading the entry in a window
        // on that day. The export writes it as a cancelled instance.
        CalendarEntries.deleteEvent(CalendarEntries.loadCompleteEntry(seriesId, april(9, 0), april(9, 23), app), app, 1, false);
        addEvent("Holiday", TestHost.utc(2024, Calendar.APRIL, 15), null, true);

        IcalExportActivity activity = Robolectric.buildActivity(IcalExportActivity.class, new Intent(app, IcalExportActivity.class)).setup().get();
        activity.findViewById(R.id.import_export_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertTrue(activity.isFinishing());
        // Saved into the BusinessCalendar folder at the storage root. Only Work is selected, so
        // there is one file.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "BusinessCalendar").listFiles();
        assertEquals(1, saved.length);
        String ics = new String(Files.readAllBytes(saved[0].toPath()));
        // The all-day DTEND is the next day. The cancelled instance carries its Berlin start as
        // RECURRENCE-ID, with SEQUENCE:1 and STATUS:CANCELLED.
        for (String line : new String[] { "UID:abc123@google.com", "DTSTART;VALUE=DATE:20240415", "DTEND;VALUE=DATE:20240416",
                "RECURRENCE-ID;TZID=Europe/Berlin:20240409T090000", "SEQUENCE:1", "STATUS:CANCELLED" }) {
            assertTrue(line, ics.contains("\r\n" + line + "\r\n"));
        }

        IcalExportActivity none = Robolectric.buildActivity(IcalExportActivity.class, new Intent(app, IcalExportActivity.class)).setup().get();
        ListView list = none.findViewById(R.id.calendarListView);
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.calSelectedCheckbox)).setChecked(false);
        none.findViewById(R.id.import_export_button).performClick();
        // With nothing ticked, a toast says so and the screen stays open.
        assertEquals(app.getString(R.string.no_calendars), ShadowToast.getTextOfLatestToast());
        assertFalse(none.isFinishing());

        // the event screen's share menu: as e-mail the free version sends the event as text
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(Events.CONTENT_URI, seriesId))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, april(16, 9)).putExtra(CalendarContract.EXTRA_EVENT_END_TIME, april(16, 10));
        AppointmentViewActivity details = Robolectric.buildActivity(AppointmentViewActivity.class, view).setup().get();
        idle();
        details.onMenuOptionSelected(R.id.menu_share);
        // Item 0 of the share dialog picks e-mail.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent mail = null;
        // Drains every started activity and keeps the EXTRA_INTENT of the last chooser.
        for (Intent started; (started = shadowOf(details).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) mail = started.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Standup", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("Standup"));
        // The event goes as text only, with no attached file.
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---- settings backup and restore (.bcs) ----

    private File backupFolder() {
        // The folder the storage export writes to; the backup picker lists files from here.
        return new File(Environment.getExternalStorageDirectory(), "BusinessCalendar");
    }

    /** Settings exported to a .bcs file come back, converted to their stored form, when the file is picked and imported. */
    @Test
    public void settingsBackupIsRestoredThroughThePicker() throws Exception {
        // Values of several types, including a long and the Work calendar id as the standard
        // calendar.
        app.getSharedPreferences("Preferences", 0).edit().putInt("start_time", 8).putInt("start_view", 2)
                .putLong("standard_event_time", 1800000L).putInt("favorite_bar_height", 22)
                .putInt("standard_calendar", Integer.parseInt(calendarId)).putInt("year_view_all_day_events_treatment", 3).commit();
        // A colour for Work, kept in a second preferences file.
        app.getSharedPreferences("calColors", 0).edit().putInt(calendarId, 0xff00aa00).commit();

        // the screen is an orphan: started as its callers would, with "export"
        SettingsImportExport export = Robolectric.buildActivity(SettingsImportExport.class,
                new Intent(app, SettingsImportExport.class).putExtra("export", true)).setup().get();
        tick(export, R.id.checkbox_preferences, R.id.checkbox_calendar_settings);
        export.findViewById(R.id.save_button).performClick();
        // Item 0 of the target dialog saves to storage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(export.isFinishing());
        File[] backups = backupFolder().listFiles();
        assertEquals(1, backups.length);
        // The name is "preferences_", eight digits, "_", a dash-separated time and ".bcs".
        assertTrue(backups[0].getName(), backups[0].getName().matches("preferences_\\d{8}_\\d\\d-\\d\\d-\\d\\d\\.bcs"));
        // the free version keeps the template, history, quick response and widget groups hidden and out
        assertEquals(View.GONE, export.findViewById(R.id.template_settings).getVisibility());
        assertEquals(new TreeSet<>(Arrays.asList("CalSettings", "Preferences", "pro_settings", "recent_time_zones")),
                new TreeSet<>(SettingsImportFilePicker.loadFromFile(backups[0].getPath()).keySet()));

        // Wipes what was exported and sets a different start_time, so the restore has to bring
        // each value back.
        app.getSharedPreferences("Preferences", 0).edit().clear().putInt("start_time", 10).commit();
        app.getSharedPreferences("calColors", 0).edit().clear().commit();
        app.getSharedPreferences("calSelected", 0).edit().clear().commit();

        SettingsImportFilePicker picker = Robolectric.buildActivity(SettingsImportFilePicker.class).setup().get();
        idle();
        ListView files = picker.findViewById(R.id.listViewImportFile);
        assertEquals(1, files.getAdapter().getCount());
        // Clicking the one listed backup loads it and returns an intent for SettingsImportExport
        // as the picker's result.
        files.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        Intent loaded = shadowOf(picker).getResultIntent();
        assertEquals(SettingsImportExport.class.getName(), loaded.getComponent().getClassName());

        SettingsImportExport restore = Robolectric.buildActivity(SettingsImportExport.class, loaded).setup().get();
        // The backup holds preferences, so that group is shown.
        assertEquals(View.VISIBLE, restore.findViewById(R.id.preferences).getVisibility());
        assertEquals(View.GONE, restore.findViewById(R.id.template_settings).getVisibility());
        tick(restore, R.id.checkbox_preferences, R.id.checkbox_calendar_settings);
        restore.findViewById(R.id.save_button).performClick();
        assertTrue(restore.isFinishing());
        // Saving returns RESULT_OK and shows the success toast.
        assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
        assertEquals(app.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());

        SharedPreferences prefs = app.getSharedPreferences("Preferences", 0);
        assertEquals(8, prefs.getInt("start_time", -1));
        assertEquals(2, prefs.getInt("start_view", -1));
        assertEquals(1800000L, prefs.getLong("standard_event_time", -1));
        // the bar height is kept in four steps only
        assertEquals(20, prefs.getInt("favorite_bar_height", -1));
        assertEquals(3, prefs.getInt("year_view_all_day_events_treatment", -1));
        assertEquals(Integer.parseInt(calendarId), prefs.getInt("standard_calendar", -1));
        assertEquals(0xff00aa00, app.getSharedPreferences("calColors", 0).getInt(calendarId, 0));
        // Restoring calendar settings also lists Work in calSelected again.
        assertTrue(app.getSharedPreferences("calSelected", 0).contains(calendarId));
    }

    /**
     * An unreadable file or no backup is refused; nothing ticked writes nothing; a pro
     * backup's templates, history and quick responses replace the present ones (the template's
     * calendar found by name and account, the default template taken over, an unreadable history
     * item skipped), but its widget settings are not taken.
     */
    @Test
    public void backupRefusalsAndProBackupIntoFreeVersion() throws Exception {
        // A file in the backup folder that is not a serialized map.
        write(new File(backupFolder(), "broken.bcs"), "not a backup");
        SettingsImportFilePicker picker = Robolectric.buildActivity(SettingsImportFilePicker.class).setup().get();
        idle();
        ((ListView) picker.findViewById(R.id.listViewImportFile)).performItemClick(null, 0, 0);
        // The picker stays open and shows the failure toast.
        assertFalse(picker.isFinishing());
        assertEquals(app.getString(R.string.import_settings_failed), ShadowToast.getTextOfLatestToast());
        // a file holding a type that no backup is written with is refused before that type is read
        HashMap<String, Object> foreign = new HashMap<>();
        // A java.util.Date stored under a key that backups do use.
        foreign.put("Preferences", new java.util.Date());
        File foreignFile = new File(backupFolder(), "foreign.bcs");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(foreignFile))) {
            out.writeObject(foreign);
        }
        assertNull(SettingsImportFilePicker.loadFromFile(foreignFile.getPath()));
        foreignFile.delete();

        SettingsImportExport nothingLoaded = Robolectric.buildActivity(SettingsImportExport.class, new Intent(app, SettingsImportExport.class)).setup().get();
        // Without "loadedSettings" or "export", the screen finishes at once.
        assertTrue(nothingLoaded.isFinishing());

        SettingsImportExport export = Robolectric.buildActivity(SettingsImportExport.class,
                new Intent(app, SettingsImportExport.class).putExtra("export", true)).setup().get();
        // Saving with no box ticked writes no file, so the folder still holds only broken.bcs.
        export.findViewById(R.id.save_button).performClick();
        assertTrue(export.isFinishing());
        assertEquals(1, backupFolder().listFiles().length);

        // a backup as the pro version writes it
        SettingsExportData data = new SettingsExportData();
        // The template names its calendar by display name, account and account type; the restore
        // finds Work from these.
        SettingsExportData.ExportTemplateItem review = data.newTemplateItem("Review", data.newCalendar("Work", ME, "com.google"), "",
                "Code review", "840", "Room 2", "", null, "15:1", null, -1, 60, 0, 0, null);
        review.setOldValues(0, 1400, 1500, 0);
        review.setDefault();
        HashMap<String, Object> backup = new HashMap<>();
        backup.put("pro_settings", true);
        backup.put("templates", new ArrayList<>(Arrays.asList(review.getExportTemplate())));
        backup.put("shortAnswers", new TreeSet<>(Arrays.asList("Can't make it")));
        // A history item with no content, which the restore skips.
        Map<String, String> noContent = new HashMap<>();
        noContent.put("timestamp", "5");
        noContent.put("count", "1");
        // History is a list of two lists: titles first, then locations, as the restored tables
        // below show.
        backup.put("history", new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.asList(noContent, data.newHistoryItem("1", "Meeting", "1000", "4").getExportHistoryItem())),
                new ArrayList<>(Arrays.asList(data.newHistoryItem("1", "Office", "3000", "2").getExportHistoryItem())))));
        // Widget settings under WidgetsSelections_old. After the restore, the WidgetsSelections
        // file lacks the key.
        HashMap<String, Object> widgets = new HashMap<>();
        widgets.put("widget_size_4x4", false);
        backup.put("WidgetsSelections_old", widgets);
        // A start_time of 9, to check that a backup without preferences leaves them as they are.
        app.getSharedPreferences("Preferences", 0).edit().putInt("start_time", 9).commit();
        TemplatesManager templates = new TemplatesManager(export);
        templates.initDB();
        // An existing template and history entry that the restore must replace.
        templates.insertTemplate(-1, "Old", null, "Old", -1, -1, 0, -1, null, null, null, null, -1, -1, null, false);
        new HistoryManager(app).insertTitleAndLocation("Old title", "Old place");
        idle();
        SettingsImportExport restore = Robolectric.buildActivity(SettingsImportExport.class,
                new Intent(app, SettingsImportExport.class).putExtra("loadedSettings", backup)).setup().get();
        // This backup has no preferences, so that group is hidden.
        assertEquals(View.GONE, restore.findViewById(R.id.preferences).getVisibility());
        tick(restore, R.id.checkbox_template_settings, R.id.checkbox_history_settings, R.id.checkbox_quick_responses_settings, R.id.checkbox_widgets);
        restore.findViewById(R.id.save_button).performClick();
        assertTrue(restore.isFinishing());

        // "Old" is gone and only "Review" remains.
        assertEquals(Arrays.asList("Review"), rows("templates", "template_name"));
        // The default template setting now points at the restored Review.
        Intent template = templates.getTemplateData(Settings.getInstance(app).getDefaultTemplate());
        templates.closeDB();
        assertEquals("Review", template.getStringExtra("template_name"));
        // The calendar comes back as name##account.
        assertEquals("Work##" + ME, template.getStringExtra("calendar_name_and_account"));
        assertEquals(1400, template.getIntExtra("start_time", 0));
        assertEquals("15:1", template.getStringExtra("reminder"));
        assertEquals(Arrays.asList("Can't make it"), new EmailAnswersManager(app).getAllEmailAnswers());
        // Only Meeting is restored from the first list: the item without content is skipped, and
        // "Old title" is replaced.
        assertEquals(Arrays.asList("Meeting|1000|4"), rows("history_title", "content", "timestamp", "count"));
        assertEquals(Arrays.asList("Office|3000|2"), rows("history_location", "content", "timestamp", "count"));
        assertFalse(app.getSharedPreferences("WidgetsSelections", 0).contains("widget_size_4x4"));
        // groups the backup lacks stay as they were
        assertEquals(9, app.getSharedPreferences("Preferences", 0).getInt("start_time", -1));
    }

    /** Rows of one of the app's own tables, each as "a|b|...". */
    private List<String> rows(String table, String... columns) {
        // Opens the app's database through its helper and closes it in finally, even when the
        // query throws.
        OpenDBHelper helper = new OpenDBHelper(app);
        try (Cursor c = helper.getReadableDatabase().query(table, columns, null, null, null, null, "_id")) {
            return rows(c);
        } finally {
            helper.close();
        }
    }

    /** The user ticks these groups. */
    private static void tick(Activity screen, int... boxes) {
        // setChecked fires any OnCheckedChangeListener, so the screen sees the change as it would
        // see a tap.
        for (int box : boxes) ((CheckBox) screen.findViewById(box)).setChecked(true);
    }
}
