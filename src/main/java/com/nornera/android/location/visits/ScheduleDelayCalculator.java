package com.nornera.android.location.visits;

import androidx.annotation.VisibleForTesting;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.nornera.android.core.util.CalendarUtils;

public class ScheduleDelayCalculator
{
    @VisibleForTesting
    static final int MAX_JITTER_MS = (int) TimeUnit.MINUTES.toMillis(10);

    @VisibleForTesting
    Set<Calendar> scheduleTimes = new HashSet<Calendar>();

    public ScheduleDelayCalculator(Set<ScheduleEntry> schedules)
    {
        loadSchedules(schedules);
    }

    /**
     * Returns the delay in milliseconds from now to the next scheduled time in the future,
     * plus a random jitter.
     *
     * @return the time to the next schedule entry. {@link Long#MAX_VALUE} if there are no schedules.
     */
    public long getNextDelay()
    {
        long nowMilli = System.currentTimeMillis();
        long delay = Long.MAX_VALUE;
        // Each entry counts at its first instant strictly after now, a later day's when the day's
        // is past, and the smallest difference wins.
        for (Calendar scheduleTime : scheduleTimes)
        {
            Calendar next = (Calendar) scheduleTime.clone();
            while (next.getTimeInMillis() <= nowMilli)
            {
                next.add(Calendar.DATE, 1);
            }
            long scheduledTime = next.getTimeInMillis();
            if (nowMilli < scheduledTime)
            {
                long timeToSchedule = scheduledTime - nowMilli;
                if (timeToSchedule < delay)
                {
                    delay = timeToSchedule;
                }
            }
        }

        return addJitter(delay);
    }

    private long addJitter(long delay)
    {
        // Jitter is uniform over 0 to MAX_JITTER_MS inclusive, 0 to 600000 ms.
        long jitterMilli = new Random().nextInt(MAX_JITTER_MS + 1);
        long delayWithJitter = delay + jitterMilli;
        // Long.MAX_VALUE means no schedule and is returned unchanged; the sum would
        // overflow, so it is discarded here.
        return delay == Long.MAX_VALUE ? Long.MAX_VALUE : delayWithJitter;
    }

    private void loadSchedules(Set<ScheduleEntry> schedules)
    {
        for (ScheduleEntry schedule : schedules)
        {
            // The set is filled once at construction; entries yielding equal Calendar values
            // collapse into one.
            scheduleTimes.add(CalendarUtils.toCalendar(schedule.getHour(), schedule.getMinute()));
        }
    }
}
