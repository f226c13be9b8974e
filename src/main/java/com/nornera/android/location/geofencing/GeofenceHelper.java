package com.nornera.android.location.geofencing;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.nornera.android.location.visits.GeofenceRecord;

/**
 * Checks geofence records before they go to Play services.
 */
public class GeofenceHelper
{
    /**
     * A record is valid when Play services can build a geofence from it that has not expired yet:
     * an id, a region on the globe with a positive radius, transitions and an initial trigger, a
     * loitering delay when it watches dwelling, and an expiration (elapsedRealtime) in the future.
     */
    public static boolean isValid(Context context, GeofenceRecord record)
    {
        // Read once, so the null check and the dwell bit test use the same value.
        Integer transitions = record.getTransitionTypes();
        // The bounds include the ends (latitude -90..90, longitude -180..180), and NaN fails them.
        // The response delay may be null, but the loitering delay must be set when dwell is
        // requested.
        return record.getGeofenceId() != null
                && record.getLatitude() != null && Math.abs(record.getLatitude()) <= 90
                && record.getLongitude() != null && Math.abs(record.getLongitude()) <= 180
                && record.getRadius() != null && record.getRadius() > 0
                && transitions != null && transitions != 0
                && record.getInitialTrigger() != null
                && ((transitions & Geofence.GEOFENCE_TRANSITION_DWELL) == 0
                        || record.getLoiteringDelay() != null && record.getLoiteringDelay() >= 0)
                && (record.getRespDelay() == null || record.getRespDelay() >= 0)
                && record.getExpirationDate() != null && record.getExpirationDate() > SystemClock.elapsedRealtime();
    }
}
