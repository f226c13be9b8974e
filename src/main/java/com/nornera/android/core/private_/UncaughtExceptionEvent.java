package com.nornera.android.core.private_;

import com.nornera.android.core.SdkModule;

/**
 * Posted when a task on a bus queue throws.
 */
public class UncaughtExceptionEvent implements Event {

    private final Thread thread;

    private final Throwable throwable;

    private final SdkModule<?> module;

    /**
     * Keeps the thread, the thrown value and the module as given; none is checked for null.
     */
    public UncaughtExceptionEvent(Thread thread, Throwable throwable, SdkModule<?> module) {
        this.thread = thread;
        this.throwable = throwable;
        this.module = module;
    }

    public Thread getThread() {
        return thread;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public SdkModule<?> getModule() {
        return module;
    }
}
