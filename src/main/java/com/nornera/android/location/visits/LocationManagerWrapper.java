package com.nornera.android.location.visits;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.nornera.android.core.util.DeviceUtils;

/**
 * Android's LocationManager for the services: a call it refuses (no permission, unknown
 * provider) does nothing instead of throwing.
 */
@SuppressLint("MissingPermission")
public class LocationManagerWrapper
{

    private final Context context;

    private final LocationManager manager;

    public LocationManagerWrapper(Context context)
    {
        this.context = context;
        // This is null on a device without a location service. Only isAvailable() checks it, so
        // the other methods expect callers to have asked isAvailable() first.
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Whether the device has a location manager and the app may use it.
     */
    public boolean isAvailable()
    {
        return manager != null && LocationValidator.hasLocationPermission(context);
    }

    /**
     * Whether the device's location switch is on.
     */
    public boolean isLocationEnabled()
    {
        return DeviceUtils.isLocationEnabled(context);
    }

    public void requestLocationUpdates(String provider, long minTimeMs, float minDistance, LocationListener listener, Looper looper)
    {
        try
        {
            // A refused call is swallowed, so the caller cannot tell whether updates were
            // registered.
            manager.requestLocationUpdates(provider, minTimeMs, minDistance, listener, looper);
        }
        catch (SecurityException | IllegalArgumentException e)
        {
            // not available
        }
    }

    /**
     * Asks the provider for one fix.
     *
     * @return true when the provider is on and took the request.
     */
    public boolean requestSingleUpdate(String provider, LocationListener listener, Looper looper)
    {
        try
        {
            // A disabled provider returns false without any request being made.
            if (manager.isProviderEnabled(provider))
            {
                manager.requestSingleUpdate(provider, listener, looper);
                return true;
            }
        }
        catch (SecurityException | IllegalArgumentException e)
        {
            // not available
        }
        return false;
    }

    public void removeUpdates(LocationListener listener)
    {
        // This calls straight through; nothing is caught here.
        manager.removeUpdates(listener);
    }

    public Location getLastKnownLocation(String provider)
    {
        try
        {
            return manager.getLastKnownLocation(provider);
        }
        catch (SecurityException | IllegalArgumentException e)
        {
            // It returns null both when there is no last fix and when the call is refused, so
            // callers cannot tell the two apart.
            return null;
        }
    }
}
