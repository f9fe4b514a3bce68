/*
 * Runs the actions of the ongoing notification on IntentService's worker thread. Each of four
 * action strings maps to an activity started in a new task: copy an event, create an event, open
 * an event, task or day, or open the setup screen. A null or unknown action does nothing. Event
 * data comes in the extras event_id, begin_time and end_time.
 */
package pelronor.bizcal.alerts;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.welmerel.biztasks.plugin.BizTasksUtil;

import pelronor.bizcal.AppointmentViewActivity;
import pelronor.bizcal.CalendarEntries;
import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.DayActivity;
import pelronor.bizcal.NewEditEventActivity;

public class OngoingNotificationActionService extends IntentService {
	public OngoingNotificationActionService() {
		super("OngoingNotificationActionService");
	}
	
	@Override
	public void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		String eventId = intent.getStringExtra("event_id");
		// A missing time extra defaults to 0.
		long beginTime = intent.getLongExtra("begin_time", 0);
		long endTime = intent.getLongExtra("end_time", 0);
		
		if (action != null && action.equals("custom.intent.action.COPY_EVENT")) {
			if (eventId != null) {
				// The loaded entry reaches the edit screen through the static
				// NewEditEventActivity.entry field, not through the intent, so it must be set
				// before startActivity. It is null if loading fails.
				NewEditEventActivity.entry = CalendarEntries.loadCompleteEntry(eventId, beginTime, endTime, getApplicationContext());
				
				Intent i = new Intent(getApplicationContext(), NewEditEventActivity.class);
				// NEW_TASK is needed because the activity is started from a service context, not
				// from an activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("editMode", true);
				i.putExtra("copyMode", true);
				
				startActivity(i);
			}
		} else if (action != null && action.equals("custom.intent.action.NEW_EVENT")) {
			Intent i = new Intent(getApplicationContext(), NewEditEventActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pelronor.bizcal.start_from_widget", true);
			
			startActivity(i);
		} else if (action != null && action.equals("custom.intent.action.OPEN_EVENT")) {
			if (eventId != null) {
				boolean isAppointment = intent.getBooleanExtra("is_calendar_entry", true); // if not set -> open calendar entry, not task
				
				if (isAppointment) {
					Intent i = new Intent(getApplicationContext(), AppointmentViewActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("pelronor.bizcal.start_from_widget", true);
					Uri uri = Uri.parse( "content://pelronor.bizcal/" + Long.parseLong(eventId));
					i.setData(uri);
					i.putExtra("beginTime", beginTime);
					i.putExtra("endTime", endTime);

					startActivity(i);
				} else {
					// bring up BizTasks (handled by plugin)
					Intent i = BizTasksUtil.getViewTaskIntent(this, eventId);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(i);
				}
			} else {
				// open day view
				Intent i = new Intent(getApplicationContext(), DayActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("pelronor.bizcal.start_from_widget", true);
				// The day view opens on the day that CalendarUtils.getStartOfDay derives from
				// beginTime. If begin_time is missing, that is the day of time 0.
				i.putExtra("dayStartTime", CalendarUtils.getStartOfDay(beginTime));
				
				startActivity(i);
			}
		} else if (action != null && action.equals("custom.intent.action.OPEN_SETUP")) {
			Intent setupIntent = new Intent(getApplicationContext(), OngoingNotificationSettingsActivity.class);
			setupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// OngoingNotificationSettingsActivity shows its first-setup hint text when this extra
			// is true.
			setupIntent.putExtra("first_setup", true);
			
			startActivity(setupIntent);
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

}
