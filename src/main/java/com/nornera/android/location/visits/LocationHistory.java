package com.nornera.android.location.visits;

import android.content.Context;
import android.location.LocationManager;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.util.DeviceUtils;

/**
 * Watches what the location services may use.
 */
public class LocationHistory
{

    private final ConfigProvider configProvider;

    public LocationHistory(ConfigProvider configProvider)
    {
        this.configProvider = configProvider;
    }

    /**
     * Cells are scanned while the remote config keeps the mobile-network matcher on.
     */
    public boolean isCellScanEnabled()
    {
        // The config is read on every call, so a config update counts at the next check without
        // any restart.
        return configProvider.getVisitDetectionConfig().isMobileNetworkMatcherEnabled();
    }

    /**
     * Whether the device's location switch is on.
     */
    public boolean isEnabled()
    {
        return DeviceUtils.isLocationEnabled(CoreContext.getContext());
    }

    /**
     * Whether the device's location provider of that name ("gps", "network") is on.
     */
    public boolean isProviderEnabled(String provider)
    {
        // This is null when the device has no location service, and that reads as off. Nothing is
        // caught here, so a null provider name throws IllegalArgumentException.
        LocationManager manager = (LocationManager) CoreContext.getContext().getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(provider);
    }
}
