package com.nornera.android.location.visits;

/**
 * The device's Wi-Fi switch (1 on, 0 off, -1 unknown) and whether it scans while off.
 */
public class WifiState
{

    /**
     * An int rather than a boolean so it can also hold -1 for unknown.
     */
    private final int wifiEnabled;

    private final boolean backgroundScanEnabled;

    public WifiState(int wifiEnabled, boolean backgroundScanEnabled)
    {
        this.wifiEnabled = wifiEnabled;
        this.backgroundScanEnabled = backgroundScanEnabled;
    }

    public int getWifiEnabled()
    {
        return wifiEnabled;
    }

    public boolean isBackgroundScanEnabled()
    {
        return backgroundScanEnabled;
    }

    @Override
    public boolean equals(Object o)
    {
        // Also rejects null, since instanceof is false for it.
        if (!(o instanceof WifiState))
        {
            return false;
        }
        WifiState that = (WifiState) o;
        return wifiEnabled == that.wifiEnabled && backgroundScanEnabled == that.backgroundScanEnabled;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals(): (1, true) hashes to 32, (0, true) to 1 and (-1,
        // false) to -31.
        return 31 * wifiEnabled + (backgroundScanEnabled ? 1 : 0);
    }
}
