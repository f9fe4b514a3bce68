/*
 * Shows a dialog of snooze durations; on a choice it redirects the launching intent to
 * ReminderSnoozeService through a PendingIntent, carrying its event_ids, begin_times and end_times
 * extras plus snooze_time. Cancelling the dialog only closes the activity.
 */
package pelronor.bizcal.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import pelronor.bizcal.R;

public class SnoozeTimeActivity extends Activity {
    private Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        String[] fullSnooze = getResources().getStringArray(R.array.snooze_array);
        // The first entry of snooze_array is left out of the dialog, so dialog index which
        // corresponds to index which + 1 in both arrays.
        String[] snoozeTimes = new String[fullSnooze.length - 1];
        for (int i = 1; i < fullSnooze.length; i++)
            snoozeTimes[i - 1] = fullSnooze[i];

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_snooze_time));
        builder.setItems(snoozeTimes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For example, tapping the first item (which = 0) snoozes for
                // ReminderSettingsActivity.snooze_array[1] minutes.
                int snoozeTime = ReminderSettingsActivity.snooze_array[which + 1];
                // Reusing the launching intent keeps its action and its other extras for the
                // service.
                intent.setClass(SnoozeTimeActivity.this, ReminderSnoozeService.class);
                intent.putExtra("event_ids", intent.getStringArrayExtra("event_ids"));
                intent.putExtra("begin_times", intent.getLongArrayExtra("begin_times"));
                intent.putExtra("end_times", intent.getLongArrayExtra("end_times"));
                intent.putExtra("snooze_time", snoozeTime);
                // FLAG_CANCEL_CURRENT drops any earlier service PendingIntent with request code 0
                // and builds it from this intent.
                PendingIntent pending = PendingIntent.getService(getApplicationContext(), 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    pending.send();
                }
                catch (PendingIntent.CanceledException e) {
                }
                dialog.cancel();
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();
    }
}
