package com.nornera.android.core.private_;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A background task, set up fluently and then started:
 * {@code TaskManager.newTask().executeOn(executor).withAction(action).start()}. A task with a
 * callable gives its result to the success callbacks; whatever the work throws goes to the error
 * callbacks. With a delay or a period the executor must be a {@link ScheduledExecutorService}.
 */
public class TaskManager {

    private Executor executor;

    private Runnable action;

    private TaskCallable<?> callable;

    private final List<SuccessCallback> successCallbacks = new ArrayList<>();

    private final List<ErrorCallback> errorCallbacks = new ArrayList<>();

    private long delay;

    private long period;

    /**
     * Volatile because cancel() writes it on the caller's thread while runs read it on the
     * executor's thread.
     */
    private volatile boolean cancelled;

    /**
     * Set only for a delayed or periodic task; an immediate task keeps it null.
     */
    private Future<?> future;

    private TaskManager() {
    }

    public static TaskManager newTask() {
        return new TaskManager();
    }

    public TaskManager executeOn(Executor executor) {
        this.executor = executor;
        return this;
    }

    public TaskManager withAction(Runnable action) {
        this.action = action;
        return this;
    }

    public TaskManager withCallable(TaskCallable<?> callable) {
        this.callable = callable;
        return this;
    }

    public TaskManager addSuccessCallback(SuccessCallback<?> callback) {
        successCallbacks.add(callback);
        return this;
    }

    public TaskManager addErrorCallback(ErrorCallback callback) {
        errorCallbacks.add(callback);
        return this;
    }

    /**
     * Milliseconds before the first run.
     */
    public TaskManager withDelay(long delay) {
        this.delay = delay;
        return this;
    }

    /**
     * Milliseconds between the starts of two runs; 0 runs once.
     */
    public TaskManager withPeriod(long period) {
        this.period = period;
        return this;
    }

    public synchronized TaskManager start() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                runTask();
            }
        };
        // A delay or a period needs scheduling, so the executor is cast here and must be a
        // ScheduledExecutorService.
        if (delay > 0 || period > 0) {
            ScheduledExecutorService scheduler = (ScheduledExecutorService) executor;
            // A fixed rate counts the period from start to start. runTask catches every throwable,
            // so a failing run does not end the periodic schedule.
            future = period > 0
                    ? scheduler.scheduleAtFixedRate(run, delay, period, TimeUnit.MILLISECONDS)
                    : scheduler.schedule(run, delay, TimeUnit.MILLISECONDS);
        } else {
            executor.execute(run);
        }
        return this;
    }

    /**
     * Stops the runs that have not begun yet.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (future != null) {
            future.cancel(false);
        }
    }

    @SuppressWarnings("unchecked")
    private void runTask() {
        // Checked on every run, so a run already handed to the executor does nothing once the task
        // is cancelled.
        if (cancelled) {
            return;
        }
        try {
            Object result = null;
            // A callable is used when both are set. With neither, the success callbacks still run
            // with a null result.
            if (callable != null) {
                result = callable.call();
            } else if (action != null) {
                action.run();
            }
            for (SuccessCallback callback : successCallbacks) {
                callback.onSuccess(result);
            }
        } catch (Throwable t) {
            for (ErrorCallback callback : errorCallbacks) {
                callback.onError(t);
            }
        }
    }
}
