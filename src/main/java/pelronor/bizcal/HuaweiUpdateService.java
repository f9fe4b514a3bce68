/*
 * Keeps app widgets refreshed through a periodic JobScheduler job, but only on devices where
 * Util.deviceHasEmuiRom() returns true. scheduleHuaweiUpdateJob registers the job with a fixed id
 * and a one-hour period. On each run, onStartJob calls BaseWidgetProvider.updateAllWidgets and
 * reports the work finished at once.
 */
package pelronor.bizcal;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import pelronor.bizcal.appwidget.holo.BaseWidgetProvider;
import pelronor.bizcal.util.Util;

@TargetApi(26)
public class HuaweiUpdateService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        BaseWidgetProvider.updateAllWidgets(this);
        // Returning false tells JobScheduler that the work is complete when this method
        // returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks JobScheduler to reschedule the job if the system stops it before it
        // finishes.
        return true;
    }

    public static void scheduleHuaweiUpdateJob(Context context) {
        if (Util.deviceHasEmuiRom()) {
            JobScheduler mJobScheduler = context.getSystemService(JobScheduler.class);
            ComponentName mServiceComponent = new ComponentName(context, HuaweiUpdateService.class);
            // With a fixed id, calling this method again replaces the earlier job with the same id
            // instead of adding a second one.
            int mJobId = 48;
            JobInfo.Builder builder = new JobInfo.Builder(mJobId, mServiceComponent);
            // 60 * 60 * 1000 ms is one hour between runs.
            builder.setPeriodic(60 * 60 * 1000);
            if (mJobScheduler != null) {
                mJobScheduler.schedule(builder.build());
            }
        }
    }

}
