/*
 * Schedules and cancels a repeating alarm with id 22 through the given AlarmController. The alarm
 * first fires one day after scheduling and then once a day, and it delivers a fixed action to
 * LocationReceiver.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.AlarmRequest;
import com.nornera.android.core.private_.AlarmController;
import com.nornera.android.location.IntentComponent;
import com.nornera.android.location.LocationReceiver;

import java.util.concurrent.TimeUnit;

public class DailyLocationScheduler implements LocationScheduler
{

    private static final String LOG_TAG = Logger.getTag(DailyLocationScheduler.class);

    /**
     * One day in milliseconds (86,400,000), used both as the first delay and as the repeat
     * interval.
     */
    static final long INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);
    private AlarmController scheduler;

    public DailyLocationScheduler(Context context, AlarmController scheduler)
    {
        CoreContext.setContext(context);

        this.scheduler = scheduler;
    }

    @Override
    public void schedule()
    {
        AlarmRequest request = new AlarmRequest.Builder()
                .setId(22)
                .setAction("com.nornera.android.location.MSY0AJP77I4S62CTELCR")
                .setIntent(IntentComponent.forAction("com.nornera.android.location.MSY0AJP77I4S62CTELCR"))
                .setInterval(INTERVAL_MILLIS)
                .setDelay(INTERVAL_MILLIS)
                .setReceiver(LocationReceiver.class)
                .build();

        scheduler.schedule(request);
    }

    @Override
    public void cancel()
    {
        // Cancels by the same id 22 that schedule sets, so the two values have to stay equal.
        scheduler.cancel(22);
    }

}
