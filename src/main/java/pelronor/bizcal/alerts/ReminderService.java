package pelronor.bizcal.alerts;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.CalendarContract.CalendarAlerts;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Hashtable;

import pelronor.bizcal.Birthday;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;
import pelronor.bizcal.util.NotificationChannelUtil;

public class ReminderService extends JobIntentService {

	public static Vibrator vibrator = null;
	public static MediaPlayer player = null;
	
	/**
	 * The alerts already announced with sound and vibration, by alert id; cleared when all are
	 * dismissed.
	 */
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

	private static final int JOB_ID = 43;

	/** Id of the reminder notification (42 is the ongoing notification). */
	public static final int NOTIFICATION_ID = 43;

	/** Base of the reminder channel without a calendar ringtone; version 1 gives "channel_reminders1". */
	private static final String CHANNEL_BASE_ID = "channel_reminders";

	/**
	 * Columns of the fired alerts. ReminderAdapter reads them by index: 1 begin, 2 end, 3 title,
	 * 4 location, 5 all-day, 7 calendar color, 12 calendar id, 13 event color.
	 */
	static final String[] PROJECTION = {CalendarAlerts._ID, CalendarAlerts.BEGIN, CalendarAlerts.END, CalendarAlerts.TITLE,
			CalendarAlerts.EVENT_LOCATION, CalendarAlerts.ALL_DAY, CalendarAlerts.EVENT_ID, CalendarAlerts.CALENDAR_COLOR,
			CalendarAlerts.DESCRIPTION, CalendarAlerts.HAS_ATTENDEE_DATA, CalendarAlerts.STATE, CalendarAlerts.ALARM_TIME,
			CalendarAlerts.CALENDAR_ID, CalendarAlerts.EVENT_COLOR};

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, ReminderService.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		handleIntentAction(this, intent);
	}

	/** The fired alerts, latest alarm first; null if the query fails. */
	static Cursor queryFiredAlerts(Context context) {
		try {
			return context.getContentResolver().query(CalendarAlerts.CONTENT_URI, PROJECTION, CalendarAlerts.STATE + "=?",
					new String[]{String.valueOf(CalendarAlerts.STATE_FIRED)}, CalendarAlerts.ALARM_TIME + " DESC, " + CalendarAlerts.BEGIN + " ASC");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Marks the alerts whose alarm time has come as fired, then shows all fired alerts as the
	 * reminder settings choose: notification_mode 0 alarm (the reminder list over everything),
	 * 1 status bar notification, 2 off. Sound, vibration and their repeats only start for alerts
	 * not announced before; without fired alerts the notification is removed.
	 */
	public static void handleIntentAction(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences("reminderSettings", Context.MODE_PRIVATE);
		int mode = prefs.getInt("notification_mode", 2);
		if (mode == 2) return;

		ContentResolver cr = context.getContentResolver();
		long now = System.currentTimeMillis();
		ContentValues fired = new ContentValues();
		fired.put(CalendarAlerts.STATE, CalendarAlerts.STATE_FIRED);
		fired.put(CalendarAlerts.RECEIVED_TIME, now);
		try {
			cr.update(CalendarAlerts.CONTENT_URI, fired, CalendarAlerts.STATE + "=? AND " + CalendarAlerts.ALARM_TIME + "<=?",
					new String[]{String.valueOf(CalendarAlerts.STATE_SCHEDULED), String.valueOf(now)});
		} catch (Exception e) {}

		String birthdayCalId = String.valueOf(Settings.getInstance(context).getBirthdayCalID());
		ArrayList<AlertBasics> alerts = new ArrayList<>();
		boolean isNew = false;
		Cursor c = queryFiredAlerts(context);
		while (c != null && c.moveToNext()) {
			AlertBasics alert = new AlertBasics(context, c.getString(6), c.getString(3), c.getString(4), c.getString(8),
					c.getLong(1), c.getLong(2), c.getInt(5) != 0, c.getString(12), c.getInt(9) != 0, c.getInt(10));
			if (birthdayCalId.equals(alert.getCalendarId()))
				alert.setTitle(Birthday.getNotificationTitle(context, Long.parseLong(alert.getEventId()), alert.getTitle()));
			alerts.add(alert);
			if (firedAlarms.put(c.getString(0), alert.getEventId()) == null) isNew = true;
		}
		if (c != null) c.close();

		if (alerts.isEmpty()) {
			NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationMgr != null) notificationMgr.cancel(NOTIFICATION_ID);
			return;
		}

		// The latest alert heads the notification. A calendar with its own ringtone has its own
		// channel, which plays that ringtone; otherwise the channel is silent and the app plays.
		AlertBasics first = alerts.get(0);
		boolean useLed = prefs.getBoolean("use_led", true);
		boolean customChannel = first.hasCustomNotificationChannel(context);
		String channelId = first.getCustomNotificationChannelBaseId() + first.getCustomNotificationChannelVersion();
		if (!customChannel) {
			channelId = CHANNEL_BASE_ID + 1;
			NotificationChannelUtil.createCustomNotificationChannel(context, context.getString(R.string.reminder), 1, null, useLed, null, null, CHANNEL_BASE_ID);
		}
		NotificationCompat.Builder builder = ReminderReceiver.processNotification(alerts.size(), first.getTitle(), first.getLocation(),
				first.getBegin(), first.getAllDayFlag(), channelId, context);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setOnlyAlertOnce(!isNew);
		if (useLed) builder.setDefaults(Notification.DEFAULT_LIGHTS);
		if (mode == 0) {
			Intent list = new Intent(context, ReminderActivity.class);
			list.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setFullScreenIntent(PendingIntent.getActivity(context, 0, list, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), true);
		}

		// "snooze all" covers every fired alert; a snooze_all of 0 lets the user choose the time
		String[] eventIds = new String[alerts.size()];
		long[] begins = new long[alerts.size()];
		long[] ends = new long[alerts.size()];
		for (int i = 0; i < alerts.size(); i++) {
			eventIds[i] = alerts.get(i).getEventId();
			begins[i] = alerts.get(i).getBegin();
			ends[i] = alerts.get(i).getEnd();
		}
		int snooze = prefs.getInt("snooze_all", 5);
		String label = context.getString(R.string.select_snooze_time);
		String[] snoozeTexts = context.getResources().getStringArray(R.array.snooze_array);
		for (int i = 1; i < ReminderSettingsActivity.snooze_array.length && i < snoozeTexts.length; i++) {
			if (ReminderSettingsActivity.snooze_array[i] == snooze) label += " " + snoozeTexts[i];
		}
		builder.addAction(0, label, getSnoozeIntent(context, eventIds, begins, ends, snooze));

		notify(context, NOTIFICATION_ID, builder.build());

		if (isNew) {
			// The first sound goes through the repeat receiver, which also arms the repeats
			// (repeat_sound seconds apart, repeat_sound_max times).
			String ringtone = prefs.getString("ringtone", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
			Intent sound = new Intent(context, ReminderRepeatSoundReceiver.class);
			sound.putExtra("repetition_count", 0);
			sound.putExtra("repeat_time", prefs.getInt("repeat_sound", 0));
			sound.putExtra("repeat_max", prefs.getInt("repeat_sound_max", 1));
			sound.putExtra("ringtone", customChannel || ringtone.length() == 0 ? null : ringtone);
			sound.putExtra("vibration", prefs.getInt("vibration", 2));
			sound.putExtra("vibration_length", prefs.getInt("vibration_length", 0));
			new ReminderRepeatSoundReceiver().onReceive(context, sound);
		}
	}

	/**
	 * Snoozes the given events: with a snooze time of 0 through SnoozeTimeActivity, which asks
	 * for the time, otherwise straight through ReminderSnoozeService.
	 */
	static PendingIntent getSnoozeIntent(Context context, String[] eventIds, long[] begins, long[] ends, int snoozeTime) {
		Intent intent = new Intent(context, snoozeTime == 0 ? SnoozeTimeActivity.class : ReminderSnoozeService.class);
		intent.putExtra("event_ids", eventIds);
		intent.putExtra("begin_times", begins);
		intent.putExtra("end_times", ends);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		if (snoozeTime == 0) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return PendingIntent.getActivity(context, 0, intent, flags);
		}
		intent.putExtra("snooze_time", snoozeTime);
		return PendingIntent.getService(context, 0, intent, flags);
	}

	/** Plays the ringtone once; a sound still playing is stopped first. */
	public static void playSound(String ringtoneUri, Context context) {
		if (player != null) {
			try {
				player.stop();
				player.release();
			} catch (Exception e) { }
		}
		player = new MediaPlayer();
		try {
			player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
			player.setDataSource(context, Uri.parse(ringtoneUri));
			player.prepare();
			player.start();
		} catch (Exception e) {
			player.release();
			player = null;
		}
	}

	/** Vibrates for lengthMs; 0 (the "default" length) gives the short default pattern. */
	public static void vibrateIndividual(int lengthMs, Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator == null) return;
		if (lengthMs > 0) vibrator.vibrate(lengthMs);
		else vibrator.vibrate(DEFAULT_VIBRATE_PATTERN, -1);
	}
}
