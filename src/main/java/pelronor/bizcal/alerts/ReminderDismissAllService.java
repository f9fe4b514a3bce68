/*
 * Dismisses every fired calendar alert in one update, clears the fired alarms ReminderService
 * tracks and cancels repeating alarms. Then, when the intent carries an event id, it opens that
 * event in a calendar viewer.
 */
package pelronor.bizcal.alerts;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.CalendarContract;

import pelronor.bizcal.CalendarEntries;

public class ReminderDismissAllService extends IntentService {
    public ReminderDismissAllService() {
        super("ReminderDismissAllService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
    	Uri uri;
        // Below API 14 the CalendarContract URI is not available, so the alerts URI is built from
        // the provider authority that CalendarEntries reports.
        if(Build.VERSION.SDK_INT < 14){
        	String calProvider = CalendarEntries.getCalendarContentProvider();
        	uri = Uri.parse("content://"+calProvider+"/calendar_alerts");
        } else {
        	uri = CalendarContract.CalendarAlerts.CONTENT_URI;
        }
    	ContentValues values = new ContentValues();
        values.put(CalendarContract.CalendarAlerts.STATE, CalendarContract.CalendarAlerts.STATE_DISMISSED);
        // State 1 is the provider's fired state, so only fired rows change and scheduled alerts
        // are left untouched.
        getContentResolver().update(uri, values, "state=1", null);
        ReminderService.firedAlarms.clear();
        ReminderActivity.cancelRepeatingAlarms(this);
        
        String eventId = intent.getStringExtra(CalendarContract.CalendarAlerts.EVENT_ID);
        if(eventId != null){
            Intent showIntent = new Intent(Intent.ACTION_VIEW,
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.valueOf(eventId)));
            // A service has no activity task of its own, so the viewer must start in a new task.
            showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            showIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, intent.getLongExtra("begin_time", 0));
            showIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, intent.getLongExtra("end_time", 0));
            startActivity(showIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
