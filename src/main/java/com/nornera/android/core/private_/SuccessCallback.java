package com.nornera.android.core.private_;

/**
 * Receives the result of a {@link TaskManager} task.
 */
public interface SuccessCallback<T> {

    /**
     * A task with no callable passes null as the result.
     */
    void onSuccess(T result);
}
