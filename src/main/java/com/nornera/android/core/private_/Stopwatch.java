package com.nornera.android.core.private_;

import android.os.SystemClock;

/**
 * Measures the time between start() and stop() on the elapsed clock.
 */
public class Stopwatch {

    private long startTime;

    private long stopTime;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        // Zero marks a running watch, so a restart drops the previous stop time.
        stopTime = 0;
    }

    public void stop() {
        stopTime = SystemClock.elapsedRealtime();
    }

    /**
     * Milliseconds from start to stop, or to now while still running.
     */
    public long getElapsedTime() {
        return (stopTime != 0 ? stopTime : SystemClock.elapsedRealtime()) - startTime;
    }
}
