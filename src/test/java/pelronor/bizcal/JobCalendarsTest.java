/*
 * Robolectric tests for choosing calendars, favorites, Sync now, local calendars, calendar colors
 * and the favorite bar. Before each test, setUp starts the test host, clears the first-start flag
 * and adds three calendars: a local Phone, and synced Work and Holidays of which only Work is
 * visible in the provider. Each test drives the activities through clicks, back presses and
 * started intents. It then checks the result in the calendar provider rows, in Settings, or in the
 * sync request count kept by ShadowContentResolver. Helpers read a single provider column, list
 * the selected calendar names and collect favorite bar tiles row by row. TestHost.tearDown runs
 * after every test.
 */
package pelronor.bizcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pelronor.bizcal.TestHost.ME;
import static pelronor.bizcal.TestHost.back;
import static pelronor.bizcal.TestHost.calendarRow;
import static pelronor.bizcal.TestHost.calendarRows;
import static pelronor.bizcal.TestHost.idle;
import static pelronor.bizcal.TestHost.openCalendarRow;
import static pelronor.bizcal.TestHost.started;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Calendar selection, favorites and Sync now; local calendars; calendar colors; favorite bar setup. */
@RunWith(RobolectricTestRunner.class)
public class JobCalendarsTest {

    private Application app;
    private Settings settings;
    /**
     * Provider ids returned by TestHost.addCalendar, used both as provider row ids and as Settings
     * keys.
     */
    private String work, holidays, phone;

    @Before
    public void setUp() {
        app = TestHost.start();
        settings = Settings.getInstance(app);
        settings.setFirstStart(false);
        // a local calendar made before, then a synced account's two calendars; the provider shows Work only
        phone = TestHost.addCalendar(app.getString(R.string.local_account_name), CalendarContract.ACCOUNT_TYPE_LOCAL, "Phone", Calendars.VISIBLE, 0);
        // The trailing column/value pair sets VISIBLE: 1 for Work and 0 for Phone and Holidays,
        // which the first-setup test relies on when it expects only Work to be selected.
        work = TestHost.addCalendar(ME, "com.google", "Work", Calendars.VISIBLE, 1);
        holidays = TestHost.addCalendar(ME, "com.google", "Holidays", Calendars.VISIBLE, 0);
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    /** A column of a calendar's provider row, or null when the row is gone. */
    private String calendarColumn(String id, String column) {
        // The id is appended to the Calendars URI so at most one row comes back;
        // try-with-resources closes the cursor on every path.
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(Calendars.CONTENT_URI, id), new String[]{column}, null, null, null)) {
            // An empty cursor gives null, which the delete test uses with the _ID column to prove
            // a row is gone.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static int syncRequests() {
        // The status is looked up for a null account and the calendar authority; it is null until
        // any sync is requested, hence 0.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(null, CalendarContract.AUTHORITY);
        return status == null ? 0 : status.syncRequests;
    }

    private static CalendarSelectionActivity selectionScreen(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test clicks them.
        return Robolectric.buildActivity(CalendarSelectionActivity.class, intent).setup().get();
    }

    private CalendarSelectionActivity selectionScreen() {
        // firstTime false opens the plain selection screen, unlike the first-setup intent started
        // by the month view.
        return selectionScreen(new Intent(app, CalendarSelectionActivity.class).putExtra("firstTime", false));
    }

    private List<String> selectedCalendars() {
        List<String> names = new ArrayList<>();
        // Names come back in the order loadCalendar returns them, which the list assertions
        // compare against, such as Work before Holidays.
        for (Object c : CalendarEntries.loadCalendar(app, true, false, false)) names.add(((CalendarClass) c).getName());
        return names;
    }

    /** The tiles of a favorite bar, row by row. */
    private static List<List<FavoriteCalendarView>> tiles(View bar) {
        List<List<FavoriteCalendarView>> rows = new ArrayList<>();
        // A bar without favCalRoot yields an empty list; each child of the root is a row layout
        // whose children are the tiles.
        ViewGroup root = bar.findViewById(R.id.favCalRoot);
        for (int r = 0; root != null && r < root.getChildCount(); r++) {
            List<FavoriteCalendarView> row = new ArrayList<>();
            ViewGroup rowLayout = (ViewGroup) root.getChildAt(r);
            for (int t = 0; t < rowLayout.getChildCount(); t++) row.add((FavoriteCalendarView) rowLayout.getChildAt(t));
            rows.add(row);
        }
        return rows;
    }

