/*
 * Persists health snapshots as JSON strings in a key-value preference store opened under a fixed
 * name. It keeps one key for the current snapshot, one for the last reported snapshot, and a long
 * for when that report was made. The getters parse through HealthEventJsonConverter and remove the
 * stored entry whenever reading fails, so a bad entry yields null once and is then gone. The
 * setters ignore null and remove the key if serialisation throws ConfigParseException.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import androidx.annotation.Nullable;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.ErrorLogger;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.Preferences;

import org.json.JSONObject;

public class HealthEventStore {

    private static final String TAG = Logger.getTag(HealthEventStore.class);

    private ErrorLogger logger;

    /**
     * Sets the shared CoreContext first, because getHealthDb opens the store through
     * CoreContext.getContext on every call.
     */
    public HealthEventStore(Context context) {
        CoreContext.setContext(context);
        logger = SdkRegistry.getLogger();
    }

    @Nullable
    public HealthEvent getLastHealthEvent() {
        try {
            HealthEvent healthEvent = null;
            // When the key holds no string, the method returns null and leaves the store
            // unchanged.
            if (getHealthDb().getString("last_health_event") != null) {
                JSONObject jsonStats = new JSONObject(getHealthDb().getString("last_health_event"));
                HealthEventJsonConverter converter = new HealthEventJsonConverter(jsonStats);
                healthEvent = converter.toHealthEvent();
            }
            return healthEvent;
        } catch (Throwable e) {
            getHealthDb().remove("last_health_event").commit();
            return null;
        }
    }

    public void setLastHealthEvent(@Nullable HealthEvent healthEvent) {
        // A null argument leaves the previous entry in place; this method never clears the key.
        if (healthEvent == null) {
            return;
        }
        try {
            String jsonHealth = new HealthEventJsonConverter(healthEvent).parseToJSON().toString();
            getHealthDb().putString("last_health_event", jsonHealth).commit();
        } catch (ConfigParseException e) {
            getHealthDb().remove("last_health_event").commit();
        }
    }

    @Nullable
    public HealthEvent getCurrentHealthEvent() {
        try {
            HealthEvent healthEvent = null;
            if (getHealthDb().getString("current_health_event") != null) {
                JSONObject jsonStats = new JSONObject(getHealthDb().getString("current_health_event"));
                HealthEventJsonConverter converter = new HealthEventJsonConverter(jsonStats);
                healthEvent = converter.toHealthEvent();
            }
            return healthEvent;
        } catch (Throwable e) {
            getHealthDb().remove("current_health_event").commit();
            return null;
        }
    }

    public void setCurrentHealthEvent(@Nullable HealthEvent healthEvent) {
        if (healthEvent == null) {
            return;
        }

        try {
            String jsonhealth = new HealthEventJsonConverter(healthEvent).parseToJSON().toString();
            getHealthDb().putString("current_health_event", jsonhealth).commit();
        } catch (ConfigParseException e) {
            getHealthDb().remove("current_health_event").commit();
        }
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    public long getLastHealthEventTimestamp() {
        return getHealthDb().getLong("last_health_event_timestamp", 0L);
    }

    public void setLastHealthEventTimestamp(long timestamp) {
        getHealthDb().putLong("last_health_event_timestamp", timestamp).commit();
    }

    /**
     * Opens the store fresh on each call. On IllegalArgumentException it logs the error and tries
     * once more with the same name; a second failure propagates to the caller.
     */
    private Preferences.Editor getHealthDb() {
        Preferences.Editor healthDb;
        try {
            healthDb = Preferences.with(CoreContext.getContext()).open("com.nornera.android.location.health.HealthDb");
        } catch (IllegalArgumentException e) {
            logger.logError(TAG, e, LocationModules.LOCATION_MODULE);
            healthDb = Preferences.with(CoreContext.getContext()).open("com.nornera.android.location.health.HealthDb");
        }
        return healthDb;
    }
}
