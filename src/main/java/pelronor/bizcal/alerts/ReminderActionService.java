/*
 * Runs ReminderService.handleIntentAction on the IntentService worker thread for each intent it
 * receives.
 */
package pelronor.bizcal.alerts;

import android.app.IntentService;
import android.content.Intent;

public class ReminderActionService extends IntentService {

	public ReminderActionService() {
		super(ReminderActionService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ReminderService.handleIntentAction(this, intent);
	}
}
