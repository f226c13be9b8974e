package com.nornera.android.core.private_;

/**
 * The work of a {@link TaskManager} task that gives a result to its success callbacks.
 */
public interface TaskCallable<T> {

    /**
     * Anything thrown, errors included, goes to the task's error callbacks.
     */
    T call() throws Throwable;
}
