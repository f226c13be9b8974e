/*
 * Sizes a dwell geofence from the speed between two location samples. calculateMotion derives
 * distance, duration and average velocity. estimate projects that velocity over the loitering
 * delay, raises the result to at least the current accuracy and clamps it to the configured dwell
 * radius range.
 */
package com.nornera.android.location.visits;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SpeedEstimator
{

    @NonNull
    private AccuracySettings config;

    public SpeedEstimator(@NonNull AccuracySettings config)
    {
        this.config = config;
    }

    public PredictedGeofenceEvent estimate(@Nullable LocationSample old, @NonNull LocationSample current)
    {
        LocationData currentLocation = current.getLocationData();
        double predictedDistance = 0.0;
        double locationAccuracy = currentLocation != null ? currentLocation.getAccuracy() : 0.0;
        PredictedGeofenceEvent.Builder builder = new PredictedGeofenceEvent.Builder();

        // Without a previous sample the predicted distance stays 0, so the radius comes out as the
        // minimum dwell radius.
        if (old != null)
        {
            PredictedGeofenceEvent motion = calculateMotion(old.getLocationData(), currentLocation);
            builder = new PredictedGeofenceEvent.Builder(motion);

            // Example: 100 m covered in 50,000 ms gives 0.002 m per ms, and a loitering delay of
            // 300,000 yields 600, which the max dwell radius may then cap.
            predictedDistance = motion.getAverageVelocity() * config.getLoiteringDelay();
            predictedDistance = Math.max(predictedDistance, locationAccuracy);
        }

        double radius = Math.min(config.getMaxDwellRadius(),
                Math.max(config.getMinDwellRadius(), predictedDistance));

        return builder.setGeofenceRadius(radius).build();
    }

    private PredictedGeofenceEvent calculateMotion(@Nullable LocationData start, @Nullable LocationData current)
    {
        PredictedGeofenceEvent.Builder builder = new PredictedGeofenceEvent.Builder();
        if (start == null || current == null)
        {
            return builder.build();
        }

        Location startLocation = LocationData.toLocation(start);
        Location currentLocation = LocationData.toLocation(current);

        // Duration is in milliseconds. A zero or negative duration, from equal or out-of-order
        // fixes, leaves the motion fields unset instead of dividing by zero.
        long duration = currentLocation.getTime() - startLocation.getTime();
        if (duration > 0)
        {
            double distance = currentLocation.distanceTo(startLocation);
            double averageVelocity = distance / duration;

            builder.setMovementDuration(duration).setDistance(distance).setAverageVelocity(averageVelocity);
        }
        return builder.build();
    }
}
