package pelronor.bizcal.alerts;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;

/**
 * Snoozes the reminders of the events in "event_ids" (with "begin_times", "end_times") for
 * "snooze_time" minutes: their fired alerts are dismissed, a new alert is scheduled for each and
 * an alarm brings EVENT_REMINDER for it back to ReminderReceiver. The worker thread name passed
 * up is null.
 */
public class ReminderSnoozeService extends IntentService {
    public ReminderSnoozeService() {
        super(null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String[] eventIds = intent.getStringArrayExtra("event_ids");
        long[] begins = intent.getLongArrayExtra("begin_times");
        long[] ends = intent.getLongArrayExtra("end_times");
        if (eventIds == null || begins == null || ends == null) return;

        long now = System.currentTimeMillis();
        long alarmTime = now + intent.getIntExtra("snooze_time", 0) * 60000L;
        ContentResolver cr = getContentResolver();
        for (int i = 0; i < eventIds.length; i++) {
            ContentValues dismissed = new ContentValues();
            dismissed.put(CalendarAlerts.STATE, CalendarAlerts.STATE_DISMISSED);
            cr.update(CalendarAlerts.CONTENT_URI, dismissed, CalendarAlerts.EVENT_ID + "=? AND " + CalendarAlerts.STATE + "=?",
                    new String[]{eventIds[i], String.valueOf(CalendarAlerts.STATE_FIRED)});

            ContentValues alert = new ContentValues();
            alert.put(CalendarAlerts.EVENT_ID, eventIds[i]);
            alert.put(CalendarAlerts.BEGIN, begins[i]);
            alert.put(CalendarAlerts.END, ends[i]);
            alert.put(CalendarAlerts.ALARM_TIME, alarmTime);
            alert.put(CalendarAlerts.CREATION_TIME, now);
            alert.put(CalendarAlerts.RECEIVED_TIME, 0);
            alert.put(CalendarAlerts.NOTIFY_TIME, 0);
            alert.put(CalendarAlerts.STATE, CalendarAlerts.STATE_SCHEDULED);
            alert.put(CalendarAlerts.MINUTES, 0);
            cr.insert(CalendarAlerts.CONTENT_URI, alert);
        }

        // The data makes one alarm per alarm time, as the provider's own reminder broadcasts are.
        Intent reminder = new Intent(CalendarContract.ACTION_EVENT_REMINDER, Uri.parse("content://" + CalendarContract.AUTHORITY + "/" + alarmTime));
        reminder.setClass(this, ReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, reminder, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the exact-alarm grant the snooze may fire late.
            if (ReminderService.canScheduleExactAlarms(am)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }

        ReminderActivity.cancelRepeatingAlarms(this);
        // the notification now shows only the alerts still fired
        ReminderService.handleIntentAction(this, intent);
    }
}
