package com.nornera.android.core.util;

import com.nornera.android.core.private_.ThreadPools;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs one runnable once after a delay, on the timer thread, unless cancelled first.
 */
public class DelayedExecutor {

    private Future<?> future;

    public synchronized void schedule(Runnable runnable, int delay, TimeUnit unit) {
        // A pending run is replaced, so at most one is scheduled. A run already started is not
        // interrupted.
        cancel();
        future = ThreadPools.timerThread().schedule(runnable, delay, unit);
    }

    public synchronized void cancel() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }
}
