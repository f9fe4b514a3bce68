package pelronor.bizcal.alerts;

import android.content.BroadcastReceiver;

/**
 * Declares no members, so onReceive stays abstract at this level.
 */
public abstract class ReminderRepeatSoundReceiver extends BroadcastReceiver {
	
}
