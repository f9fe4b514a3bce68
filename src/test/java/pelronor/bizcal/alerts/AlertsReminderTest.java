package pelronor.bizcal.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.CalendarContract.Events;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

import pelronor.bizcal.NewEditEventActivity;
import pelronor.bizcal.R;
import pelronor.bizcal.TestHost;

/** Calendar alerts, fired by the provider's alarm for a reminder set in the event form, as the reminder engine shows, snoozes and dismisses them. */
@RunWith(RobolectricTestRunner.class)
public class AlertsReminderTest {

    private Context context;
    private ContentResolver resolver;
    /**
     * Id of the "Dentist" event made in setUp; addAlert ties every alert row to it.
     */
    private long eventId;
    /**
     * Start of that event; addAlert copies it into each alert's BEGIN and sets END one hour later,
     * as the event row itself holds.
     */
    private long begin;

    @Before
    public void setUp() {
        context = TestHost.start();
        resolver = context.getContentResolver();
        // The service's static list of fired alarms is cleared so that each test starts with none
        // recorded; dismissMarksAlertsDismissed later checks that it is empty again.
        ReminderService.firedAlarms.clear();
        // a synced calendar with an appointment in 15 minutes
        String calendarId = TestHost.addSelectedCalendar("Work");
        // 15 * 60000 = 900000 ms, which matches the MINUTES value of 15 that addAlert stores.
        begin = System.currentTimeMillis() + 15 * 60000;
        // The trailing EVENT_TIMEZONE pair replaces the device zone that addEvent puts in, because
        // insertWith's putAll overwrites columns of the same name.
        eventId = Long.parseLong(TestHost.addEvent(calendarId, "Dentist", begin, begin + 3600000, Events.EVENT_LOCATION, "Main Street 1",
                Events.EVENT_TIMEZONE, "UTC"));
    }

    @After
    public void tearDown() {
        TestHost.tearDown();
    }

    /** A scheduled alert of the event, as the calendar provider stores it for a reminder. */
    private long addAlert(long alarmTime) {
        // Each row starts as STATE_SCHEDULED. The caller picks alarmTime: a time in the past makes
        // the alert due, and a future time leaves it waiting.
        return Long.parseLong(TestHost.insert(CalendarAlerts.CONTENT_URI, CalendarAlerts.EVENT_ID, eventId, CalendarAlerts.BEGIN, begin,
                CalendarAlerts.END, begin + 3600000, CalendarAlerts.ALARM_TIME, alarmTime, CalendarAlerts.STATE, CalendarAlerts.STATE_SCHEDULED,
                CalendarAlerts.MINUTES, 15));
    }

