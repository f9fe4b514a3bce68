package pelronor.bizcal.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import host.provider.CalendarProviderStandIn;
import pelronor.bizcal.Birthday;
import pelronor.bizcal.CalendarClass;
import pelronor.bizcal.NewEditEventActivity;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;

/** A reminder set in the event form reaches the reminder engine through the calendar provider's alarm. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersReminderAlarmTest {

    private static final String ME = "me@example.org";

    @Test
    public void reminderOfNewEventFiresThroughProviderAlarm() throws Exception {
        for (Class<?> singleton : new Class<?>[]{Settings.class, Birthday.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        ReminderService.firedAlarms.clear();
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // the day starts at midnight, so no start hour makes the new event all-day; reminders in the status bar
        app.getSharedPreferences("Preferences", 0).edit().putInt("start_time", 0).commit();
        app.getSharedPreferences("reminderSettings", Context.MODE_PRIVATE).edit().putInt("notification_mode", 1)
                .putInt("vibration", 2).putString("ringtone", "").commit();
        Uri calendars = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, ME).appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.google").build();
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.ACCOUNT_NAME, ME);
        calendar.put(Calendars.ACCOUNT_TYPE, "com.google");
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Work");
        calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        calendar.put(Calendars.OWNER_ACCOUNT, ME);
        calendar.put(Calendars.SYNC_EVENTS, 1);
        String calendarId = app.getContentResolver().insert(calendars, calendar).getLastPathSegment();
        Settings.getInstance(app).saveSelectedState(new CalendarClass(app, "Work", ME, calendarId, 0xff3366cc, true,
                ME, "com.google", java.util.TimeZone.getDefault().getID(), Calendars.CAL_ACCESS_OWNER));

        // an event at the next full hour with a reminder one hour before: the alarm is due now
        Calendar begin = Calendar.getInstance();
        begin.add(Calendar.HOUR_OF_DAY, 1);
        begin.set(Calendar.MINUTE, 0);
        begin.set(Calendar.SECOND, 0);
        begin.set(Calendar.MILLISECOND, 0);
        Intent form = new Intent(app, NewEditEventActivity.class).putExtra("startTime", begin.getTimeInMillis())
                .putExtra("startHour", begin.get(Calendar.HOUR_OF_DAY));
        NewEditEventActivity activity = Robolectric.buildActivity(NewEditEventActivity.class, form).setup().get();
        ((EditText) activity.findViewById(R.id.title_edit_view)).setText("Dentist");
        ((Spinner) activity.findViewById(R.id.allReminderLayout).findViewById(R.id.reminderSpinner)).setSelection(10);
        activity.saveAndFinish();
        shadowOf(Looper.getMainLooper()).idle();

        // the provider has set the platform's implicit EVENT_REMINDER alarm at begin - 60 minutes
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        long alarmTime = begin.getTimeInMillis() - 3600000;
        assertEquals(alarmTime, alarm.getTriggerAtMs());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CalendarContract.ACTION_EVENT_REMINDER, broadcast.getAction());
        assertEquals("content://com.android.calendar/" + alarmTime, broadcast.getDataString());
        assertNull(broadcast.getComponent());

        // the alarm goes off: the host hands the broadcast to the receiver the manifest declares for it
        // (Robolectric's own delivery ignores the data part of manifest filters), which enqueues the reminder job
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, broadcast);
        boolean enqueued = false;
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            enqueued |= ReminderService.class.getName().equals(job.getService().getClassName());
        }
        assertTrue(enqueued);
        Robolectric.buildService(ReminderService.class).create().get().onHandleWork(new Intent());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ReminderService.NOTIFICATION_ID);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Dentist ("));
    }
}
