/*
 * Reads the device's wifi state and its gps and network provider state, and keeps the last reading
 * of each as JSON in one preferences file. Each reading is stored alongside the elapsedRealtime at
 * which it was taken. getWifiState and getLocationState read, store and stamp in one step,
 * hasChanged compares fresh readings with the stored ones without storing, and isExpired judges
 * the stamps against a caller's timeout. The constructor sets the core context that every
 * preference access goes through.
 */
package com.nornera.android.location.visits;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.Preferences;
import com.nornera.android.core.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps track of devices state (wifi and locations providers.)
 */
public class SensorsStateManager
    implements SensorsStateProvider {

    private static final String TAG = Logger.getTag(SensorsStateManager.class);

    /**
     * All four keys live in the single file named by SHARED_PREFS_TAG_SENSORS_STATE, so
     * clearStates wipes readings and timestamps of both kinds together.
     */
    static final String WIFI_STATE_TIMESTAMP = "com.nornera.android.location.WifiStateInfoTimestamp";

    static final String WIFI_STATE = "com.nornera.android.location.WifiStateInfo";

    static final String LOCATION_STATE_TIMESTAMP = "com.nornera.android.location.LocationStateInfoTimestamp";

    static final String LOCATION_STATE = "com.nornera.android.location.LocationStateInfo";

    static final String SHARED_PREFS_TAG_SENSORS_STATE = "com.nornera.android.location.SensorsState";

    public SensorsStateManager(Context context) {
        CoreContext.setContext(context);
    }

    @Override
    @NonNull
    public WifiState getWifiState() {
        // Each call also refreshes the timestamp that isExpired checks; hasChanged is the path
        // that reads without storing.
        WifiState wifiState = readWifiState();
        storeWifiState(wifiState);
        setWifiStateTimestamp(SystemClock.elapsedRealtime());
        return wifiState;
    }

    @Override
    @NonNull
    public ProviderState getLocationState() {
        ProviderState providerState = readLocationState();
        storeLocationState(providerState);
        setLocationStateTimestamp(SystemClock.elapsedRealtime());
        return providerState;
    }

    /**
     * Read the local wifi state from device.
     *
     * @return A WifiState object holding current info
     */
    private WifiState readWifiState() {
        ActivityTracker tracker = SdkRegistry.getActivityTrackerInstance();
        boolean isBackgroundScanAlwaysEnabled = tracker.isScanAlwaysAvailable();
        // -1 marks that the tracker is unavailable, keeping that case apart from off (0) and on
        // (1) in the stored state.
        int wifiEnabled = -1;
        if (tracker.isAvailable()) {
            wifiEnabled = tracker.isWifiEnabled() ? 1 : 0;
        }
        return new WifiState(wifiEnabled, isBackgroundScanAlwaysEnabled);
    }

    /**
     * Read the local location state from device.
     *
     * @return A ProviderState object holding current info
     */
    private ProviderState readLocationState() {
        LocationHistory locationHistory = SdkRegistry.getLocationHistoryInstance();
        // The providers are queried by the names "gps" and "network"; the first result goes in the
        // first constructor argument.
        return new ProviderState(locationHistory.isProviderEnabled("gps"), locationHistory.isProviderEnabled("network"));
    }

    /**
     * Check if the stored state is no longer valid for use
     *
     * @param timeout A long representing the timeout to evaluate it against
     * @return true if any stored state is expired
     */
    @Override
    public boolean isExpired(long timeout) {
        // Stamps are elapsedRealtime values, which count from boot and default to 0 when never
        // stored. Each stamp is checked with isAfter and hasTimedOut against the current value,
        // and true from any of the four checks makes the result true.
        long thisTime = SystemClock.elapsedRealtime();

        long wifiStateLastTimestamp = getWifiStateTimestamp();
        long locationStateLastTimestamp = getLocationStateTimestamp();

        return TimeUtils.isAfter(wifiStateLastTimestamp, thisTime) ||
            TimeUtils.hasTimedOut(wifiStateLastTimestamp, thisTime, timeout) ||
            TimeUtils.isAfter(locationStateLastTimestamp, thisTime) ||
            TimeUtils.hasTimedOut(locationStateLastTimestamp, thisTime, timeout);
    }

    /**
     * Check if any state has changed since it was last stored.
     *
     * @return A boolean indicating whether the wifi or location state changed
     */
    @Override
    public boolean hasChanged() {
        // When nothing is stored, the stored value is null, and by the equals contract a fresh
        // reading never equals null. hasChanged therefore stays true until both states have been
        // stored once.
        return !readWifiState().equals(getStoredWifiState()) || !readLocationState().equals(getStoredLocationState());
    }

    @VisibleForTesting
    long getWifiStateTimestamp() {
        return getPreferences().getLong(WIFI_STATE_TIMESTAMP, 0L);
    }

    @VisibleForTesting
    void setWifiStateTimestamp(long timestamp) {
        getPreferences().putLong(WIFI_STATE_TIMESTAMP, timestamp).apply();
    }

    @VisibleForTesting
    long getLocationStateTimestamp() {
        return getPreferences().getLong(LOCATION_STATE_TIMESTAMP, 0L);
    }

    @VisibleForTesting
    void setLocationStateTimestamp(long timestamp) {
        getPreferences().putLong(LOCATION_STATE_TIMESTAMP, timestamp).apply();
    }

    @VisibleForTesting
    WifiState getStoredWifiState() {
        Preferences.Editor preferences = getPreferences();
        String wifiStateStr = preferences.getString(WIFI_STATE);

        if (wifiStateStr != null) {
            try {
                return WifiStateMapper.fromJson(new JSONObject(wifiStateStr));
            } catch (JSONException | ConfigParseException e) {
                // A corrupt wifi entry clears the whole file, location state and both timestamps
                // included, and null is returned.
                clearStates();
            }
        }

        return null;
    }

    private void storeWifiState(WifiState state) {
        try {
            String wifiStateStr = WifiStateMapper.toJson(state).toString();
            getPreferences().putString(WIFI_STATE, wifiStateStr).apply();
        } catch (ConfigParseException e) {
            // When serialization fails the whole file is cleared, but getWifiState still writes a
            // fresh timestamp afterwards.
            clearStates();
        }
    }

    @VisibleForTesting
    ProviderState getStoredLocationState() {
        String locationStateStr = getPreferences().getString(LOCATION_STATE);

        if (locationStateStr != null) {
            try {
                // A location entry that fails to parse is left in place, and only null is
                // returned.
                return ProviderStateMapper.fromJson(new JSONObject(locationStateStr));
            } catch (JSONException | ConfigParseException e) {
                // Falls through and returns null
            }
        }

        return null;
    }

    private void storeLocationState(ProviderState state) {
        try {
            String locationStateStr = ProviderStateMapper.toJson(state).toString();
            getPreferences().putString(LOCATION_STATE, locationStateStr).apply();
        } catch (ConfigParseException e) {
            // As with wifi, the file is cleared and getLocationState then writes a new timestamp.
            clearStates();
        }
    }

    @VisibleForTesting
    Preferences.Editor getPreferences() {
        return Preferences
            .with(CoreContext.getContext())
            .open(SHARED_PREFS_TAG_SENSORS_STATE);
    }

    private void clearStates() {
        getPreferences().clear();
    }

}
