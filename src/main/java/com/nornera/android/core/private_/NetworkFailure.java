package com.nornera.android.core.private_;

/**
 * A network request that failed with an exception: no connection, a timeout, an error status or
 * an answer that could not be read.
 */
public class NetworkFailure extends NetworkError {

    /**
     * The cause is the exception the request threw.
     */
    public NetworkFailure(Throwable cause) {
        super(cause);
    }
}
