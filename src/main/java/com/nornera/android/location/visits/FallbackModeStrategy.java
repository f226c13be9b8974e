package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * Travelling: applies from a predicted geofence whose average velocity is above the velocity
 * threshold until a slower one or a visit result. No visit is near then, so the alarms wait the
 * maximum interval and the predictor geofence takes its maximum radius.
 */
public class FallbackModeStrategy implements ConfigStrategy
{

    private final VisitsModeStorage storage;
    private final VisitsModeManagerConfig config;

    public FallbackModeStrategy(VisitsModeStorage storage, VisitsModeManagerConfig config)
    {
        this.storage = storage;
        this.config = config;
    }

    @Override
    public boolean isApplicable(Event event)
    {
        // Only these two events change the travelling flag, and any other event reads the stored
        // flag. For example, 0.02 metres per millisecond counts as 20 metres per second against
        // the threshold.
        if (event instanceof PredictedGeofenceEvent)
        {
            // The estimate is in metres per millisecond, the threshold in metres per second.
            storage.setTravelling(((PredictedGeofenceEvent) event).getAverageVelocity() * 1000 > config.getVelocityThreshold());
        }
        else if (event instanceof GeocodeResult)
        {
            // A geocode result ends travelling.
            storage.setTravelling(false);
        }
        return storage.isTravelling();
    }

    @Override
    public VisitDetectionConfig applyToVisitDetection(VisitDetectionConfig config)
    {
        // Travelling leaves the detection mode unchanged; only the prediction mode changes.
        return config;
    }

    @Override
    public AccuracySettings applyToAccuracy(AccuracySettings config)
    {
        // Raising the minimum alarm interval to the maximum makes every alarm wait the full
        // interval.
        return config.toBuilder()
                .setMinAlarmInterval(config.getMaxAlarmInterval())
                .setPredictorRadius(config.getMaxPredictorRadius())
                .build();
    }
}
