package com.nornera.android.location.geofencing;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.nornera.android.core.util.PlayServicesUtils;

/**
 * Checks that Play services geofencing can be used.
 */
public class GeofencingUtils
{
    public static boolean isSupported(Context context)
    {
        return PlayServicesUtils.isLocationServiceAvailable(context);
    }

    /**
     * Play services only accepts geofences with fine location; coarse location alone does not count.
     */
    public static boolean hasPermission(Context context)
    {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
