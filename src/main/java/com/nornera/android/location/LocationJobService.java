package com.nornera.android.location;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

/**
 * The JobScheduler form of {@link LocationService}: starts the SDK and holds the job for the idle
 * lifespan. LocationJobServiceController schedules it.
 */
public class LocationJobService extends JobService {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Ends the job after the idle lifespan. With 0 (the SDK did not start), it ends on the
        // next pass of the main loop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                jobFinished(params, false);
            }
        }, LocationService.getIdleLifespan(this));
        // The job stays active until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Drops the pending jobFinished, because the system has already stopped the job.
        handler.removeCallbacksAndMessages(null);
        // A stopped job is not rescheduled.
        return false;
    }
}
