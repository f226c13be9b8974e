package com.nornera.android.core.private_;

/**
 * Base of the SDK's checked exceptions.
 */
public class SdkException extends Exception {

    /**
     * The cause may be null, as the unsupported-version exception passes it.
     */
    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
