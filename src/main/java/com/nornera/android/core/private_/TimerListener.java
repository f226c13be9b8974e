/*
 * Callbacks from IntervalTimer: one for each tick with its elapsedRealtime stamp, and one for any
 * thrown error.
 */
package com.nornera.android.core.private_;

public interface TimerListener {

    void onTick(long lastElapsedTime);

    void onError(Throwable throwable);
}
