package pelronor.bizcal.alerts;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.JobIntentService;

import java.util.Hashtable;

import pelronor.bizcal.util.NotificationChannelUtil;

public abstract class ReminderService extends JobIntentService {

	public static Vibrator vibrator = null;
	public static MediaPlayer player = null;
	
	public static Hashtable firedAlarms = new Hashtable<>();
	
	private static final long[] DEFAULT_VIBRATE_PATTERN = {0, 250, 250, 250};
	
	/**
	 * canScheduleExactAlarms exists only from API 31; older releases need no grant, so true is
	 * returned.
	 */
	public static boolean canScheduleExactAlarms(AlarmManager am) {
		if (Build.VERSION.SDK_INT < 31) return true;
		return am.canScheduleExactAlarms();
	}

	public static void notify(Context context, int id, Notification notification) {
		// get notification service
		NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns silently if the service is unavailable; channels are still created even when
		// notification is null.
		if (notificationMgr == null) return;
		
		// set default channel
		NotificationChannelUtil.createDefaultNotificationChannels(context, notificationMgr);

		// set notification
		if (notification != null) {
			notificationMgr.notify(id, notification);
        }		
	}
}