    @Test
    public void firstSetupTakesProviderVisibilityAndSyncNowRequestsSync() {
        // no calendar chosen yet: the month view opens the selection screen for the first setup
        MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
        // The intent the month view started for the selection screen is reused to build that
        // screen, so its extras are the ones under test.
        Intent firstSetup = started(month, CalendarSelectionActivity.class);
        assertTrue(firstSetup.getBooleanExtra("firstTime", false));
        CalendarSelectionActivity screen = selectionScreen(firstSetup);
        // synced accounts come before the local one, each under its account header
        assertEquals(Arrays.asList(ME, "Work", "Holidays", app.getString(R.string.local_account_name), "Phone"), calendarRows(screen));
        // Finishing the first setup is what saves the selection; every check below reads its
        // effects.
        screen.findViewById(R.id.finish_setup_button).performClick();
        assertTrue(screen.isFinishing());

        // the calendar the provider shows becomes selected and a favorite, and it is synced
        assertEquals(Arrays.asList("Work"), selectedCalendars());
        assertTrue(settings.isCalendarFavorite(work));
        assertFalse(settings.isCalendarFavorite(holidays));
        // SYNC_EVENTS is read as a string, so a synced calendar shows "1".
        assertEquals("1", calendarColumn(work, Calendars.SYNC_EVENTS));
        // One request comes from the first setup; Sync now at the next step raises the count to 2.
        assertEquals(1, syncRequests());

        month.onMenuOptionSelected(R.id.menu_sync_now);
        assertEquals(2, syncRequests());
        // the month view follows the running sync, also while an earlier countdown is set
        assertEquals(1, SyncStatusShadow.listeners.size());
    }

    @Test
    public void selectionScreenTakesTheAppsSelectionAndWritesItToTheProvider() {
        // the app shows Work; the provider also shows Holidays, which the app does not
        settings.saveSelectedState(new CalendarClass(app, "Work", ME, work, 0, true, ME, "com.google", "UTC", 700));
        // Holidays is made visible in the provider only, so the test can show that leaving the
        // screen hides it again.
        app.getContentResolver().update(Uri.withAppendedPath(Calendars.CONTENT_URI, holidays), TestHost.values(Calendars.VISIBLE, 1), null, null);

        CalendarSelectionActivity screen = selectionScreen();
        // Work is shown by the app at this point, so tapping its eye hides it; together with the
        // starred Phone this leaves Phone as the only selection.
        calendarRow(screen, "Work").findViewById(R.id.calSelectedEye).performClick();
        // starring a calendar also selects it
        calendarRow(screen, "Phone").findViewById(R.id.calFavoriteStar).performClick();
        // Leaving by back finishes the screen; the selection is checked only afterwards.
        back(screen);
        assertTrue(screen.isFinishing());

        assertEquals(Arrays.asList("Phone"), selectedCalendars());
        assertTrue(settings.isCalendarFavorite(phone));
        // the provider hides what the app does not show and syncs the new one; a local calendar needs no sync request
        assertEquals(Arrays.asList("0", "0", "1", "1"), Arrays.asList(calendarColumn(work, Calendars.VISIBLE),
                calendarColumn(holidays, Calendars.VISIBLE), calendarColumn(phone, Calendars.VISIBLE), calendarColumn(phone, Calendars.SYNC_EVENTS)));
        // Zero, because the only newly shown calendar is local.
        assertEquals(0, syncRequests());
    }

    @Test
    public void favoriteTileTapTogglesAndLongPressShowsOnlyItsCalendar() {
        for (String id : new String[]{work, holidays}) {
            // Both calendars are saved as selected and favorites before the month view is built,
            // so the bar has two tiles in one row.
            settings.saveSelectedState(new CalendarClass(app, "", "", id, 0, true, "", "", "", 700));
            settings.addToFavorites(id);
        }

        MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
        // Row 0 is the only row; tiles follow the order in which the favorites were added, Work
        // then Holidays.
        List<FavoriteCalendarView> bar = tiles(month.findViewById(R.id.favCalLayout)).get(0);
        assertEquals(2, bar.size());
        FavoriteCalendarView workTile = bar.get(0);
        FavoriteCalendarView holidaysTile = bar.get(1);

        // The first tap hides Holidays; the second tap, two lines down, shows it again before the
        // long press.
        holidaysTile.performClick();
        assertEquals(Arrays.asList("Work"), selectedCalendars());
        holidaysTile.performClick();
        // With both shown, a long press on Work leaves only Work.
        workTile.performLongClick();
        assertEquals(Arrays.asList("Work"), selectedCalendars());
        // a long press on the only shown calendar shows all favorites again
        workTile.performLongClick();
        assertEquals(Arrays.asList("Work", "Holidays"), selectedCalendars());
    }

