package app.base;

import android.app.job.JobScheduler;

import jp.co.evvario.jrepoint.controller.boot.LoadingActivity;

public abstract class TransitionHelper {
    public static void applySlideTransition(BaseActivity activity) {
        activity.overrideActivityTransition(1, 2130772020, 2130772021);
    }

    public static void applyNoTransition(LoadingActivity activity) {
        activity.overrideActivityTransition(0, 0, 0);
    }

    public static JobScheduler forWorkNamespace(JobScheduler scheduler) {
        return scheduler.forNamespace("androidx.work.systemjobscheduler");
    }
}
