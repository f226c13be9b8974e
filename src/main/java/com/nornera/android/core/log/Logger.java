package com.nornera.android.core.log;

import android.util.Log;

/**
 * Builds log tags and writes the SDK's debug log.
 */
public final class Logger {

    private static final String PREFIX = "NRN.";

    private static final int MAX_TAG_LENGTH = 23;

    private Logger() {
    }

    /**
     * Tag for the class's log lines, kept within Android's tag length limit.
     */
    public static String getTag(Class<?> cls) {
        String tag = PREFIX + cls.getSimpleName();
        // Example: "NRN." plus a 22-letter class name is 26 characters, cut to the first 23.
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public static void log(android.content.Context context, String tag, String message) {
        // Debug level, whether or not the app's log switch is on.
        Log.d(tag, message);
    }
}
