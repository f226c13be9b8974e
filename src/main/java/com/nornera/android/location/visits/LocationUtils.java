package com.nornera.android.location.visits;

import android.location.Location;

import com.nornera.android.core.util.Validator;

/**
 * Whether a fix holds the accuracies that Android 8.0 added to {@link Location}.
 */
public final class LocationUtils
{

    private LocationUtils()
    {
    }

    public static boolean hasVerticalAccuracy(Location location)
    {
        // The version check comes first. These Location methods exist only from API 26, and the
        // short-circuit && keeps them from being called below that.
        return Validator.isAboveOrEqualsAndroid26() && location.hasVerticalAccuracy();
    }

    public static boolean hasBearingAccuracy(Location location)
    {
        return Validator.isAboveOrEqualsAndroid26() && location.hasBearingAccuracy();
    }

    public static boolean hasSpeedAccuracy(Location location)
    {
        return Validator.isAboveOrEqualsAndroid26() && location.hasSpeedAccuracy();
    }
}
