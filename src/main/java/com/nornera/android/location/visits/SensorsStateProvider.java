package com.nornera.android.location.visits;

/**
 * Provides the wifi and location provider states of the device.
 */

public interface SensorsStateProvider {

    WifiState getWifiState();

    /**
     * Tells whether the stored snapshot is older than the given age or otherwise unusable.
     */
    boolean isExpired(long maxAge);

    ProviderState getLocationState();

    boolean hasChanged();
}
