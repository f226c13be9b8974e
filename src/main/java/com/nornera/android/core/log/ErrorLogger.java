package com.nornera.android.core.log;

import android.util.Log;

/**
 * The SDK's error log: each error is written to the device log under its tag and the module or
 * source it came from.
 */
public class ErrorLogger {

    public void start() {
    }

    public void logError(String tag, Throwable throwable, Object source) {
        Log.e(tag, "Error in " + source, throwable);
    }
}
