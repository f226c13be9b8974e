package com.nornera.android.location.visits;

import com.nornera.android.core.private_.JsonConfig;

/**
 * JSON mirror of a position in degrees.
 */
public class LocationJson extends JsonConfig
{
    @JsonKey(key = "lat")
    private double latitude;

    @JsonKey(key = "lng")
    private double longitude;

    /**
     * Only latitude and longitude are set on the GeoPoint builder.
     */
    GeoPoint toModel()
    {
        return new GeoPoint.Builder().setLatitude(latitude).setLongitude(longitude).build();
    }
}
