/*
 * Tests the ongoing event notification under Robolectric: setUp resets its settings, grants
 * POST_NOTIFICATIONS and adds a calendar holding a 60-minute event 20 minutes ahead and a
 * 30-minute event 90 minutes ahead. The helpers read the posted notification with id 42, inflate
 * its expanded view, click its buttons to capture the intent sent, and find the alarm aimed at
 * OngoingNotificationReceiver. refreshByAlarm fires that alarm by hand and polls until the next
 * refresh is set or the notification is gone. The tests cover the settings screen, the previous
 * button and the refresh, empty windows, switching off, and a meeting already running.
 */
package pelronor.bizcal.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import pelronor.bizcal.AppointmentViewActivity;
import pelronor.bizcal.NewEditEventActivity;
import pelronor.bizcal.R;
import pelronor.bizcal.SettingsActivity;
import pelronor.bizcal.TestHost;

/** The ongoing status-bar notification with the current or next event. */
@RunWith(RobolectricTestRunner.class)
public class JobOngoingNotificationTest {

    private Application app;
    private String calendarId;
    /**
     * Event ids returned by TestHost.addEvent, compared with the ids the notification's intents
     * carry.
     */
    private String standup, review;

    @Before
    public void setUp() {
        app = TestHost.start();
        TestHost.newSettings(OngoingNotificationSettings.class);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // a synced calendar shown in the app, with a meeting in 20 minutes and one in 90
        calendarId = TestHost.addSelectedCalendar("Work");
        standup = addEvent("Standup", 20, 60);
        review = addEvent("Review", 90, 30);
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    private String addEvent(String title, int startsInMinutes, int minutes) {
        // The long literal keeps the product in long arithmetic; 20 minutes gives 1,200,000 ms
        // ahead, and a negative count gives a start in the past.
        long start = System.currentTimeMillis() + startsInMinutes * 60000L;
        // Standup runs from 20 to 80 minutes ahead and Review from 90 to 120, so both fall inside
        // a 120-minute forward window.
        return TestHost.addEvent(calendarId, title, start, start + minutes * 60000L, Events.EVENT_TIMEZONE, "UTC");
    }

    private Notification shown() {
        // Null when nothing is posted under id 42, which the tests use to check removal.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private View view(Notification n) {
        // Inflates the expanded RemoteViews into a throwaway parent so its child views can be
        // looked up and clicked.
        return n.bigContentView.apply(app, new FrameLayout(app));
    }

    /** The intent a tap on a view of the notification sends. */
    private Intent tap(Notification n, int viewId) {
        view(n).findViewById(viewId).performClick();
        // Runs the looper so the clicked PendingIntent is delivered before the shadow application
        // is asked what it started.
        TestHost.idle();
        // A started service is checked first, and a started activity only when there is none.
        Intent started = shadowOf(app).getNextStartedService();
        return started != null ? started : shadowOf(app).getNextStartedActivity();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The one-minute refresh the notification has set, or null. */
    private ShadowAlarmManager.ScheduledAlarm refreshAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (OngoingNotificationReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }

    /**
     * Fires the refresh as the alarm does, and waits until the receiver's update has set the next
     * one (or, switched off, has removed the notification).
     */
    private void refreshByAlarm() throws Exception {
        // Cancelled before sending, so refreshAlarm returns null until the receiver schedules a
        // new refresh, which marks the update as done.
        PendingIntent operation = refreshAlarm().operation;
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
        operation.send();
        TestHost.idle();
        boolean on = OngoingNotificationSettings.getInstance(app).isEnabled();
        // Waits at most 100 × 50 ms = 5 s; when switched off no new alarm comes, so it waits for
        // the notification to disappear instead.
        for (int i = 0; i < 100 && (on ? refreshAlarm() == null : shown() != null); i++) Thread.sleep(50);
    }

    @Test
    public void settingsScreenTurnsOnTheNotificationForTheNextEvent() {
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settingsScreen.findViewById(R.id.ongoing_notification_settings_button).performClick();
        Intent start = shadowOf(settingsScreen).getNextStartedActivity();
        OngoingNotificationSettingsActivity screen = Robolectric.buildActivity(OngoingNotificationSettingsActivity.class, start).setup().get();
        // Checked while the enable box is still unchecked.
        assertFalse(screen.findViewById(R.id.hide_if_empty_checkbox).isEnabled());
        ((CheckBox) screen.findViewById(R.id.enable_ongoing_notification_checkbox)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.show_minutes_after_spinner)).setSelection(2);
        // Leaving the screen stores the choices, so they are read back only after this.
        TestHost.back(screen);
        assertTrue(screen.isFinishing());

        // A new instance, so the values come from what the screen stored and not from the shared
        // instance.
        OngoingNotificationSettings saved = new OngoingNotificationSettings(app);
        assertTrue(saved.isEnabled());
        // Spinner position 2 gives 20 go-back minutes; 120 forward minutes is set without touching
        // any control.
        assertEquals(20, saved.getGoBackMinutes());
        assertEquals(120, saved.getGoForwardMinutes());

        // the next event, counted down; a tap opens it
        Notification n = shown();
        // The countdown is the 20 minutes until Standup starts, with Review not shown.
        assertEquals("Standup 20m", title(n));
        assertEquals("Standup", ((TextView) view(n).findViewById(R.id.event_title)).getText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppointmentViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(standup, open.getData().getLastPathSegment());
        // "+" opens a new event as from a widget, which refreshes the widgets on saving
        assertTrue(tap(n, R.id.add_event_button).getBooleanExtra("pelronor.bizcal.start_from_widget", false));
        // refreshed a minute later by the receiver
        ShadowAlarmManager.ScheduledAlarm alarm = refreshAlarm();
        // Allows 5 s of slack around a trigger one minute from now.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 60000) < 5000);
    }

    @Test
    public void previousButtonAndRefreshKeepTheChosenEventAndAnEmptyWindowHidesOrSaysSo() throws Exception {
        OngoingNotificationSettings settings = OngoingNotificationSettings.getInstance(app);
        // The second argument is hide-if-empty: with it true an empty window removes the
        // notification, and with it false the notification shows the no-entry text.
        settings.saveOngoingSettings(true, true, 0, 120, false);
        // An intent without selected_event_id, so the first event in the window is chosen.
        OngoingNotificationService.updateOngoingNotification(app, new Intent());
        assertEquals("Standup 20m", title(shown()));

        // "previous" wraps from the first event to the last; the refresh keeps it
        Intent previous = tap(shown(), R.id.prev_event_button);
        // Previous from the first of two events wraps to the last.
        assertEquals(review, previous.getStringExtra("selected_event_id"));
        // Passes the captured intent straight to the service's handler, as its delivery would.
        Robolectric.setupService(OngoingNotificationService.class).onHandleIntent(previous);
        assertEquals("Review 90m", title(shown()));
        // The refresh alarm carries the chosen id, which is how the next refresh keeps the same
        // event.
        assertEquals(review, shadowOf(refreshAlarm().operation).getSavedIntent().getStringExtra("selected_event_id"));
        refreshByAlarm();
        assertEquals("Review 90m", title(shown()));

        // without events in the window the notification goes, or says there is none
        app.getContentResolver().delete(Events.CONTENT_URI, null, null);
        refreshByAlarm();
        assertNull(shown());
        settings.saveOngoingSettings(true, false, 0, 120, false);
        refreshByAlarm();
        assertEquals(app.getString(R.string.no_entry), title(shown()));
        // With no event, the time shown is the whole 120-minute forward window, 2h.
        assertEquals("2h", ((TextView) view(shown()).findViewById(R.id.time_to_event)).getText().toString());

        // switched off: removed, and no further refresh
        settings.saveOngoingSettings(false, false, 0, 120, false);
        refreshByAlarm();
        assertNull(shown());
        // Switched off, the update sets no further alarm, and refreshByAlarm has already cancelled
        // the old one.
        assertNull(refreshAlarm());
    }

    @Test
    public void runningMeetingCountsDownToItsEndAndOffersAFollowUp() throws Exception {
        // A 30-minute back window lets an event that began 10 minutes ago still count.
        OngoingNotificationSettings.getInstance(app).saveOngoingSettings(true, true, 30, 120, false);
        app.getContentResolver().delete(Events.CONTENT_URI, null, null);
        // Starting 10 minutes ago and lasting 60, it ends 50 minutes from now, hence "50m to go".
        String meeting = addEvent("Planning", -10, 60);
        // One accepted guest with an e-mail address; the assertions below still expect the e-mail
        // layout hidden.
        TestHost.insert(Attendees.CONTENT_URI, Attendees.EVENT_ID, meeting, Attendees.ATTENDEE_NAME, "Ann",
                Attendees.ATTENDEE_EMAIL, "ann@example.org", Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);

        OngoingNotificationService.updateOngoingNotification(app, new Intent());
        Notification n = shown();
        assertEquals("Planning 50m to go", title(n));
        View big = view(n);
        assertEquals(View.VISIBLE, big.findViewById(R.id.extended_layout).getVisibility());
        assertEquals(View.VISIBLE, big.findViewById(R.id.create_follow_up_layout).getVisibility());
        assertEquals(View.GONE, big.findViewById(R.id.email_guests_layout).getVisibility());

        // the follow-up opens a copy of the meeting
        Intent followUp = tap(n, R.id.create_follow_up_layout);
        assertEquals(NewEditEventActivity.class.getName(), followUp.getComponent().getClassName());
        assertTrue(followUp.getBooleanExtra("copyMode", false));
        // The activity's static entry holds the event being copied.
        assertEquals("Planning", NewEditEventActivity.entry.getTitle());
    }
}
