package pelronor.bizcal.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OngoingNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, final Intent updateIntent) {
		// set variable because of anonymous class below
		final Context applicationContext = context.getApplicationContext();
		// keep the broadcast alive while the update runs on a background thread
		final PendingResult pendingResult = goAsync();
		
		// The update runs off the main thread, so onReceive returns right away.
		new Thread() {
			@Override
			public void run() {
				OngoingNotificationService.updateOngoingNotification(applicationContext, updateIntent);
				
				// Must come after the update; it ends the broadcast kept open by goAsync.
				pendingResult.finish();
			}
		}.start();
	}
	
}
