package pelronor.bizcal.alerts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import androidx.core.app.NotificationCompat;

import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.R;

/**
 * Receives the calendar provider's EVENT_REMINDER (data content://com.android.calendar/<alarm time>)
 * and hands it to ReminderService; the reminder notification's delete action dismisses all
 * reminders.
 */
public class ReminderReceiver extends BroadcastReceiver {

    private final static String ACTION_CLEAR_NOTIFICATIONS = "pelronor.bizcal.clear_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CLEAR_NOTIFICATIONS.equals(intent.getAction())) {
            context.startService(new Intent(context, ReminderDismissAllService.class));
        } else {
            Intent serviceIntent = new Intent(context, ReminderService.class);
            // The work intent does not carry the original action or data, so they are copied
            // into extras, with the URI as a string.
            serviceIntent.putExtras(intent);
            serviceIntent.putExtra("action", intent.getAction());
            Uri uri = intent.getData();
            if (uri != null) {
                serviceIntent.putExtra("uri", uri.toString());
            }
            // JobIntentService keeps the device awake until the work is done.
            ReminderService.enqueueWork(context, serviceIntent);
        }
    }

	/**
	 * All calls share request code 0 and FLAG_UPDATE_CURRENT, so one PendingIntent is reused and
	 * the latest event's extras replace any earlier ones.
	 */
	public static PendingIntent getEmailIntent(Context context, String id, long begin, long end) {
        Intent emailIntent = new Intent(); 
        emailIntent.setClass(context, MeetingResponseActivity.class);
        emailIntent.putExtra("event_id", id);
        emailIntent.putExtra("begin_time", begin);
        emailIntent.putExtra("end_time", end);
        
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, emailIntent, flags);
    }

    /**
     * Builds the reminder notification
     * @param reminder_count No. of reminders
     * @param title Title of the reminder
     * @param location Location of the reminder
     * @param beginTime Timestamp of the event
     * @param allDay flag for all day events
     * @param channelId The notification channel
     * @param context The context
     * @return the builder of the new notification
     */
    public static NotificationCompat.Builder processNotification(int reminder_count, String title, String location, long beginTime, boolean allDay, String channelId, Context context) {
        Resources r = context.getResources();

        // When tapped, open the reminder list.
        Intent statusIconIntent = new Intent(context, ReminderActivity.class);
        statusIconIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Deleting the notification sends this action back here, which dismisses all reminders.
        Intent clearIntent = new Intent(context, ReminderReceiver.class);
        clearIntent.setAction(ACTION_CLEAR_NOTIFICATIONS);

        String headLine;
        if ((title == null) || (title.length() == 0))
            headLine = r.getString(R.string.no_title_reminder);
        else
            headLine = title;

        String timeStr = "";
        if (!allDay) {
            Time time = new Time();
            time.set(beginTime);
            if (DateFormat.is24HourFormat(context))
                timeStr = time.format("%H:%M");
            else
                timeStr = time.format("%I:%M%P");
        }

        // Today only the time is appended, as in "Meeting (14:00)". Other days get an abbreviated
        // weekday and date, plus the time unless the event is all day.
        if (CalendarUtils.isSameDay(System.currentTimeMillis(), beginTime)) {
            if (timeStr.length() > 0) headLine += " (" + timeStr + ")";
        } else {
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
            headLine += " (" + DateUtils.formatDateTime(context, beginTime, flags);
            if (timeStr.length() > 0) headLine += ", " + timeStr;
            headLine += ")";
        }

        // With 1 reminder the description is the location. With 2 it is the one-more text, and
        // with n it counts n-1 others; for example, 4 gives "(3 ...)".
        String description;
        if (reminder_count == 1)
            description = (location != null) && (location.length() > 0) ? location : "";
        else if (reminder_count == 2)
            description = "(" + r.getString(R.string.one_more_reminder) + ")";
        else
            description = "(" + (reminder_count - 1) + " " + r.getString(R.string.some_more_reminder) + ")";

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.alarm_notification);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(headLine);
        builder.setContentText(description);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, statusIconIntent, flags));
        builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, clearIntent, flags));
        return builder;
    }

    public static PendingIntent getMapsIntent(Context context, String location) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(location)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getNaviIntent(Context context, String location) {
        Intent intent = new Intent(Intent.ACTION_VIEW, getNaviUri(location));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Uri getNaviUri(String location) {
        return Uri.parse("google.navigation:q=" + Uri.encode(location));
    }

    /** True when an installed app handles turn-by-turn navigation to the location. */
    public static boolean isNavigationAvailable(Context context, String location) {
        return !context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, getNaviUri(location)), 0).isEmpty();
    }

    /** The hasAttendeeData flag is also set on events without guests, so the attendee rows decide. */
    public static boolean reallyHasAttendees(Context context, String eventId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, new String[]{CalendarContract.Attendees._ID},
                    CalendarContract.Attendees.EVENT_ID + "=?", new String[]{eventId}, null);
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.close();
        }
    }
}
