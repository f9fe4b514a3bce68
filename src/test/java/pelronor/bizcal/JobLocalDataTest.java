/*
 * Robolectric tests that drive the app's own screens against a calendar provider prepared by
 * TestHost in the Europe/Berlin zone. They cover three areas: templates saved through
 * TemplateSaveActivity and read back from the "templates" table, title history filled and picked
 * through HistoryListActivity, and quick responses edited in EmailAnswersActivity and offered by
 * MeetingResponseActivity. Each step builds the next activity from the intent the previous screen
 * started, so the helpers started, returnResult and mail consume the shadow's recorded intents in
 * the order they were queued. setUp resets the static auto-fill flags and runs paused AsyncTasks
 * on the calling thread before each test, and tearDown hands cleanup to TestHost.TestHost.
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
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pelronor.bizcal.alerts.MeetingResponseActivity;
import pelronor.bizcal.alerts.ReminderReceiver;

/** Templates, title and location history, and quick e-mail responses and mailing attendees. */
@RunWith(RobolectricTestRunner.class)
public class JobLocalDataTest {

    /**
     * Set in setUp for each test; the application is the context used to build intents and to read
     * preferences and resources.
     */
    private Application app;
    /**
     * Id of the "Work" calendar created in setUp; every event from addEvent goes into it.
     */
    private String calendarId;

