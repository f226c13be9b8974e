package com.nornera.android.location.visits;

import android.location.Location;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.JsonConfig;

/**
 * JSON mirror of a GPS fix: where (degrees), how precise (metres) and when (ms).
 */
public class GpsScanJson extends JsonConfig {

    @JsonKey(key = "lat")
    private double latitude;

    @JsonKey(key = "lng")
    private double longitude;

    @JsonKey(key = "accuracy")
    private float accuracy;

    @JsonKey(key = "gps_ts")
    private long gpsTimestamp;

    /**
     * Leaves every field at 0. Converted as is, the result is a point at (0, 0) with time 0.
     */
    public GpsScanJson() {
    }

    public GpsScanJson(@NonNull LocationData locationData) {
        Location location = LocationData.toLocation(locationData);
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        gpsTimestamp = location.getTime();
    }

    /**
     * Only position, accuracy and time survive the round trip; every other Location field is
     * dropped.
     */
    public LocationData toModel() {
        GeoPoint point = new GeoPoint.Builder().setLatitude(latitude).setLongitude(longitude).build();
        return new LocationData(point, accuracy, gpsTimestamp);
    }
}
