/*
 * Passes each received broadcast's extras, copied into a new intent, to
 * BirthdayEntriesRefreshService as queued work.
 */
package pelronor.bizcal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateBirthdaysReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context c, Intent i) {
		Intent intent = new Intent();
		intent.putExtras(i);
		BirthdayEntriesRefreshService.enqueueWork(c, intent);
	}

}
