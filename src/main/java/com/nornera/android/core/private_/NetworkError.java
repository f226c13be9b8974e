package com.nornera.android.core.private_;

/**
 * Why a network request gave no answer.
 */
public abstract class NetworkError extends Exception {

    /**
     * The cause stays available through getCause().
     */
    protected NetworkError(Throwable cause) {
        super(cause);
    }
}