    /**
     * Reads the STATE column of the one alert row with this id.
     */
    private int state(long alertId) {
        try (Cursor c = resolver.query(ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, alertId), new String[]{CalendarAlerts.STATE}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Writes every reminder preference the tests rely on. As the tests use them, mode 2 is off, 1
     * is the status bar and 0 is alarm mode. Vibration 0 vibrates for vibration_length, and 2
     * never vibrates. snoozeAll gives the snooze button's minutes, and a non-zero repeatSound in
     * alarm mode leads to a repeat-sound alarm.
     */
    private void reminderSettings(int mode, int vibration, int repeatSound, int snoozeAll) {
        context.getSharedPreferences("reminderSettings", Context.MODE_PRIVATE).edit().putInt("notification_mode", mode)
                .putInt("vibration", vibration).putInt("vibration_length", 500).putString("ringtone", "").putInt("repeat_sound", repeatSound)
                .putInt("repeat_sound_max", 3).putInt("snooze_all", snoozeAll).putBoolean("use_led", true).commit();
    }

    /** The provider's EVENT_REMINDER broadcast reaches the receiver, whose job then runs. */
    private void deliver(Intent broadcast) {
        // The test calls onHandleWork on a created service itself, in place of the job scheduler
        // running the job that the receiver queued. The call gets an empty Intent.
        new ReminderReceiver().onReceive(context, broadcast);
        Robolectric.buildService(ReminderService.class).create().get().onHandleWork(new Intent());
    }

    private void remind() {
        deliver(new Intent(CalendarContract.ACTION_EVENT_REMINDER, Uri.parse("content://com.android.calendar/" + System.currentTimeMillis())));
    }

    private Notification reminderNotification() {
        // Null when no reminder is posted under NOTIFICATION_ID or when it has been cancelled.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ReminderService.NOTIFICATION_ID);
    }

    @Test
    public void firedAlertBecomesNotificationPerReminderSettings() {
        // The first alert is due 1 s ago; the later one lies 600000 ms, or ten minutes, ahead.
        long first = addAlert(System.currentTimeMillis() - 1000);
        long later = addAlert(System.currentTimeMillis() + 600000);

        // reminders off: the alert is left to the provider
        reminderSettings(2, 0, 0, 5);
        // With mode 2 the due alert stays scheduled and nothing is posted.
        remind();
        assertEquals(CalendarAlerts.STATE_SCHEDULED, state(first));
        assertNull(reminderNotification());

        // status bar: the due alert fires, the later one waits; LED, vibration and "snooze all"
        reminderSettings(1, 0, 0, 5);
        remind();
        assertEquals(CalendarAlerts.STATE_FIRED, state(first));
        assertEquals(CalendarAlerts.STATE_SCHEDULED, state(later));
        Notification n = reminderNotification();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Dentist ("));
        assertEquals("Main Street 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("channel_reminders1", n.getChannelId());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // use_led set to true shows up as lights on the reminder channel.
        assertTrue(manager.getNotificationChannel("channel_reminders1").shouldShowLights());
        assertNull(n.fullScreenIntent);
        assertEquals("Snooze for 5 minutes", n.actions[0].title.toString());
        // Vibration 0 with vibration_length 500 leaves a recorded vibration of 500 ms.
        assertEquals(500, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // alarm mode: the reminder list comes up over everything and the sound repeats; never
        // vibrating means no vibration
        reminderSettings(0, 2, 30, 0);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Cancelling first means isVibrating reflects only this round, not the 500 ms from before.
        vibrator.cancel();
        // The first alert is already fired and this new one is due, so the text below counts one
        // more reminder instead of showing the location.
        addAlert(System.currentTimeMillis() - 500);
        remind();
        n = reminderNotification();
        assertEquals("(1 more reminder)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ReminderActivity.class.getName(), shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(SnoozeTimeActivity.class.getName(), shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(shadowOf(vibrator).isVibrating());
        ShadowAlarmManager.ScheduledAlarm repeat = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent repeatIntent = shadowOf(repeat.operation).getSavedIntent();
        assertEquals(ReminderRepeatSoundReceiver.class.getName(), repeatIntent.getComponent().getClassName());
        // A repetition_count of 1 marks the first repeat of the sound.
        assertEquals(1, repeatIntent.getIntExtra("repetition_count", 0));
    }

    @Test
    public void snoozeReArmsTheAlert() {
        // snoozeAll of 10 makes the snooze ten minutes, and vibration 2 keeps the vibrator quiet.
        reminderSettings(1, 2, 0, 10);
        long alert = addAlert(System.currentTimeMillis() - 1000);
        remind();

        // actions[0] is the snooze button. Its saved intent is passed straight to
        // ReminderSnoozeService.onHandleIntent.
        Intent snooze = shadowOf(reminderNotification().actions[0].actionIntent).getSavedIntent();
        // Taken before snoozing, so the new alarm time must fall between before + 600000 and now +
        // 600000.
        long before = System.currentTimeMillis();
        Robolectric.buildService(ReminderSnoozeService.class, snooze).create().get().onHandleIntent(snooze);

        // the fired alert is gone, a new one waits ten minutes, and an alarm brings it back
        assertEquals(CalendarAlerts.STATE_DISMISSED, state(alert));
        assertNull(reminderNotification());
        long snoozed;
        // STATE=0 is STATE_SCHEDULED, so exactly one waiting row for the event means the snooze
        // made one new alert.
        try (Cursor c = resolver.query(CalendarAlerts.CONTENT_URI, new String[]{CalendarAlerts._ID, CalendarAlerts.ALARM_TIME},
                CalendarAlerts.EVENT_ID + "=? AND " + CalendarAlerts.STATE + "=0", new String[]{String.valueOf(eventId)}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            snoozed = c.getLong(0);
            assertTrue(c.getLong(1) >= before + 600000 && c.getLong(1) <= System.currentTimeMillis() + 600000);
        }
        // This alarm targets ReminderReceiver by name, unlike the provider's implicit alarm, whose
        // component the last test asserts is null.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CalendarContract.ACTION_EVENT_REMINDER, reminder.getAction());
        assertEquals(ReminderReceiver.class.getName(), reminder.getComponent().getClassName());

        // when its time has come, the alarm's broadcast fires it again
        resolver.update(ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, snoozed), TestHost.values(CalendarAlerts.ALARM_TIME, System.currentTimeMillis() - 1), null, null);
        deliver(reminder);
        assertEquals(CalendarAlerts.STATE_FIRED, state(snoozed));
        assertNotNull(reminderNotification());
    }

    @Test
    public void dismissMarksAlertsDismissed() {
        reminderSettings(1, 2, 0, 5);
        // Two alerts, due 2 s and 1 s ago, both fire in one remind() call.
        long first = addAlert(System.currentTimeMillis() - 2000);
        long second = addAlert(System.currentTimeMillis() - 1000);
        remind();

        // swiping the notification away dismisses all
        Intent cleared = shadowOf(reminderNotification().deleteIntent).getSavedIntent();
        new ReminderReceiver().onReceive(context, cleared);
        Intent dismissAll = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReminderDismissAllService.class.getName(), dismissAll.getComponent().getClassName());
        Robolectric.buildService(ReminderDismissAllService.class, dismissAll).create().get().onHandleIntent(dismissAll);
        assertEquals(CalendarAlerts.STATE_DISMISSED, state(first));
        assertEquals(CalendarAlerts.STATE_DISMISSED, state(second));
        assertTrue(ReminderService.firedAlarms.isEmpty());

        // the reminder list: a tap dismisses all and opens the tapped event
        long third = addAlert(System.currentTimeMillis() - 500);
        remind();
        // The list holds one row, for the one alert fired since the dismissal.
        ReminderActivity list = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        ListView listView = (ListView) shadowOf(list).getContentView();
        assertEquals(1, listView.getCount());
        // The click passes no row view; the id comes from the adapter.
        listView.performItemClick(null, 0, listView.getItemIdAtPosition(0));
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The started service carries the tapped event's id as a string extra.
        assertEquals(String.valueOf(eventId), tapped.getStringExtra(CalendarAlerts.EVENT_ID));
        Robolectric.buildService(ReminderDismissAllService.class, tapped).create().get().onHandleIntent(tapped);
        assertEquals(CalendarAlerts.STATE_DISMISSED, state(third));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), view.getData());
        assertNull(reminderNotification());
        assertTrue(list.isFinishing());
    }

    /** A reminder set in the event form reaches the reminder engine through the calendar provider's alarm. */
    @Test
    public void reminderOfNewEventFiresThroughProviderAlarm() throws Exception {
        // the day starts at midnight, so no start hour makes the new event all-day; reminders in the status bar
        context.getSharedPreferences("Preferences", 0).edit().putInt("start_time", 0).commit();
        reminderSettings(1, 2, 0, 5);
        // an event at the next full hour with a reminder one hour before: the alarm is due now
        Calendar start = Calendar.getInstance();
        // This rounds up to the next full hour: at 14:20:05 the start becomes 15:00:00.000. The
        // alarm one hour earlier, at 14:00, is then already due.
        start.add(Calendar.HOUR_OF_DAY, 1);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Intent form = new Intent(context, NewEditEventActivity.class).putExtra("startTime", start.getTimeInMillis())
                .putExtra("startHour", start.get(Calendar.HOUR_OF_DAY));
        NewEditEventActivity activity = Robolectric.buildActivity(NewEditEventActivity.class, form).setup().get();
        ((EditText) activity.findViewById(R.id.title_edit_view)).setText("Dentist");
        ((Spinner) activity.findViewById(R.id.allReminderLayout).findViewById(R.id.reminderSpinner)).setSelection(10);
        activity.saveAndFinish();
        // Runs the work that saving posted to the main looper before the alarm is read.
        TestHost.idle();

        // the provider has set the platform's implicit EVENT_REMINDER alarm at begin - 60 minutes
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        long alarmTime = start.getTimeInMillis() - 3600000;
        assertEquals(alarmTime, alarm.getTriggerAtMs());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CalendarContract.ACTION_EVENT_REMINDER, broadcast.getAction());
        assertEquals("content://com.android.calendar/" + alarmTime, broadcast.getDataString());
        // No component is set, so only manifest filters decide who receives this broadcast.
        assertNull(broadcast.getComponent());

        // the alarm goes off: the host hands the broadcast to the receiver the manifest declares for it
        // (Robolectric's own delivery ignores the data part of manifest filters), which enqueues the reminder job
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        // Resolving through the package manager matches on the data uri too, and exactly one
        // receiver must match.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(context, broadcast);
        boolean enqueued = false;
        // The receiver queued the work as a job, so the test looks for a pending job whose service
        // is ReminderService.
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            enqueued |= ReminderService.class.getName().equals(job.getService().getClassName());
        }
        assertTrue(enqueued);
        // Runs the queued job's work directly, as deliver does.
        Robolectric.buildService(ReminderService.class).create().get().onHandleWork(new Intent());
        assertTrue(reminderNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Dentist ("));
    }
}
