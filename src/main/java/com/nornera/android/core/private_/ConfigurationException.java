package com.nornera.android.core.private_;

/**
 * Thrown when the app has not set the SDK up as it needs.
 */
public class ConfigurationException extends SdkException {

    public ConfigurationException(String message) {
        // Passes a null cause; the message alone carries the problem.
        super(message, null);
    }
}