    @Test
    public void localCalendarIsCreatedThroughTheSyncAdapterAndBecomesAFavorite() {
        CalendarSelectionActivity screen = selectionScreen();
        screen.onMenuOptionSelected(R.id.menu_create_local_calendar);
        // The form is built from the exact intent the selection screen started for a result, and
        // that intent is handed back with the result below.
        ShadowActivity.IntentForResult create = shadowOf(screen).getNextStartedActivityForResult();
        LocalCalendarActivity form = Robolectric.buildActivity(LocalCalendarActivity.class, create.intent).setup().get();
        ((EditText) form.findViewById(R.id.calName)).setText("Family");
        Spinner color = form.findViewById(R.id.calendarColorSpinner);
        // Position 3 is picked; the expected CALENDAR_COLOR is that spinner item's string value.
        color.setSelection(3);
        form.findViewById(R.id.save_button).performClick();
        assertTrue(form.isFinishing());

        Intent result = shadowOf(form).getResultIntent();
        // item_id carries the new calendar's provider id.
        String id = result.getStringExtra("item_id");
        // Expected in order: display name, the local account name and type, root access level,
        // owner "phone" and the chosen color.
        assertEquals(Arrays.asList("Family", app.getString(R.string.local_account_name), CalendarContract.ACCOUNT_TYPE_LOCAL,
                String.valueOf(Calendars.CAL_ACCESS_ROOT), "phone", String.valueOf(color.getItemAtPosition(3))),
                Arrays.asList(calendarColumn(id, Calendars.CALENDAR_DISPLAY_NAME), calendarColumn(id, Calendars.ACCOUNT_NAME),
                        calendarColumn(id, Calendars.ACCOUNT_TYPE), calendarColumn(id, Calendars.CALENDAR_ACCESS_LEVEL),
                        calendarColumn(id, Calendars.OWNER_ACCOUNT), calendarColumn(id, Calendars.CALENDAR_COLOR)));

        // back on the selection screen the new calendar is saved as a shown favorite
        shadowOf(screen).receiveResult(create.intent, Activity.RESULT_OK, result);
        assertTrue(selectedCalendars().contains("Family"));
        assertTrue(settings.isCalendarFavorite(id));
    }

