package com.nornera.android.location.visits;

import android.Manifest;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.DevLogger;
import com.nornera.android.location.InLoco;

/**
 * Takes the user's answers to the SDK's permission request. Each denial is told to the app's
 * developer; a granted location permission starts the location hub, when the location module is
 * enabled and, as for every hub start, location is enabled and privacy consent given.
 */
public class PermissionsManager
{

    private final LocationHub locationHub;

    private final LocationConfig locationConfig;

    public PermissionsManager(LocationHub locationHub, LocationConfig locationConfig)
    {
        this.locationHub = locationHub;
        this.locationConfig = locationConfig;
    }

    public void handlePermissionsResult(String[] permissions, boolean[] rationales, boolean[] results)
    {
        boolean locationGranted = false;
        for (int i = 0; i < permissions.length; i++)
        {
            if (results[i])
            {
                locationGranted |= Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])
                        || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]);
            }
            else
            {
                DevLogger.w("Permission denied: " + permissions[i]
                        + (rationales[i] ? "" : ". The system will not ask the user again"));
            }
        }
        if (locationGranted && LocationModules.LOCATION_MODULE.isEnabled() && locationConfig.isEnabled()
                && InLoco.hasGivenPrivacyConsent(CoreContext.getContext()))
        {
            locationHub.start();
        }
    }
}
