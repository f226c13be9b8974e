package com.nornera.android.core.log;

import android.content.Context;
import android.util.Log;

import com.nornera.android.core.CoreSdk;

/**
 * Messages for the app's developer, written to the device log. Info and warnings only while the
 * app has turned logging on; errors always.
 */
public final class DevLogger {

    /**
     * One tag for every developer message, unlike Logger's tag per class.
     */
    private static final String TAG = "NRN";

    private DevLogger() {
    }

    public static void i(Context context, String message) {
        if (CoreSdk.isLogEnabled()) {
            Log.i(TAG, message);
        }
    }

    public static void w(String message) {
        if (CoreSdk.isLogEnabled()) {
            Log.w(TAG, message);
        }
    }

    /**
     * Errors skip the log switch, so the developer sees them even with logging off.
     */
    public static void e(String message) {
        Log.e(TAG, message);
    }
}
