package com.nornera.android.core.private_;

/**
 * Thrown when a JsonConfig cannot be read from or written to JSON.
 */
public class ConfigParseException extends Exception {

    public ConfigParseException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying read or write error as the cause.
     */
    public ConfigParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
