/*
 * Routes reminder broadcasts and builds the reminder notification. The clear action, which the
 * notification sends when it is deleted, starts the dismiss-all service; any other broadcast is
 * passed to ReminderService with its extras, its action and its data URI as a string. A static
 * partial wake lock, created on first use and guarded by one lock object, is acquired before each
 * service start and released only when stopReminderService manages to stop the service, so the
 * device stays awake while reminder work is queued.
 */
package pelronor.bizcal;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Set on the notification's delete intent, so swiping the notification away dismisses all
     * reminders.
     */
    private final static String ACTION_CLEAR_NOTIFICATIONS = "pelronor.bizcal.clear_notifications";

    private static PowerManager.WakeLock wake_lock = null;
    private static final Object synchronized_object = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts may arrive without an action, hence the null check before comparing.
        if ((intent.getAction() != null) &&
            intent.getAction().equals(ACTION_CLEAR_NOTIFICATIONS)) {
            Intent serviceIntent = new Intent(context, ReminderDismissAllService.class);
            context.startService(serviceIntent);
        } else {
            Intent serviceIntent = new Intent(context, ReminderService.class);
            // The data URI travels as a string extra named "uri" rather than as the service
            // intent's data.
            serviceIntent.putExtras(intent);
            serviceIntent.putExtra("action", intent.getAction());
            Uri uri = intent.getData();

            if (uri != null) {
                serviceIntent.putExtra("uri", uri.toString());
            }
            ReminderReceiver.startReminderService(serviceIntent, context);
        }

    }

    public static void startReminderService(Intent intent, Context context) {
        synchronized (ReminderReceiver.synchronized_object) {
            if (wake_lock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderService");
                // Not reference counted: many acquires from repeated broadcasts are freed by a
                // single release.
                wake_lock.setReferenceCounted(false);
            }
            wake_lock.acquire();
            context.startService(intent);
        }
    }

    public static void stopReminderService(Service service, int startId) {
        synchronized (ReminderReceiver.synchronized_object) {
            // stopSelfResult returns true only when startId is the latest start, so if another
            // broadcast started the service meanwhile, the lock stays held for that work.
            if ((wake_lock != null) && (service.stopSelfResult(startId))) {
                wake_lock.release();
            }
        }
    }

    /**
     * Builds the reminder notification
     * @param reminder_count No. of reminders
     * @param title Title of the reminder
     * @param location Location of the reminder
     * @param beginTime Timestamp of the event
     * @param allDay flag for all day events
     * @param context The context
     * @return the new notification
     */
    public static Notification processNotification(int reminder_count, String title, String location, long beginTime, boolean allDay, Context context) {

        // Prepare Notification
        Resources r = context.getResources();

        // When tapped, open the reminder list.
        Intent statusIconIntent = new Intent(context, pelronor.bizcal.ReminderActivity.class);
        // Needed because the activity is started from the notification, outside any activity task.
        statusIconIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Sent when the notification is cleared, dismisses all reminders.
        Intent clearIntent = new Intent(context, ReminderReceiver.class);
        clearIntent.setAction(ACTION_CLEAR_NOTIFICATIONS);

        String headLine;
        // An empty or missing title falls back to a fixed "no title" string.
        if ((title == null) || (title.length() == 0))
            headLine = r.getString(R.string.no_title_reminder);
        else
            headLine = title;

        String timeStr="";
        // All-day events show no time, only a date when not today.
        if (!allDay) {
            Time time = new Time();
            time.set(beginTime);
            
            if (DateFormat.is24HourFormat(context))
                timeStr = time.format("%H:%M");
            else
                timeStr = time.format("%I:%M%P");            
        }
        
        // Today: "Title (14:30)"; another day: "Title (abbreviated weekday and date, 14:30)", with
        // the time left out for all-day events.
        if (CalendarUtils.isSameDay(System.currentTimeMillis(), beginTime)){
            if (timeStr.length()>0) headLine += " ("+timeStr+")";
        } else {
            int flags = 0;
            flags |= DateUtils.FORMAT_SHOW_DATE;
            flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
            flags |= DateUtils.FORMAT_ABBREV_ALL;
        
            String dateStr = DateUtils.formatDateTime(context, beginTime, flags);
            headLine += " ("+dateStr;
            if (timeStr.length()>0) headLine += ", " + timeStr;
            headLine += ")";
        }

        String description="";
        // One reminder shows its location; two show a "one more" note; n above two shows n-1, e.g.
        // 4 gives "(3 " plus the "more reminders" string.
        if (reminder_count == 1)
            if ((location != null) && (location.length()>0)) description = location;
            else description = "";
        else if (reminder_count == 2)
            description = "(" + r.getString(R.string.one_more_reminder) + ")";
        else
            description = "(" + (reminder_count - 1) + " " + r.getString(R.string.some_more_reminder) + ")";

        // Both pending intents use request code 0, but one targets an activity and the other a
        // broadcast, so they do not replace each other.
        PendingIntent pendingStatusIconIntent = PendingIntent.getActivity(context, 0, statusIconIntent, 0);

        // Default Notification object
        Notification notification = new Notification(R.drawable.alarm_notification, null, System.currentTimeMillis());
        
        // Set current notification info
        notification.setLatestEventInfo(context, headLine, description, pendingStatusIconIntent);

        // Dismiss all reminders when the notification is deleted.
        notification.deleteIntent = PendingIntent.getBroadcast(context, 0, clearIntent, 0);

        return notification;
    }

}
