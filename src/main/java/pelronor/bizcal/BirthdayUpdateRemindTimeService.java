package pelronor.bizcal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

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
        // Cancelled entries lost their reminder when they were deleted and get none back.
        for (Object o : birthday.getAllEntriesFromBirthdayCal(true)) {
            long eventId = Long.parseLong(((BirthdayContact) o).eventId);
            birthday.deleteReminder(eventId);
            if (remindTime != -1450) birthday.insertReminder(remindTime, eventId);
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
