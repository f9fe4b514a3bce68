package pelronor.bizcal;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract.Events;

import androidx.core.app.JobIntentService;

/**
 * Gives every entry of the birthday calendar the birthday remind time of the settings as its only
 * reminder; -1450 means no reminder. With the extra "reminder_dialog" (a new remind time was
 * chosen) SettingsActivity.dialog is shown meanwhile and BirthdayReminderActivity.isUpdating is
 * cleared at the end.
 */
public class BirthdayUpdateRemindTimeService extends JobIntentService {

    /** Unique job ID for this service. */
    private static final int JOB_ID = 45;
    private Handler mHandler;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BirthdayUpdateRemindTimeService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleWork runs on a worker thread, so the dialog is reached through this handler.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        boolean newRemindTime = intent.getBooleanExtra("reminder_dialog", false);
        boolean dialog = newRemindTime && SettingsActivity.dialog != null;
        if (dialog) {
            mHandler.post(new Runnable() {
                public void run() {
                    SettingsActivity.dialog.show();
                }
            });
        }

        Birthday birthday = Birthday.getInstance(this);
        int remindTime = Settings.getInstance(this).getBirthdayRemindTime();
        // Cancelled entries lost their reminder when they were deleted and get none back. The
        // entries are read from Events: a calendar just created has no instances before its
        // SYNC_EVENTS is set.
        String[] args = {String.valueOf(birthday.getCalID()), String.valueOf(Events.STATUS_CANCELED)};
        try (Cursor c = getContentResolver().query(Events.CONTENT_URI, new String[]{Events._ID}, Events.CALENDAR_ID + "=? AND " + Events.STATUS + "!=?", args, null)) {
            while (c.moveToNext()) {
                long eventId = c.getLong(0);
                birthday.deleteReminder(eventId);
                if (remindTime != -1450) birthday.insertReminder(remindTime, eventId);
            }
        }

        // Set by BirthdayReminderActivity when it returned a new remind time.
        if (newRemindTime) BirthdayReminderActivity.isUpdating = false;
        if (dialog) {
            mHandler.post(new Runnable() {
                public void run() {
                    SettingsActivity.dialog.dismiss();
                }
            });
        }
    }
}
