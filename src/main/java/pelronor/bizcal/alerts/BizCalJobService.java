/*
 * Registers a job that runs when calendar provider content changes. Each run refreshes the ongoing
 * notification and all widgets, then registers the job again. A content-trigger job stops watching
 * after it fires, so this step keeps the watch going.
 */
package pelronor.bizcal.alerts;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import pelronor.bizcal.appwidget.holo.BaseWidgetProvider;

@TargetApi(Build.VERSION_CODES.O)
public class BizCalJobService extends JobService {
    /**
     * It is registered with flags 0, so only notifications for this exact URI trigger the job, not
     * those for child URIs.
     */
    static final Uri CALENDAR_URI = Uri.parse("content://com.android.calendar/");

    public static void scheduleJob(Context context) {
        // Job id 42 is fixed, so scheduling again replaces the pending job instead of adding a
        // second one.
        JobInfo.Builder builder = new JobInfo.Builder(
                42, new ComponentName(context, BizCalJobService.class));
        // The job runs once changes have stopped for 500 ms. A new change within that time
        // restarts the wait.
        builder.addTriggerContentUri(
                        new JobInfo.TriggerContentUri(
                                CalendarContract.CONTENT_URI,
                                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .addTriggerContentUri(
                        new JobInfo.TriggerContentUri(CALENDAR_URI, 0))
                .setTriggerContentUpdateDelay(500);
        // Caps the total wait at 10 s, even while changes keep arriving.
        builder.setTriggerContentMaxDelay(10000);
        final JobScheduler scheduler = context.getSystemService(JobScheduler.class);

        if (scheduler != null) {
            scheduler.schedule(builder.build());
        }
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // Holds the authorities of the URIs that changed; it is null when the job did not start
        // because of a content change.
        String[] uris = jobParameters.getTriggeredContentAuthorities();
        if (uris != null) {
            for (String uri : uris) {
                if (uri == null) {
                    continue;
                }

                // Both watched URIs belong to the com.android.calendar authority, so this check
                // matches changes from either one.
                if (uri.equals("com.android.calendar")) {
                    calendarProviderChanged();
                }
            }
        }

        // The job registers itself again before it ends, so the next calendar change is also
        // caught.
        scheduleJob(this);

        jobFinished(jobParameters, false);

        // false tells the scheduler that all the work was done synchronously within this call.
        return false;
    }

    private void calendarProviderChanged() {
        OngoingNotificationService.updateOngoingNotification(this, new Intent());

        BaseWidgetProvider.updateAllWidgets(this);
    }

    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        // Returning false means a stopped job is not retried; the next scheduleJob call registers
        // it again.
        return false;
    }
}
