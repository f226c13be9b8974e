package com.nornera.android.location.geofencing;

import com.nornera.android.location.visits.GeofenceRecord;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The request ids of geofences.
 */
public final class GeofenceIds {

    private GeofenceIds() {
    }

    public static ArrayList<String> ofRecords(Collection<GeofenceRecord> records) {
        ArrayList<String> ids = new ArrayList<>();
        for (GeofenceRecord record : records) {
            ids.add(record.getGeofenceId());
        }
        return ids;
    }
}
