/*
 * Schedules a periodic job that needs network, runs the update controller's check, and reports the
 * job finished when the check calls back.
 */
package org.telegram.messenger;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Periodic background update check.
 */
public class TgrUpdateJob extends JobService {
    private static final int JOB_ID = 1002;

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A job that is already pending is left as is, so repeated calls don't reschedule it.
        if (scheduler.getPendingJob(JOB_ID) != null) {
            return;
        }
        // The period 15 * 60 * 1000 ms is 15 minutes.
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, TgrUpdateJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60 * 1000L)
            .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        TgrUpdateController.getInstance().check(false, () -> jobFinished(params, false));
        // Returning true keeps the job running until the callback calls jobFinished. Its false
        // argument asks for no retry beyond the periodic run.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to retry the job when the system stops it early.
        return true;
    }
}
