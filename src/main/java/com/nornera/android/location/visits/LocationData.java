package com.nornera.android.location.visits;

import android.location.Location;

/**
 * A GPS fix kept with a location sample: where (the point), how precise (metres) and when (ms).
 */
public class LocationData
{

    private final GeoPoint point;

    private final float accuracy;

    private final long timestamp;

    public LocationData(GeoPoint point, float accuracy, long timestamp)
    {
        this.point = point;
        this.accuracy = accuracy;
        this.timestamp = timestamp;
    }

    public GeoPoint getPoint()
    {
        return point;
    }

    public float getAccuracy()
    {
        return accuracy;
    }

    /**
     * Rebuilds an Android Location from the fix. Only position, accuracy and time are set, so
     * speed, bearing and altitude read as absent on the result.
     */
    public static Location toLocation(LocationData data)
    {
        Location location = new Location("");
        location.setLatitude(data.point.getLatitude());
        location.setLongitude(data.point.getLongitude());
        location.setAccuracy(data.accuracy);
        // Location.setTime takes wall-clock UTC milliseconds, so timestamp has to be wall-clock
        // time, not elapsed realtime.
        location.setTime(data.timestamp);
        return location;
    }
}
