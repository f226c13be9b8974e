package com.nornera.android.core.util;

/**
 * Called when a {@link Timer} runs out.
 */
public interface TimerCallback {

    /**
     * Runs on the Timer's handler thread, not on the caller's thread.
     */
    void onTimeout();
}
