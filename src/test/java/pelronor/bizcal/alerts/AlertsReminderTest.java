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
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;

import host.provider.CalendarProviderStandIn;
import pelronor.bizcal.Birthday;
import pelronor.bizcal.Settings;

/** Fired calendar alerts as the reminder engine shows, snoozes and dismisses them. */
@RunWith(RobolectricTestRunner.class)
public class AlertsReminderTest {

    private Context context;
    private ContentResolver resolver;
    private long eventId;
    private long begin;

    @Before
    public void setUp() throws Exception {
        for (Class<?> singleton : new Class<?>[]{Settings.class, Birthday.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ReminderService.firedAlarms.clear();
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();

        // a synced calendar with an appointment in 15 minutes
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, "me@example.org");
        calendar.put(Calendars.ACCOUNT_TYPE, "com.google");
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(Calendars.CALENDAR_COLOR, 0xff3366cc);
        Uri calendars = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "me@example.org").appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.google").build();
        long calendarId = ContentUris.parseId(resolver.insert(calendars, calendar));
        begin = System.currentTimeMillis() + 15 * 60000;
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendarId);
        event.put(Events.TITLE, "Dentist");
        event.put(Events.EVENT_LOCATION, "Main Street 1");
        event.put(Events.DTSTART, begin);
        event.put(Events.DTEND, begin + 3600000);
        event.put(Events.EVENT_TIMEZONE, "UTC");
        eventId = ContentUris.parseId(resolver.insert(Events.CONTENT_URI, event));
    }

    /** A scheduled alert of the event, as the calendar provider stores it for a reminder. */
    private long addAlert(long alarmTime) {
        ContentValues alert = new ContentValues();
        alert.put(CalendarAlerts.EVENT_ID, eventId);
        alert.put(CalendarAlerts.BEGIN, begin);
        alert.put(CalendarAlerts.END, begin + 3600000);
        alert.put(CalendarAlerts.ALARM_TIME, alarmTime);
        alert.put(CalendarAlerts.STATE, CalendarAlerts.STATE_SCHEDULED);
        alert.put(CalendarAlerts.MINUTES, 15);
        return ContentUris.parseId(resolver.insert(CalendarAlerts.CONTENT_URI, alert));
    }

    private int state(long alertId) {
        try (Cursor c = resolver.query(ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, alertId), new String[]{CalendarAlerts.STATE}, null, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private void reminderSettings(int mode, int vibration, int repeatSound, int snoozeAll) {
        context.getSharedPreferences("reminderSettings", Context.MODE_PRIVATE).edit().putInt("notification_mode", mode)
                .putInt("vibration", vibration).putInt("vibration_length", 500).putString("ringtone", "").putInt("repeat_sound", repeatSound)
                .putInt("repeat_sound_max", 3).putInt("snooze_all", snoozeAll).putBoolean("use_led", true).commit();
    }

    /** The provider's EVENT_REMINDER broadcast reaches the receiver, whose job then runs. */
    private void deliver(Intent broadcast) {
        new ReminderReceiver().onReceive(context, broadcast);
        Robolectric.buildService(ReminderService.class).create().get().onHandleWork(new Intent());
    }

    private void remind() {
        deliver(new Intent(CalendarContract.ACTION_EVENT_REMINDER, Uri.parse("content://com.android.calendar/" + System.currentTimeMillis())));
    }

    private Notification reminderNotification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ReminderService.NOTIFICATION_ID);
    }

    @Test
    public void firedAlertBecomesNotificationPerReminderSettings() {
        long first = addAlert(System.currentTimeMillis() - 1000);
        long later = addAlert(System.currentTimeMillis() + 600000);

        // reminders off: the alert is left to the provider
        reminderSettings(2, 0, 0, 5);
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
        assertTrue(manager.getNotificationChannel("channel_reminders1").shouldShowLights());
        assertNull(n.fullScreenIntent);
        assertEquals("Snooze for 5 minutes", n.actions[0].title.toString());
        assertEquals(500, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // alarm mode: the reminder list comes up over everything and the sound repeats; never
        // vibrating means no vibration
        reminderSettings(0, 2, 30, 0);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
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
        assertEquals(1, repeatIntent.getIntExtra("repetition_count", 0));
    }

    @Test
    public void snoozeReArmsTheAlert() {
        reminderSettings(1, 2, 0, 10);
        long alert = addAlert(System.currentTimeMillis() - 1000);
        remind();

        Intent snooze = shadowOf(reminderNotification().actions[0].actionIntent).getSavedIntent();
        long before = System.currentTimeMillis();
        Robolectric.buildService(ReminderSnoozeService.class, snooze).create().get().onHandleIntent(snooze);

        // the fired alert is gone, a new one waits ten minutes, and an alarm brings it back
        assertEquals(CalendarAlerts.STATE_DISMISSED, state(alert));
        assertNull(reminderNotification());
        long snoozed;
        try (Cursor c = resolver.query(CalendarAlerts.CONTENT_URI, new String[]{CalendarAlerts._ID, CalendarAlerts.ALARM_TIME},
                CalendarAlerts.EVENT_ID + "=? AND " + CalendarAlerts.STATE + "=0", new String[]{String.valueOf(eventId)}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            snoozed = c.getLong(0);
            assertTrue(c.getLong(1) >= before + 600000 && c.getLong(1) <= System.currentTimeMillis() + 600000);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent reminder = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CalendarContract.ACTION_EVENT_REMINDER, reminder.getAction());
        assertEquals(ReminderReceiver.class.getName(), reminder.getComponent().getClassName());

        // when its time has come, the alarm's broadcast fires it again
        ContentValues due = new ContentValues();
        due.put(CalendarAlerts.ALARM_TIME, System.currentTimeMillis() - 1);
        resolver.update(ContentUris.withAppendedId(CalendarAlerts.CONTENT_URI, snoozed), due, null, null);
        deliver(reminder);
        assertEquals(CalendarAlerts.STATE_FIRED, state(snoozed));
        assertNotNull(reminderNotification());
    }

    @Test
    public void dismissMarksAlertsDismissed() {
        reminderSettings(1, 2, 0, 5);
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
        ReminderActivity list = Robolectric.buildActivity(ReminderActivity.class).setup().get();
        ListView listView = (ListView) shadowOf(list).getContentView();
        assertEquals(1, listView.getCount());
        listView.performItemClick(null, 0, listView.getItemIdAtPosition(0));
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(String.valueOf(eventId), tapped.getStringExtra(CalendarAlerts.EVENT_ID));
        Robolectric.buildService(ReminderDismissAllService.class, tapped).create().get().onHandleIntent(tapped);
        assertEquals(CalendarAlerts.STATE_DISMISSED, state(third));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), view.getData());
        assertNull(reminderNotification());
        assertTrue(list.isFinishing());
    }
}
