package pelronor.bizcal.alerts;

import android.app.IntentService;

/**
 * Subclasses supply the intent handling. The worker thread name passed up is null.
 */
public abstract class ReminderSnoozeService extends IntentService {
    protected ReminderSnoozeService() {
        super(null);
    }
}
