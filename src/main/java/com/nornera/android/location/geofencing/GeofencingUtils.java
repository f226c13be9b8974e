package com.nornera.android.location.geofencing;

import android.Manifest;
import android.content.Context;

import com.nornera.android.core.util.PlayServicesUtils;
import com.nornera.android.core.util.Validator;

/**
 * Checks that Play services geofencing can be used.
 */
public class GeofencingUtils
{
    public static boolean isSupported(Context context)
    {
        // Checks only that Play services location is available. hasPermission checks the
        // permission.
        return PlayServicesUtils.isLocationServiceAvailable(context);
    }

    /**
     * Play services only accepts geofences with fine location; coarse location alone does not count.
     */
    public static boolean hasPermission(Context context)
    {
        return Validator.isPermissionEnabled(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
