/*
 * Converts an Android Location either to a flat map of its position, time and optional readings,
 * or to a JSON object with only latitude and longitude.
 */
package com.nornera.android.location.visits;

import android.location.Location;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.util.MapUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationSerializer
{

    public static Map<String, Serializable> toMap(@NonNull Location location)
    {
        Map<String, Serializable> map = new HashMap<>();
        map.put("location_accuracy", location.getAccuracy());
        map.put("location_latitude", location.getLatitude());
        map.put("location_longitude", location.getLongitude());
        // Values that may be absent go through MapUtils.put; for altitude, bearing and speed, a
        // reading the Location lacks is passed as null rather than its 0 default.
        MapUtils.put(map, "location_provider", location.getProvider());
        // "ts" holds the fix time in milliseconds since the epoch, as Location.getTime reports it.
        map.put("ts", location.getTime());
        MapUtils.put(map, "location_altitude",
                (location.hasAltitude() ? location.getAltitude() : null));
        MapUtils.put(map, "location_bearing",
                (location.hasBearing() ? location.getBearing() : null));
        MapUtils.put(map, "location_speed",
                (location.hasSpeed() ? location.getSpeed() : null));

        // Each accuracy value is read only when the matching LocationUtils check passes, otherwise
        // null is passed.
        MapUtils.put(map, "altitude_accuracy",
                (LocationUtils.hasVerticalAccuracy(location) ? location.getVerticalAccuracyMeters() : null));
        MapUtils.put(map, "bearing_accuracy",
                (LocationUtils.hasBearingAccuracy(location) ? location.getBearingAccuracyDegrees() : null));
        MapUtils.put(map, "speed_accuracy",
                (LocationUtils.hasSpeedAccuracy(location) ? location.getSpeedAccuracyMetersPerSecond() : null));

        return map;
    }

    @NonNull
    public static JSONObject toJson(@NonNull Location location) throws ConfigParseException
    {
        try
        {
            JSONObject root = new JSONObject();
            // putOpt throws JSONException for a NaN or infinite coordinate, and the catch below
            // turns that into a ConfigParseException.
            root.putOpt("lat", location.getLatitude());
            root.putOpt("lng", location.getLongitude());
            return root;
        }
        catch (JSONException e)
        {
            throw new ConfigParseException("Error parsing Location to JSON");
        }
    }

}
