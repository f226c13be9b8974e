package com.nornera.android.core.private_;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The executors the SDK's tasks run on.
 */
public final class ThreadPools {

    /**
     * Daemon threads never keep the process from exiting. The cached pool adds threads as demand
     * grows.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(daemon("NRN-background"));

    /**
     * One thread runs delayed and periodic work one task at a time, so a long task holds back the
     * others.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(daemon("NRN-timer"));

    private static final Executor MAIN = new Executor() {
        @Override
        public void execute(Runnable command) {
            // Posting queues the command, so it runs later on the main thread even when execute is
            // called from it.
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    private ThreadPools() {
    }

    public static Executor background() {
        return BACKGROUND;
    }

    /**
     * One thread for delayed and periodic work.
     */
    public static ScheduledExecutorService timerThread() {
        return TIMER;
    }

    public static Executor mainThread() {
        return MAIN;
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
