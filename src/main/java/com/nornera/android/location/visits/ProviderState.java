package com.nornera.android.location.visits;

/**
 * Whether the device's GPS and network location providers are on.
 */
public class ProviderState
{

    private final boolean gpsEnabled;

    private final boolean networkEnabled;

    public ProviderState(boolean gpsEnabled, boolean networkEnabled)
    {
        this.gpsEnabled = gpsEnabled;
        this.networkEnabled = networkEnabled;
    }

    public boolean isGpsEnabled()
    {
        return gpsEnabled;
    }

    public boolean isNetworkEnabled()
    {
        return networkEnabled;
    }

    @Override
    public boolean equals(Object o)
    {
        // A null argument is not an instance and gives false; subclasses can compare equal.
        if (!(o instanceof ProviderState))
        {
            return false;
        }
        ProviderState that = (ProviderState) o;
        return gpsEnabled == that.gpsEnabled && networkEnabled == that.networkEnabled;
    }

    @Override
    public int hashCode()
    {
        // Each of the four combinations gets its own hash from 0 to 3, e.g. GPS only is 2 and both
        // are 3.
        return (gpsEnabled ? 2 : 0) + (networkEnabled ? 1 : 0);
    }
}
