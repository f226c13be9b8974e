/*
 * Schedules and cancels one JobScheduler job that runs LocationJobService. Below Android 26, as
 * judged by Validator, both calls do nothing.
 */
package com.nornera.android.location.visits;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import androidx.annotation.NonNull;

import com.nornera.android.core.util.Validator;
import com.nornera.android.location.LocationJobService;

public class LocationJobServiceController implements ServiceController
{

    @Override
    public void start(@NonNull Context context)
    {
        if (Validator.isAboveOrEqualsAndroid26())
        {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // A null JobScheduler means nothing is scheduled, silently.
            if (jobScheduler != null)
            {
                ComponentName serviceName = new ComponentName(context, LocationJobService.class);
                // stop cancels by this same job ID, and scheduling again under it replaces the
                // pending job. A latency and deadline of 1 ms ask for the job to run almost at
                // once.
                JobInfo job = new JobInfo.Builder(465626, serviceName)
                        .setMinimumLatency(1)
                        .setOverrideDeadline(1)
                        .build();
                jobScheduler.schedule(job);
            }
        }
    }

    @Override
    public void stop(@NonNull Context context)
    {
        if (Validator.isAboveOrEqualsAndroid26())
        {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler != null)
            {
                jobScheduler.cancel(465626);
            }
        }
    }
}
