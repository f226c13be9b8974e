/*
 * Stores the limited-mode flag in a dedicated preferences file under the key "limited_mode".
 * Callers write it with setLimitedMode and read it back with isLimitedMode. Every access opens the
 * file through the shared core context, which the constructor sets.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.ErrorLogger;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.Preferences;

/**
 * Persists the flag that tells whether the SDK is in limited mode.
 */

public class LimitedModeManager {

    private static final String TAG = Logger.getTag(LimitedModeManager.class);

    private ErrorLogger logger;

    /**
     * Initialises the shared core context so the later preference access through CoreContext.getContext()
     * has a context.
     */
    protected LimitedModeManager(Context context) {
        CoreContext.setContext(context);
        this.logger = SdkRegistry.getLogger();
    }

    protected void setLimitedMode(boolean isLimited) {
        // The flag is written with apply, and a read that follows goes to the same preferences
        // file.
        getPreferences().putBoolean("limited_mode", isLimited).apply();
    }

    protected boolean isLimitedMode() {
        // Returns false when the flag has never been stored, so a fresh install starts out
        // unlimited.
        return getPreferences().getBoolean("limited_mode", false);
    }

    @NonNull
    private Preferences.Editor getPreferences() {
        try {
            // If opening throws IllegalArgumentException, the error is logged under the location
            // module and the same open is tried once more. A second failure propagates to the
            // caller.
            return Preferences.with(CoreContext.getContext()).open("com.nornera.android.location.privacy.LimitedModeManager");
        } catch (IllegalArgumentException e) {
            logger.logError(TAG, e, LocationModules.LOCATION_MODULE);
            return Preferences.with(CoreContext.getContext()).open("com.nornera.android.location.privacy.LimitedModeManager");
        }
    }
}
