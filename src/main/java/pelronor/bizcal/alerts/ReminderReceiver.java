package pelronor.bizcal.alerts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class ReminderReceiver extends BroadcastReceiver {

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
}
