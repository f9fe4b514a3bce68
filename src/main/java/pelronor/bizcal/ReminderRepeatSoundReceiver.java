/*
 * Plays one round of a repeating reminder alert and schedules the next. Each broadcast plays the
 * ringtone if one was given, vibrates depending on the vibration setting and ringer mode, then
 * sets an alarm repeat_time seconds later carrying repetition_count + 1 and the same settings.
 * E.g. with repeat_max 3 and a first count of 1, the rounds run with counts 1, 2 and 3, and the
 * third schedules nothing.
 */
package pelronor.bizcal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class ReminderRepeatSoundReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        // get the parameters
        int repetition_count = intent.getIntExtra("repetition_count", 1);
        // Defaults of count 1, max 1 and time 0 mean a broadcast without extras plays once and
        // does not repeat.
        int repeat_time = intent.getIntExtra("repeat_time", 0);
        int repeat_max = intent.getIntExtra("repeat_max", 1);
        String ringtone = intent.getStringExtra("ringtone");
        int vibrationSettings = intent.getIntExtra("vibration", 0);
        int vibrationLength = intent.getIntExtra("vibration_length", 0);

        // play notification sound
        if (ringtone != null) ReminderService.playSound(ringtone, context);

        // vibration
        if (vibrationSettings != 2) {   // 2 = no vibration
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean isSilent = ((audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) || (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE));
            // Setting 0 always vibrates; 1 vibrates only when the ringer is silent or on vibrate.
            boolean vibrate = (vibrationSettings == 0) || ((vibrationSettings == 1) && isSilent);
            if (vibrate) {
                ReminderService.vibrateIndividual(vibrationLength, context);
            }
        }

        // set next alarm or stop....
        if ((repetition_count < repeat_max) && (repeat_time > 0)) {
            // count is less than max, set next alarm with repetition_count+1
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent it = new Intent(context, ReminderRepeatSoundReceiver.class);
            it.putExtra("repetition_count", repetition_count+1);
            it.putExtra("repeat_time", repeat_time);
            it.putExtra("repeat_max", repeat_max);
            it.putExtra("ringtone", ringtone);
            it.putExtra("vibration", vibrationSettings);
            // Repeats after the first carry the same vibration length.
            it.putExtra("vibration_length", vibrationLength);
            // Same request code and FLAG_CANCEL_CURRENT replace any earlier pending repeat, so at
            // most one repeat is waiting.
            PendingIntent pending_intent = PendingIntent.getBroadcast(
                    context, 0, it, PendingIntent.FLAG_CANCEL_CURRENT);
            // repeat_time is in seconds; RTC_WAKEUP fires even when the device sleeps.
            long nextTime = System.currentTimeMillis()+(repeat_time*1000);
            am.set(AlarmManager.RTC_WAKEUP, nextTime, pending_intent);
        }
    }
}
