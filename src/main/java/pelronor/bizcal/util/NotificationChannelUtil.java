/*
 * Creates Android notification channels on API 26 and later, and does nothing on older versions.
 * Both public methods build their channels through createChannel and skip any channel id that
 * already exists. createDefaultNotificationChannels adds one fixed ongoing-reminders channel at
 * minimum importance. createCustomNotificationChannel adds high-importance channels whose ids join
 * the getChannelBaseId prefix with a version number.
 */
package pelronor.bizcal.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import pelronor.bizcal.R;

public abstract class NotificationChannelUtil {

	public static void createDefaultNotificationChannels(Context context, NotificationManager notMgr) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;

		// A caller may pass its own manager; if it is null, one is looked up from the context, and
		// if that also fails no channel is created.
		if (notMgr == null) {
			notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notMgr == null)
				return;
		}

		if(notMgr.getNotificationChannel("channel_ongoing_reminders") == null){
			// This channel uses minimum importance, has no vibration, sound or lights, and keeps
			// the default lock-screen visibility.
			createChannel(notMgr, "channel_ongoing_reminders", context.getString(R.string.channel_name_ongoing_reminders),
					NotificationManager.IMPORTANCE_MIN, context.getString(R.string.channel_description_ongoing_reminders),
					false, null, null,
					false, null ,
					null);
		}

	}

	public static String getChannelBaseId(String channelId){
		// For channelId "7" this gives "calendar7-"; the trailing dash separates the version that
		// createCustomNotificationChannel appends.
		return "calendar" + channelId + "-";
	}

	/**
	 * Creates the channel baseId + version (e.g. "calendar5-1") with the given sound, unless it
	 * exists. A channel's sound cannot change later, so a new sound needs a new version.
	 */
	public static void createCustomNotificationChannel(Context context, String channelName, int version, String soundUri,
													   boolean enableLights, Integer lightColor, Integer lockscreenVisibility, String baseId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			return;
		NotificationManager notMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is baseId followed by the version, so "calendar7-" and 3 give "calendar7-3". An
		// existing id returns early, so that channel keeps its earlier settings.
		if (notMgr == null || notMgr.getNotificationChannel(baseId + version) != null)
			return;
		// These channels get no description and no vibration; a null soundUri string gives a
		// silent channel.
		createChannel(notMgr, baseId + version, channelName, NotificationManager.IMPORTANCE_HIGH, null,
				false, null, soundUri != null ? Uri.parse(soundUri) : null,
				enableLights, lightColor, lockscreenVisibility);
	}

	private static void createChannel(NotificationManager notMgr, String channelId, String channelName,
									  int importance, String description,
									  boolean enableVibration, long[] vibrationPattern, Uri soundUri,
									  boolean enableLights, Integer lightColor,
									  Integer lockscreenVisibility) {

		AudioAttributes attributes = null;
		// Audio attributes are built only when a sound is given; setSound(null, null) below then
		// leaves the channel silent.
		if (soundUri != null) {
			attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build();
		}

		NotificationChannel chan = new NotificationChannel(channelId, channelName,
				importance);
		chan.setDescription(description);
		// Badges are turned off on every channel created here.
		chan.setShowBadge(false);

		chan.enableVibration(enableVibration);
		// A pattern passed while vibration is off is ignored.
		if (enableVibration && (vibrationPattern != null)) {
			chan.setVibrationPattern(vibrationPattern);
		}

		chan.setSound(soundUri, attributes);
		chan.enableLights(enableLights);
		// A null light color or lock-screen visibility leaves the platform default in place.
		if (lightColor != null) {
			chan.setLightColor(lightColor);
		}
		if (lockscreenVisibility != null) {
			chan.setLockscreenVisibility(lockscreenVisibility);
		}
		// The channel is registered only after all of its settings are applied, because settings
		// made after creation do not take effect.
		notMgr.createNotificationChannel(chan);
	}

}
