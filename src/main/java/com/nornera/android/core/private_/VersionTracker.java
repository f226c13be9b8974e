package com.nornera.android.core.private_;

import android.content.Context;

/**
 * Remembers the SDK version that last ran, so that an update can be told apart from a first run.
 */
public final class VersionTracker {

    private static final String PREFERENCES = "com.nornera.android.core.version";

    private VersionTracker() {
    }

    /**
     * Stores the running version and returns the one that ran before it, or 0 on a first run.
     */
    public static int registerVersion(Context context, int version) {
        android.content.SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Gives 0 on a first run, so a version of 0 cannot be told apart from a first run.
        int previous = preferences.getInt("version", 0);
        // Writes only when the version changed; apply() stores it in the background.
        if (previous != version) {
            preferences.edit().putInt("version", version).apply();
        }
        return previous;
    }
}
