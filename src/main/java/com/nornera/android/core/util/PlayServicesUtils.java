package com.nornera.android.core.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * Tells whether the Google Play services app is on the device and whether the app ships the part of
 * its client library that a feature needs. GoogleApiAvailabilityLight is used because it needs
 * nothing beyond the basement library.
 */
public class PlayServicesUtils
{
    public static boolean isPlayServicesAvailable(Context context)
    {
        // Only SUCCESS counts. An installed app that is disabled or needs an update counts as
        // unavailable.
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isLocationServiceAvailable(Context context)
    {
        // The class check runs first, so an app without the location library skips the Play
        // services lookup.
        return hasClass("com.google.android.gms.location.LocationServices") && isPlayServicesAvailable(context);
    }

    public static boolean isActivityRecognitionAvailable(Context context)
    {
        return hasClass("com.google.android.gms.location.ActivityRecognition") && isPlayServicesAvailable(context);
    }

    public static boolean isAdvertisingAvailable(Context context)
    {
        return hasClass("com.google.android.gms.ads.identifier.AdvertisingIdClient") && isPlayServicesAvailable(context);
    }

    /**
     * The version code of the installed Play services app, 0 when it is missing.
     */
    public static int getPlayServicesVersion(Context context)
    {
        return GoogleApiAvailabilityLight.getInstance().getApkVersion(context);
    }

    private static boolean hasClass(String name)
    {
        try
        {
            // Loading the class tells whether the library is packaged with the app, without
            // calling into it.
            Class.forName(name);
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }
}
