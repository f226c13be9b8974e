package com.nornera.android.core.private_;

/**
 * Thrown on an Android version that the SDK does not support.
 */
public class UnsupportedSdkException extends SdkException {

    public UnsupportedSdkException(String message) {
        // There is no cause, because the version check finds the problem itself.
        super(message, null);
    }
}
