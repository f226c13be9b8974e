package com.nornera.android.core.private_;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Installs one default uncaught-exception handler that tells each registered handler about a
 * crash, then hands it on to the handler that was there before.
 */
public final class ExceptionHandlerManager implements Thread.UncaughtExceptionHandler {

    private static final ExceptionHandlerManager INSTANCE = new ExceptionHandlerManager();

    /**
     * Copy-on-write so a crash can iterate while another thread registers.
     */
    private final List<Thread.UncaughtExceptionHandler> handlers = new CopyOnWriteArrayList<>();

    private Thread.UncaughtExceptionHandler previous;

    private ExceptionHandlerManager() {
    }

    public static ExceptionHandlerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Context context, Thread.UncaughtExceptionHandler handler) {
        // Each handler is kept once, so registering it again does not call it twice per crash.
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
        // Only when not installed yet; otherwise previous would become this manager and a crash
        // would call it again without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Registered handlers run first, in registration order, on the crashing thread; previous
        // runs last.
        for (Thread.UncaughtExceptionHandler handler : handlers) {
            try {
                handler.uncaughtException(thread, throwable);
            } catch (Throwable ignored) {
                // A failing handler must not hide the crash from the others.
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
