package pelronor.bizcal.alerts;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import pelronor.bizcal.themes.ThemeActivity;
import pelronor.bizcal.themes.ThemeHandler;

/**
 * The list of fired reminders. A tap dismisses all of them and opens the tapped event; a long tap
 * snoozes that one reminder for the "snooze_individual" time (0: the user chooses).
 */
public class ReminderActivity extends ThemeActivity {

	private ReminderAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The list is the whole screen, so it needs no layout; it takes the theme's dialog style.
		ThemeHandler.changeToCurrentTheme(this, 0, 0);
		super.onCreate(savedInstanceState);
		adapter = new ReminderAdapter(this);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) adapter.getItem(position);
				Intent dismiss = new Intent(ReminderActivity.this, ReminderDismissAllService.class);
				dismiss.putExtra(CalendarContract.CalendarAlerts.EVENT_ID, c.getString(6));
				dismiss.putExtra("begin_time", c.getLong(1));
				dismiss.putExtra("end_time", c.getLong(2));
				startService(dismiss);
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ReminderService.NOTIFICATION_ID);
				finish();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) adapter.getItem(position);
				int snooze = getSharedPreferences("reminderSettings", MODE_PRIVATE).getInt("snooze_individual", 0);
				try {
					ReminderService.getSnoozeIntent(ReminderActivity.this, new String[]{c.getString(6)}, new long[]{c.getLong(1)},
							new long[]{c.getLong(2)}, snooze).send();
				} catch (PendingIntent.CanceledException e) { }
				return true;
			}
		});
		setContentView(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Cursor c = ReminderService.queryFiredAlerts(this);
		// nothing left to show, e.g. all were dismissed from the notification
		if (c == null || c.getCount() == 0) {
			if (c != null) c.close();
			finish();
			return;
		}
		adapter.changeCursor(c);
	}

	@Override
	protected void onDestroy() {
		adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public String getActivityName() {
		return "ReminderActivity";
	}

	@Override
	public boolean onMenuOptionSelected(int id) {
		return false;
	}

	@Override
	public int getInitialIconForActionButton(int id) {
		return -1;
	}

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
			} catch (Exception e) { }
			try {
				player.release();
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
