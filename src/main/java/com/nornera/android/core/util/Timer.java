package com.nornera.android.core.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A one-shot timeout that calls its callback on the given thread.
 */
public class Timer {

    private final Handler handler;

    private final TimerCallback callback;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            callback.onTimeout();
        }
    };

    public Timer(HandlerThread thread, TimerCallback callback) {
        // The thread must already be started, or it has no looper to post to.
        this.handler = new Handler(thread.getLooper());
        this.callback = callback;
    }

    public void start(long delayMillis) {
        // Removing first restarts the countdown, so at most one timeout is pending.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, delayMillis);
    }

    public void cancel() {
        handler.removeCallbacks(timeout);
    }
}
