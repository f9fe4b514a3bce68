package pelronor.bizcal.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;

import pelronor.bizcal.themes.ThemeActivity;

public abstract class ReminderActivity extends ThemeActivity {

	public static void cancelRepeatingAlarms(Context c) {
		//cancel alarm
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(c, ReminderRepeatSoundReceiver.class);
		// am.cancel removes any alarm whose PendingIntent matches this receiver intent with
		// request code 0.
		PendingIntent pi = PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		am.cancel(pi);

		//stop a reminder sound that is still playing
		MediaPlayer player = ReminderService.player;
		// The player is shared through a static field and cleared afterwards, so later calls skip
		// it. Stop or release errors are ignored.
		if (player != null) {
			try {
				player.stop();
				ReminderService.player.release();
			} catch (Exception e) { }

			ReminderService.player = null;
		}

		//cancel vibrator
		Vibrator vibrator = ReminderService.vibrator;
		// Cleared like the player, so a repeated cancel does nothing.
		if (vibrator != null) {
			vibrator.cancel();
			ReminderService.vibrator = null;
		}
	}
}
