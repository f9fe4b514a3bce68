/*
 * Dismisses all fired reminders at once: marks the provider's fired alerts dismissed, empties
 * ReminderService's set of fired alarms and cancels the repeating alarm sounds.
 */
package pelronor.bizcal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.CalendarContract;

public class ReminderDismissAllService extends IntentService {

    public ReminderDismissAllService() {
        super("ReminderDismissAllService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Uri uri;

        // Before API 14 there is no CalendarContract, so the alerts URI is built from the provider
        // authority.
        if (Build.VERSION.SDK_INT < 14)
            uri = Uri.parse("content://"+CalendarEntries.getCalendarContentProvider() + "/calendar_alerts");
        else
            uri = CalendarContract.CalendarAlerts.CONTENT_URI;


        ContentValues cv = new ContentValues();
        // Moves every alert in state 1 (fired) to state 2 (dismissed), as
        // CalendarContract.CalendarAlerts numbers these states.
        cv.put("state", 2);
        getContentResolver().update(uri, cv, "state=1", null);
        
        ReminderService.firedAlarms.clear();
        ReminderActivity.cancelRepeatingAlarms(this);
    }

}