    @Before
    public void setUp() {
        app = TestHost.startIn("Europe/Berlin");
        // These flags are static, so a value left by an earlier test would carry over; the history
        // tests depend on both starting false.
        HistoryManager.auto_fill_running_title = false;
        HistoryManager.auto_fill_running_location = false;
        // With the executor replaced, a paused AsyncTask's background part runs at once on the
        // calling thread, so database work started by a screen is done when the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        calendarId = TestHost.addSelectedCalendar("Work");
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    /** A stored preference, read afresh by the app's settings as after a restart. */
    private void preference(String key, Object value) {
        // Only Boolean and Integer values are handled; anything else fails the cast to Integer.
        if (value instanceof Boolean) {
            // commit rather than apply, so the value is on disk before newSettings reads it back.
            app.getSharedPreferences("Preferences", 0).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            app.getSharedPreferences("Preferences", 0).edit().putInt(key, (Integer) value).commit();
        }
        TestHost.newSettings();
    }

    private String addEvent(String title, String location, int day) {
        // Every event runs from 10 to 11 on the given April day, with the location written to
        // Events.EVENT_LOCATION; the id string comes back for later updates.
        return TestHost.addEvent(calendarId, title, april(day, 10), april(day, 11), Events.EVENT_LOCATION, location);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts a list shows in its rows, read through the list's own adapter. */
    private static List<String> rows(ListView list, String column) {
        List<String> out = new ArrayList<>();
        // Works only for cursor-backed adapters, since each item is cast to Cursor; a column the
        // cursor lacks makes getColumnIndexOrThrow throw IllegalArgumentException.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            out.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return out;
    }

    /** A context-menu choice on one row of a list, as the framework hands it to onContextItemSelected. */
    private static RoboMenuItem contextItem(int itemId, int position) {
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // No view is supplied, and the position doubles as the row id, so code that reads
                // either one gets the same number.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** The next activity of the given class that a screen started, skipping others (e.g. the ads consent screen). */
    private static ShadowActivity.IntentForResult started(Activity activity, Class<?> target) {
        ShadowActivity.IntentForResult next;
        // Each intent that does not match is consumed and dropped; when the queue runs out without
        // a match, the test fails with the class name.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(target.getName())) {
                return next;
            }
        }
        throw new AssertionError(target.getSimpleName() + " not started");
    }

    /** The activity a screen started for a result, handed its result back as the system does. */
    private static void returnResult(Activity caller, ShadowActivity.IntentForResult request, Activity callee) {
        // The callee must have called setResult before this; its code and data reach the caller's
        // onActivityResult together with the original request intent.
        shadowOf(caller).receiveResult(request.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    // ---- templates ----

    /** A template made in the templates screen fills a new event when picked from the list. */
    @Test
    public void templateMadeInSettingsFillsNewEvent() {
        // Any activity can launch the templates list, so a bare one is enough here.
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        MenuActions.startTemplatesListActivity(settings, false);
        ActivityController<TemplatesListActivity> manage = Robolectric.buildActivity(TemplatesListActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        // The save button of the templates list starts a new-event form that is used to make a
        // template, picked up here as the list's next started activity.
        manage.get().findViewById(R.id.save_button).performClick();

        NewEditEventActivity form = Robolectric.buildActivity(NewEditEventActivity.class,
                shadowOf(manage.get()).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.title_edit_view)).setText("Jour fixe");
        ((EditText) form.findViewById(R.id.location_edit_view)).setText("Room 1");
        // Opened this way, saving finishes the form and starts TemplateSaveActivity with its
        // fields, whose name field starts out as the title.
        form.saveAndFinish();
        assertTrue(form.isFinishing());
        TemplateSaveActivity save = Robolectric.buildActivity(TemplateSaveActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        assertEquals("Jour fixe", text(save, R.id.template_name));
        save.findViewById(R.id.save_button).performClick();
        assertTrue(save.isFinishing());

        // Cycling pause and resume lets the list pick up the row that the other screen saved,
        // before the rows are read.
        manage.pause().resume();
        assertEquals(Arrays.asList("Jour fixe"), rows(manage.get().getListView(), "template_name"));

        // "When adding a new event: choose a template" opens the list for a pick (request 8).
        preference("when_adding_new_event", 1);
        NewEditEventActivity newEvent = Robolectric.buildActivity(NewEditEventActivity.class,
                new Intent(app, NewEditEventActivity.class).putExtra("startHour", 14)).setup().get();
        ShadowActivity.IntentForResult pick = started(newEvent, TemplatesListActivity.class);
        // Request code 8 is handed back unchanged by returnResult, so the form's onActivityResult
        // treats the result as a template pick.
        assertEquals(8, pick.requestCode);
        TemplatesListActivity picker = Robolectric.buildActivity(TemplatesListActivity.class, pick.intent).setup().get();
        // Row 0 is the only template; tapping it finishes the picker with a result intent.
        picker.getListView().performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        returnResult(newEvent, pick, picker);

        // Both fields come from the picked template, not from the startHour extra.
        assertEquals("Jour fixe", text(newEvent, R.id.title_edit_view));
        assertEquals("Room 1", text(newEvent, R.id.location_edit_view));
    }

    /** The row of the template with this name as "title|start|end|allDay|location|calendar|rrule". */
    private String template(String name) {
        // Opens its own helper so the table is read as stored, independent of any open screen.
        OpenDBHelper helper = new OpenDBHelper(app);
        try (Cursor c = helper.getReadableDatabase().query("templates", new String[] { "title", "start_time", "end_time", "all_day",
                "location", "calendar_name_and_account", "rrule" }, "template_name = ?", new String[] { name }, null, null, null)) {
            // No row with this name gives null rather than a failure, so callers can test for
            // absence.
            if (!c.moveToFirst()) {
                return null;
            }
            // At most one row may carry a name; a second row would mean replacing had added a new
            // template instead of overwriting.
            assertFalse("one row per name", c.moveToNext());
            // moveToNext returned false and left the cursor past the end, so it is moved back
            // before reading.
            c.moveToFirst();
            // Int columns are read with getInt, so a field left out shows as -1, while a null text
            // column prints as "null" through string concatenation.
            return c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getInt(3) + "|" + c.getString(4) + "|" + c.getString(5) + "|" + c.getString(6);
        } finally {
            // Runs after try-with-resources has closed the cursor, even when the one-row assertion
            // fails.
            helper.close();
        }
    }

    /** The fields NewEditEventActivity.saveAsTemplate hands to the save screen. */
    private Intent templateFields(String title, int start, int end) {
        // Times are hhmm integers, so 1200 and 1300 mean 12:00 to 13:00; only the rrule and the
        // title differ from a blank event.
        return new Intent(app, TemplateSaveActivity.class).putExtra("calendar_name_and_account", "Work##" + ME)
                .putExtra("title", title).putExtra("start_time", start).putExtra("end_time", end).putExtra("duration_days", 0)
                .putExtra("all_day", false).putExtra("location", "").putExtra("description", "").putExtra("reminder", "")
                .putExtra("guests", "").putExtra("show_me_as", 0).putExtra("privacy", 0)
                .putExtra("rrule", "FREQ=WEEKLY;BYDAY=MO").putExtra("calendar_changed", false);
    }

    /** Only fields that differ from the defaults are kept; no name keeps the screen open; a taken name asks before replacing. */
    @Test
    public void templateSaveKeepsChangedFieldsAndAsksBeforeReplacing() {
        // 12:00 to 13:00 is the default one-hour event, so the times are left out of the template.
        TemplateSaveActivity save = Robolectric.buildActivity(TemplateSaveActivity.class, templateFields("Standup", 1200, 1300)).setup().get();
        // Because the times are the defaults, their checkbox starts unticked and they are not
        // saved.
        assertFalse(((CheckBox) save.findViewById(R.id.start_time_checkbox)).isChecked());
        save.findViewById(R.id.save_button).performClick();
        // Traced: start, end and all-day print as -1 and location as null, and the calendar is
        // null although "Work##" plus ME was passed, with calendar_changed false; only the rrule
        // survives.
        assertEquals("Standup|-1|-1|-1|null|null|FREQ=WEEKLY;BYDAY=MO", template("Standup"));

        // 900 to 930 differs from the default hour, so these times would be kept.
        TemplateSaveActivity unnamed = Robolectric.buildActivity(TemplateSaveActivity.class, templateFields("Standup", 900, 930)).setup().get();
        ((EditText) unnamed.findViewById(R.id.template_name)).setText("   ");
        unnamed.findViewById(R.id.save_button).performClick();
        // A name of only spaces counts as none; the screen stays open and shows a toast.
        assertFalse(unnamed.isFinishing());
        assertEquals(app.getString(R.string.no_template_name), ShadowToast.getTextOfLatestToast());

        // The same name again: nothing changes until the user agrees to replace the template.
        TemplateSaveActivity again = Robolectric.buildActivity(TemplateSaveActivity.class, templateFields("Standup", 900, 930)).setup().get();
        again.findViewById(R.id.save_button).performClick();
        // Saving under an existing name shows a confirmation dialog instead of writing.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.template_name_exists), shadowOf(ask).getMessage().toString());
        // The row is still the earlier one while the dialog is open.
        assertEquals("Standup|-1|-1|-1|null|null|FREQ=WEEKLY;BYDAY=MO", template("Standup"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the positive button finish before the table is read.
        idle();
        // The replaced row now keeps 900 and 930, while the other fields match the first save.
        assertEquals("Standup|900|930|-1|null|null|FREQ=WEEKLY;BYDAY=MO", template("Standup"));
        assertTrue(again.isFinishing());
    }

    /** The template set as default in the list fills every new event when new events use the default template. */
    @Test
    public void defaultTemplateFillsEveryNewEvent() {
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        // initDB must come before the inserts and closeDB after them; the two templates are
        // written straight to the table without going through the screens.
        TemplatesManager manager = new TemplatesManager(settings);
        manager.initDB();
        manager.insertTemplate(-1, "Review", "Work##" + ME, "Code review", 1400, 1500, 0, 0, "Room 2", null, null, null, -1, -1, null, false);
        manager.insertTemplate(-1, "Lunch", null, "Lunch", -1, -1, 0, -1, null, null, null, null, -1, -1, null, false);
        manager.closeDB();

        MenuActions.startTemplatesListActivity(settings, false);
        TemplatesListActivity list = Robolectric.buildActivity(TemplatesListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // sorted by name: Lunch, Review
        ((Spinner) list.findViewById(R.id.templates_sort_order_spinner)).setSelection(2);
        // Runs the queued main-looper work so that the list is sorted again before its rows are
        // read.
        idle();
        assertEquals(Arrays.asList("Lunch", "Review"), rows(list.getListView(), "template_name"));
        // Context item 2 on row 1 marks "Review" as the default template.
        list.onContextItemSelected(contextItem(2, 1));
        // new events do not use the default template yet, which the list points out
        assertEquals(app.getString(R.string.option_use_default_template_not_set), ShadowToast.getTextOfLatestToast());

        // Value 2 selects the default-template behaviour, so the form built next is filled from
        // "Review" without any pick.
        preference("when_adding_new_event", 2);
        NewEditEventActivity newEvent = Robolectric.buildActivity(NewEditEventActivity.class,
                new Intent(app, NewEditEventActivity.class).putExtra("startHour", 9)).setup().get();
        assertEquals("Review", text(newEvent, R.id.template_name));
        assertEquals("Code review", text(newEvent, R.id.title_edit_view));
        assertEquals("Room 2", text(newEvent, R.id.location_edit_view));
    }

    // ---- title and location history ----

    /** The history list fills itself from a calendar's events and hands the picked title to the event form. */
    @Test
    public void historyFilledFromCalendarIsPickedIntoTheForm() {
        // "Team meeting" appears twice and "Dentist" once, so a most-used sort puts "Team meeting"
        // first.
        addEvent("Team meeting", "Room 1", 2);
        addEvent("Team meeting", "Room 1", 9);
        addEvent("Dentist", "Main St", 3);

        // the intent NewEditEventActivity.openHistoryList builds for the title field (request 5)
        ActivityController<HistoryListActivity> history = Robolectric.buildActivity(HistoryListActivity.class,
                new Intent(app, HistoryListActivity.class).putExtra("request_code", 5)).setup();
        // The history starts empty; adding calendar events alone does not fill it.
        assertEquals(0, history.get().getListView().getAdapter().getCount());
        history.get().findViewById(R.id.button_settings).performClick();
        // Item 1 of the settings dialog starts the auto-fill screen. The next test uses item 0,
        // which clears the history.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        HistoryAutoFillActivity fill = Robolectric.buildActivity(HistoryAutoFillActivity.class,
                shadowOf(history.get()).getNextStartedActivity()).setup().get();
        fill.findViewById(R.id.save_button).performClick();
        // Runs the auto-fill queued by the save button; afterwards the running flag is false
        // again.
        idle();
        assertTrue(fill.isFinishing());
        assertFalse(HistoryManager.auto_fill_running_title);

        // The list is read again only after resume, so the rows written by auto-fill appear.
        history.pause().resume();
        ((Spinner) history.get().findViewById(R.id.history_sort_order_spinner)).setSelection(1);
        idle();
        // most used first; the locations stay out of the title history
        assertEquals(Arrays.asList("Team meeting", "Dentist"), rows(history.get().getListView(), "content"));
        // Tapping row 0 finishes the list with the picked text under "history_item".
        history.get().getListView().performItemClick(null, 0, 0);
        assertTrue(history.get().isFinishing());
        Intent picked = shadowOf(history.get()).getResultIntent();
        assertEquals("Team meeting", picked.getStringExtra("history_item"));

        NewEditEventActivity form = Robolectric.buildActivity(NewEditEventActivity.class,
                new Intent(app, NewEditEventActivity.class).putExtra("startHour", 9)).setup().get();
        // onActivityResult is not public, so reflection calls it with request code 5 and the
        // list's result intent, as the system would.
        ReflectionHelpers.callInstanceMethod(form, "onActivityResult", ClassParameter.from(int.class, 5),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, picked));
        assertEquals("Team meeting", text(form, R.id.title_edit_view));
    }

    /** Typed text is completed from the history by prefix, repeats count up, rows can be deleted, and no clearing while a fill runs. */
    @Test
    public void historyCompletesPrefixesCountsRepeatsAndGuardsClearing() {
        HistoryManager manager = new HistoryManager(app);
        // Traced: "Meeting" is entered twice, once with a location, while "Mee" and "Lunch" are
        // entered once each.
        manager.insertTitleAndLocation("Meeting", "Office");
        manager.insertTitleAndLocation("Meeting", "");
        manager.insertTitleAndLocation("Mee", "");
        manager.insertTitleAndLocation("Lunch", "");
        // Lets the queued inserts run before the form reads the history.
        idle();

        // Enables title auto-complete, so the form's title view is given a HistoryListAdapter.
        preference("auto_complete_titel", true);
        NewEditEventActivity form = Robolectric.buildActivity(NewEditEventActivity.class,
                new Intent(app, NewEditEventActivity.class).putExtra("startHour", 9)).setup().get();
        HistoryListAdapter titles = (HistoryListAdapter) ((AutoCompleteTextView) form.findViewById(R.id.title_autocomplete_view)).getAdapter();
        // "Mee" offers what starts with it, but not the typed text itself
        List<String> offered = new ArrayList<>();
        // Calling the query directly skips the filter's threading; typing "Mee" matches "Meeting"
        // but neither the exact "Mee" nor "Lunch".
        Cursor c = titles.runQueryOnBackgroundThread("Mee");
        while (c.moveToNext()) offered.add(titles.convertToString(c));
        // The cursor is closed by hand because it never went through the adapter.
        c.close();
        assertEquals(Arrays.asList("Meeting"), offered);

        ActivityController<HistoryListActivity> history = Robolectric.buildActivity(HistoryListActivity.class,
                new Intent(app, HistoryListActivity.class).putExtra("request_code", 5)).setup();
        ((Spinner) history.get().findViewById(R.id.history_sort_order_spinner)).setSelection(1);
        idle();
        ListView list = history.get().getListView();
        // most used first: "Meeting" was entered twice
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Meeting", rows(list, "content").get(0));
        // Column 3 holds 1 for "Meeting", which was entered twice, so it counts repeats beyond the
        // first entry.
        assertEquals(1, ((Cursor) list.getAdapter().getItem(0)).getInt(3));

        // Context item 0 on row 0 deletes "Meeting", and the shown list drops it without a pause
        // and resume.
        history.get().onContextItemSelected(contextItem(0, 0));
        assertFalse(rows(list, "content").contains("Meeting"));

        HistoryManager.auto_fill_running_location = true;
        history.get().findViewById(R.id.button_settings).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // With a location fill marked as running, the clear choice shows only this warning.
        assertEquals(app.getString(R.string.auto_fill_active), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Reset right away so the flag does not affect the rest of the test; the count check below
        // shows nothing was cleared.
        HistoryManager.auto_fill_running_location = false;
        assertEquals(2, list.getAdapter().getCount());
    }

    // ---- quick e-mail responses and mailing attendees ----

    /** The mail a "mail the guests" tap of a reminder notification opens for 9 April 10 to 11 (MeetingResponseActivity). */
    private MeetingResponseActivity mailGuests(String eventId) {
        // getEmailIntent returns a PendingIntent, and its saved intent is what a tap on the
        // notification would send.
        Intent tap = shadowOf(ReminderReceiver.getEmailIntent(app, eventId, april(9, 10), april(9, 11))).getSavedIntent();
        return Robolectric.buildActivity(MeetingResponseActivity.class, tap).setup().get();
    }

    private String addPlanningWithGuests() {
        String eventId = addEvent("Planning", "Room 4", 9);
        // An organizer and HAS_ATTENDEE_DATA are set on the event, so the organizer is added to
        // the recipients.
        app.getContentResolver().update(Uri.withAppendedPath(Events.CONTENT_URI, eventId),
                TestHost.values(Events.ORGANIZER, "boss@example.org", Events.HAS_ATTENDEE_DATA, 1), null, null);
        // Two accepted attendees, one of them the user's own address ME; each name is the first
        // three characters of its address.
        for (String email : new String[] { "ann@example.org", ME }) {
            TestHost.insert(Attendees.CONTENT_URI, Attendees.EVENT_ID, eventId, Attendees.ATTENDEE_NAME, email.substring(0, 3),
                    Attendees.ATTENDEE_EMAIL, email, Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
        }
        return eventId;
    }

    /** The mail an activity handed to the chooser. */
    private static Intent mail(Activity activity) {
        // Fails if anything other than a chooser was started first; the mail itself is the intent
        // wrapped in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** A quick response added in the settings is offered when mailing an event's guests, and the mail goes to the guests and the organizer. */
    @Test
    public void quickResponseAddedInSettingsIsMailedToGuests() {
        String eventId = addPlanningWithGuests();
        // SettingsActivity.editQuickResponses
        ActivityController<EmailAnswersActivity> answers = Robolectric.buildActivity(EmailAnswersActivity.class).setup();
        ListView list = answers.get().findViewById(R.id.quick_responses_listview);
        // The list starts with the default array; judging by later counts, that array has four
        // entries.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.email_answers_default)), rows(list, "email_answer"));
        answers.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_quick_response));
        EmailAnswersEditActivity edit = Robolectric.buildActivity(EmailAnswersEditActivity.class,
                shadowOf(answers.get()).getNextStartedActivity()).setup().get();
        // A response that has just been created has nothing to delete, so the delete row is
        // hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.delete_button_layout).getVisibility());
        ((EditText) edit.findViewById(R.id.email_answer_edit_text)).setText("Stuck in traffic");
        edit.findViewById(R.id.save_button).performClick();
        assertTrue(edit.isFinishing());
        answers.pause().resume();
        // Appended after the four defaults, so it sits at index 4.
        assertEquals("Stuck in traffic", rows(list, "email_answer").get(4));

        MeetingResponseActivity response = mailGuests(eventId);
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] offered = shadowOf(choose).getItems();
        // Five responses plus the write-your-own entry, which is last at index 5.
        assertEquals(6, offered.length);
        assertEquals(app.getString(R.string.write_own_response), offered[5].toString());
        // Item 4 is the response just added.
        shadowOf(choose).clickOnItem(4);

        Intent send = mail(response);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Stuck in traffic", send.getStringExtra(Intent.EXTRA_TEXT));
        List<String> to = new ArrayList<>(Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // Sorted only to compare the addresses as a set; the order as sent is checked next.
        to.sort(null);
        // the own address stays an empty slot; the organizer comes last
        assertEquals(Arrays.asList("", "ann@example.org", "boss@example.org"), to);
        // In the order as sent, index 2 holds the organizer, after the two attendee slots.
        assertEquals("boss@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[2]);
        String date = CalendarUtils.getDateAsString(april(9, 10), 0, app);
        // The subject starts with the title and the date that getDateAsString gives for the start,
        // followed by a comma; what comes after is not checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Planning (" + date + ", "));
        // The response screen finishes once it has handed the mail to the chooser.
        assertTrue(response.isFinishing());
    }

    /** A tapped response is edited or deleted in place; with no responses left the mail opens bare; a vanished event opens nothing. */
    @Test
    public void responsesEditedAndDeletedAndMailWithoutThem() {
        String eventId = addPlanningWithGuests();
        ActivityController<EmailAnswersActivity> answers = Robolectric.buildActivity(EmailAnswersActivity.class).setup();
        ListView list = answers.get().findViewById(R.id.quick_responses_listview);
        // Tapping row 0 opens the editor already filled with that response.
        list.performItemClick(null, 0, 0);
        EmailAnswersEditActivity edit = Robolectric.buildActivity(EmailAnswersEditActivity.class,
                shadowOf(answers.get()).getNextStartedActivity()).setup().get();
        EditText text = edit.findViewById(R.id.email_answer_edit_text);
        assertEquals(app.getResources().getStringArray(R.array.email_answers_default)[0], text.getText().toString());
        text.setText("Ten minutes late");
        edit.findViewById(R.id.save_button).performClick();
        answers.pause().resume();
        // Edited in place: the new text keeps position 0, and the count stays 4.
        assertEquals("Ten minutes late", rows(list, "email_answer").get(0));
        assertEquals(4, list.getAdapter().getCount());

        // Deletes row 0 four times, checking each time that the count drops by one, from 4 down to
        // 0.
        for (int left = 4; left > 0; left--) {
            list.performItemClick(null, 0, 0);
            edit = Robolectric.buildActivity(EmailAnswersEditActivity.class, shadowOf(answers.get()).getNextStartedActivity()).setup().get();
            edit.findViewById(R.id.delete_button).performClick();
            assertTrue(edit.isFinishing());
            answers.pause().resume();
            assertEquals(left - 1, list.getAdapter().getCount());
        }

        Intent send = mail(mailGuests(eventId));
        // With no responses left, the chooser is started without one being picked, so the mail has
        // no body text.
        assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
        // Recipients are built as before, with three slots.
        assertEquals(3, send.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        // No event has id "999", so the screen finishes without starting any activity.
        MeetingResponseActivity gone = mailGuests("999");
        assertTrue(gone.isFinishing());
        assertNull(shadowOf(gone).getNextStartedActivity());
    }
}
