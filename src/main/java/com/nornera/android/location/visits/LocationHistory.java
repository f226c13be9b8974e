package com.nornera.android.location.visits;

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
        return configProvider.getDetectionMode().isMobileNetworkMatcherEnabled();
    }
}
