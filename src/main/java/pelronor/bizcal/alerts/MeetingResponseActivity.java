/*
 * Opened for one event occurrence. It stops any reminder sound, vibration and sound-repeat alarm,
 * and loads the occurrence. It then builds a time text for it and passes the text and the entry to
 * AppointmentViewActivity.writeMailToAllAttendees.
 */
package pelronor.bizcal.alerts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import pelronor.bizcal.AppointmentViewActivity;
import pelronor.bizcal.CalendarEntries;
import pelronor.bizcal.CalendarEntry;
import pelronor.bizcal.CalendarUtils;
import pelronor.bizcal.R;
import pelronor.bizcal.Settings;

public class MeetingResponseActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //cancel repeating reminder sounds
        ReminderActivity.cancelRepeatingAlarms(this);

        // If an extra is missing, the event id is null and both times are 0.
        Intent intent = getIntent();

        String eventId = intent.getStringExtra("event_id");
        long beginTime = intent.getLongExtra("begin_time", 0);
        long endTime = intent.getLongExtra("end_time", 0);

        CalendarEntry entry = CalendarEntries.loadCompleteEntry(eventId, beginTime, endTime, this);

        // If no entry can be loaded, there is nothing to write about, so the activity closes.
        if (entry == null) {
            finish();
            return;
        }

        String timeString;
        // On a single day, one time string is enough, or the all-day label. Across days, the text
        // has the form "time date - time date", built from begin and end. An all-day event gets
        // the all-day label either way.
        if (CalendarUtils.isSameDay(beginTime, endTime)) {
            if (!entry.getAllDayFlag()) {
                timeString = entry.getTimeString(1, beginTime, Settings.getInstance(this).getTimeFormat());
            } else {
                timeString = getString(R.string.allday);
            }
        } else {
            if (entry.getAllDayFlag()) {
                timeString = getString(R.string.allday);
            } else {
                String part1 = entry.getTimeString(0, beginTime, Settings.getInstance(this).getTimeFormat())
                        + " " + CalendarUtils.getDateAsString(beginTime, 1, this);

                String part2 = entry.getTimeString(2, endTime, Settings.getInstance(this).getTimeFormat())
                        + " " + CalendarUtils.getDateAsString(endTime, 1, this);

                timeString = part1 + " - " + part2;
            }
        }

        AppointmentViewActivity.writeMailToAllAttendees(this, timeString, entry, true);
    }
}
