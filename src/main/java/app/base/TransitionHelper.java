/*
 * Static helpers for newer platform calls: activity transition overrides and a job scheduler
 * limited to WorkManager's jobs.
 */
package app.base;

import android.app.Activity;
import android.app.job.JobScheduler;

import jp.co.evvario.jrepoint.controller.boot.LoadingActivity;

public abstract class TransitionHelper {
    public static void applySlideTransition(BaseActivity activity) {
        // On close, the incoming screen slides in from the left and the closing one slides out to
        // the right.
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, jp.co.evvario.jrepoint.R.anim.slide_in_left, jp.co.evvario.jrepoint.R.anim.slide_out_right);
    }

    public static void applyNoTransition(LoadingActivity activity) {
        // Resource ids of zero turn off both animations when this activity opens.
        activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0);
    }

    public static JobScheduler forWorkNamespace(JobScheduler scheduler) {
        // Limits the scheduler to the namespace used by WorkManager's system job scheduler, so
        // only those jobs are seen or changed.
        return scheduler.forNamespace("androidx.work.systemjobscheduler");
    }
}
