/*
 * Runs a repeating task on the timer thread pool. Each tick first records
 * SystemClock.elapsedRealtime() in lastElapsedTime and then passes that value to the listener's
 * onTick. schedule works out the first delay from the last tick, so the period carries on from a
 * previous run instead of starting over. setInterval reschedules when the value changes, and
 * cancel stops the current task. Errors from the tick body or from the task reach the listener's
 * onError.
 */
package com.nornera.android.core.private_;

import android.os.SystemClock;

import com.nornera.android.core.log.Logger;

public class IntervalTimer implements Scheduler {

    private static final String logTag = Logger.getTag(IntervalTimer.class);

    private final TimerListener listener;

    private final Runnable tickRunnable;

    /**
     * Compared against elapsedRealtime differences, so it is in milliseconds; it serves both for
     * the first-delay calculation and as the repeat period.
     */
    private long interval;

    /**
     * The elapsedRealtime value of the last tick. A value of 0 means no tick is known, and
     * schedule treats that as a full interval already passed.
     */
    private long lastElapsedTime;

    private TaskManager scheduledTask;

    private static final long initialDelay = 0;

    public IntervalTimer(final long lastElapsedTime, final long interval, final TimerListener listener) {
        this.listener = listener;
        this.lastElapsedTime = lastElapsedTime;
        this.interval = interval;

        this.tickRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Recorded before onTick, so a later schedule call measures from this tick.
                    IntervalTimer.this.lastElapsedTime = SystemClock.elapsedRealtime();
                    if (IntervalTimer.this.listener != null) {
                        IntervalTimer.this.listener.onTick(IntervalTimer.this.lastElapsedTime);
                    }
                } catch (Throwable t) {
                    IntervalTimer.this.listener.onError(t);
                }
            }
        };
    }

    public long getInterval() {
        return interval;
    }

    @Override
    public void setInterval(long interval) {
        // Only a changed value causes a reschedule; if nothing was scheduled yet, this call still
        // starts the timer.
        if (this.interval != interval) {
            this.interval = interval;
            if (scheduledTask != null) {
                scheduledTask.cancel();
            }
            schedule();
        }
    }

    @Override
    public void schedule() {
        // Example with an interval of 60,000: a last tick 45,000 earlier gives a delay of 15,000.
        // Three cases give interval - interval or less, which is raised to the floor of 100: a gap
        // of 60,000 or more, a stored value of 0, or a stored value later than now.
        long timeSinceLastElapsedTime = SystemClock.elapsedRealtime() - lastElapsedTime;
        long timeSinceLast = (timeSinceLastElapsedTime < 0 || lastElapsedTime == 0) ? interval : timeSinceLastElapsedTime;
        // Only the newest task is kept here, so cancel and setInterval stop that task alone.
        scheduledTask = TaskManager.newTask()
                .executeOn(ThreadPools.timerThread())
                .withAction(tickRunnable)
                .withDelay(Math.max(100, interval - timeSinceLast))
                .withPeriod(interval)
                .addErrorCallback(new ErrorCallback() {
                    @Override
                    public void onError(Throwable t) {
                        if (IntervalTimer.this.listener != null) {
                            IntervalTimer.this.listener.onError(t);
                        }
                    }
                })
                .start();
    }

    @Override
    public void cancel() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
    }
}