    @Test
    public void editRenamesLocalCalendarsInTheProviderOthersOnlyInTheAppAndDeleteRemovesLocalOnes() {
        CalendarSelectionActivity screen = selectionScreen();

        // a synced calendar keeps its provider row; the app keeps its own name and color
        openCalendarRow(screen, "Work");
        Intent edit = shadowOf(screen).getNextStartedActivity();
        // The default true makes the check fail if the extra is missing for the synced Work
        // calendar.
        assertFalse(edit.getBooleanExtra("is_local_calendar", true));
        LocalCalendarActivity form = Robolectric.buildActivity(LocalCalendarActivity.class, edit).setup().get();
        // The time zone row is hidden when editing a non-local calendar.
        assertEquals(View.GONE, form.findViewById(R.id.calendarTimezoneLayout).getVisibility());
        ((EditText) form.findViewById(R.id.calName)).setText("");
        form.findViewById(R.id.save_button).performClick();
        // Saving with an empty name leaves the form open; the name is then filled in and saved
        // again.
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.calName)).setText("Office");
        ((Spinner) form.findViewById(R.id.calendarColorSpinner)).setSelection(2);
        form.findViewById(R.id.save_button).performClick();
        // The provider keeps "Work"; the new name and color live only in Settings.
        assertEquals("Work", calendarColumn(work, Calendars.CALENDAR_DISPLAY_NAME));
        assertEquals("Office", settings.getCustomName(work));
        assertTrue(settings.hasCustomColor(work));

        // a local calendar is renamed in the provider
        openCalendarRow(screen, "Phone");
        edit = shadowOf(screen).getNextStartedActivity();
        // The default false makes the check fail if the extra is missing for the local Phone
        // calendar.
        assertTrue(edit.getBooleanExtra("is_local_calendar", false));
        form = Robolectric.buildActivity(LocalCalendarActivity.class, edit).setup().get();
        ((EditText) form.findViewById(R.id.calName)).setText("Mobile");
        form.findViewById(R.id.save_button).performClick();
        assertEquals("Mobile", calendarColumn(phone, Calendars.CALENDAR_DISPLAY_NAME));

        // deleting it warns about its events, then removes it with them
        TestHost.addEvent(phone, "Dentist", 0L, 3600000L, Events.EVENT_TIMEZONE, "UTC");
        // A fresh form is built from the same edit intent after the event is added.
        form = Robolectric.buildActivity(LocalCalendarActivity.class, edit).setup().get();
        form.findViewById(R.id.delete_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message must begin with calendar_contains_events formatted with a count of 1, the
        // single Dentist event.
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith(String.format(app.getString(R.string.calendar_contains_events), 1)));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Queued work is run before the provider is read.
        idle();
        // A null _ID means the row no longer exists.
        assertNull(calendarColumn(phone, Calendars._ID));
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("calendar_deleted", false));
    }

    @Test
    public void customColorIsSavedAndTheDefaultRemovesIt() {
        // Holidays starts with a saved custom green, so its spinner should open on that value.
        settings.saveCalendarColor(holidays, 0xff00ff00, true);
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settingsScreen.findViewById(R.id.change_calendar_colors).performClick();
        // The color screen is built from the intent the settings screen started.
        CalendarColorActivity colors = Robolectric.buildActivity(CalendarColorActivity.class, started(settingsScreen, CalendarColorActivity.class)).setup().get();
        idle();

        ListView list = colors.findViewById(R.id.calendarListView);
        List<String> names = new ArrayList<>();
        // Row names are read from each list child, so rows are found by name rather than by
        // position.
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.calName)).getText().toString());
        Spinner workColor = list.getChildAt(names.indexOf("Work")).findViewById(R.id.calendarColorSpinner);
        workColor.setSelection(4);
        Spinner holidaysColor = list.getChildAt(names.indexOf("Holidays")).findViewById(R.id.calendarColorSpinner);
        assertEquals(0xff00ff00, holidaysColor.getSelectedItem());
        // Position 0 is the default choice, and picking it must drop the custom color.
        holidaysColor.setSelection(0);
        idle();
        back(colors);

        // Work's color, read back through CalendarEntries, equals the item at position 4.
        assertEquals(workColor.getItemAtPosition(4), ((CalendarClass) CalendarEntries.getCalendarById(work, app)).getColor());
        assertFalse(settings.hasCustomColor(holidays));
        // Without the custom entry, Holidays reads as 0xff3366cc.
        assertEquals(0xff3366cc, ((CalendarClass) CalendarEntries.getCalendarById(holidays, app)).getColor());
    }

    @Test
    public void favoriteBarHeightAndRowsAreSavedAndShownInThePreview() {
        // Three favorites are set up so the two-row preview has an uneven split.
        for (String id : new String[]{work, holidays, phone}) settings.addToFavorites(id);
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settingsScreen.findViewById(R.id.appearance_favorite_bar_button).performClick();
        Intent start = started(settingsScreen, FavoriteBarSetupActivity.class);
        FavoriteBarSetupActivity setup = Robolectric.buildActivity(FavoriteBarSetupActivity.class, start).setup().get();

        ((SeekBar) setup.findViewById(R.id.font_seek_bar)).setProgress(7);
        ((Spinner) setup.findViewById(R.id.favorite_bar_rows_spinner)).setSelection(1);
        idle();
        // Progress 7 is shown as "120%".
        assertEquals("120%", ((TextView) setup.findViewById(R.id.value_text_view)).getText().toString());
        // three favorites in two rows: the last row takes the extra one
        List<List<FavoriteCalendarView>> preview = tiles(setup.findViewById(R.id.favCalLayout));
        // The first row has one tile and the second has two.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(preview.get(0).size(), preview.get(1).size()));
        // The tile height is 24 dp converted with the display density and rounded.
        assertEquals(Math.round(24 * app.getResources().getDisplayMetrics().density), preview.get(0).get(0).getLayoutParams().height);
        back(setup);

        // read back by a new start of the screen
        TestHost.newSettings();
        setup = Robolectric.buildActivity(FavoriteBarSetupActivity.class, start).setup().get();
        // The progress and row choice come back after Settings is renewed and the screen is built
        // again.
        assertEquals(7, ((SeekBar) setup.findViewById(R.id.font_seek_bar)).getProgress());
        assertEquals(1, ((Spinner) setup.findViewById(R.id.favorite_bar_rows_spinner)).getSelectedItemPosition());
    }
}
