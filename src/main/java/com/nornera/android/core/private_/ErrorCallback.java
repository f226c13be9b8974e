package com.nornera.android.core.private_;

/**
 * Receives what a {@link TaskManager} task threw.
 */
public interface ErrorCallback {

    /**
     * Gets any Throwable, Errors included, as the task threw it.
     */
    void onError(Throwable throwable);
}
