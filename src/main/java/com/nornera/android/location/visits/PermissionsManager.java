package com.nornera.android.location.visits;

import android.Manifest;

import com.nornera.android.core.log.DevLogger;

/**
 * Takes the user's answers to the SDK's permission request. Each denial is told to the app's
 * developer; a granted location permission starts the location hub, when the location module is
 * enabled (the hub itself starts only with location enabled and privacy consent given).
 */
public class PermissionsManager
{

    private final LocationHub locationHub;

    public PermissionsManager(LocationHub locationHub)
    {
        this.locationHub = locationHub;
    }

    /**
     * The three arrays run in parallel; rationales and results must be at least as long as
     * permissions, or ArrayIndexOutOfBoundsException is thrown.
     */
    public void handlePermissionsResult(String[] permissions, boolean[] rationales, boolean[] results)
    {
        boolean locationGranted = false;
        for (int i = 0; i < permissions.length; i++)
        {
            if (results[i])
            {
                // Fine or coarse is enough, and |= keeps an earlier grant.
                locationGranted |= Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
                        || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]);
            }
            else
            {
                DevLogger.w("Permission denied: " + permissions[i]
                        + (rationales[i] ? "" : ". The system will not ask the user again"));
            }
        }
        // Runs once after the loop, even when both location permissions were granted.
        if (locationGranted && LocationModules.LOCATION_MODULE.isEnabled())
        {
            locationHub.start();
        }
    }
}
