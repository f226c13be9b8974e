package com.nornera.android.core.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the thread of a looper.
 */
public class ThreadRunner {

    private final Handler handler;

    public ThreadRunner(Looper looper) {
        this.handler = new Handler(looper);
    }

    public boolean post(Runnable runnable) {
        // Gives false when the looper has quit and the runnable was not queued.
        return handler.post(runnable);
    }

    public Looper getLooper() {
        return handler.getLooper();
    }
}
