package com.nornera.android.location.geofencing;

import com.google.android.gms.location.Geofence;
import com.nornera.android.location.visits.GeofenceRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The request ids of geofences.
 */
public final class GeofenceIds {

    private GeofenceIds() {
    }

    /**
     * Keeps order and duplicates. A record with a null id adds null.
     */
    public static ArrayList<String> ofRecords(Collection<GeofenceRecord> records) {
        ArrayList<String> ids = new ArrayList<>();
        for (GeofenceRecord record : records) {
            ids.add(record.getGeofenceId());
        }
        return ids;
    }

    /**
     * Same for built geofences, in list order.
     */
    public static List<String> ofGeofences(List<Geofence> geofences) {
        List<String> ids = new ArrayList<>();
        for (Geofence geofence : geofences) {
            ids.add(geofence.getRequestId());
        }
        return ids;
    }
}
