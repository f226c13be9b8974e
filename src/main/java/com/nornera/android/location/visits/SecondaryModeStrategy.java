package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * Shopping mall: applies from a visit result with a place whose name holds one of the shopping
 * names until the device moves away. There the alarms wait at least the shopping malls latency.
 */
public class SecondaryModeStrategy implements ConfigStrategy
{

    private final VisitsModeStorage storage;
    private final VisitsModeManagerConfig config;

    public SecondaryModeStrategy(VisitsModeStorage storage, VisitPreferences preferences, VisitsModeManagerConfig config)
    {
        this.storage = storage;
        this.config = config;
    }

    @Override
    public boolean isApplicable(Event event)
    {
        if (event instanceof GeocodeResult)
        {
            boolean mall = false;
            for (Place place : ((GeocodeResult) event).getPlaces())
            {
                for (String name : config.getShoppingNames())
                {
                    mall |= place.getName() != null && place.getName().toLowerCase().contains(name.toLowerCase());
                }
            }
            storage.setShoppingMall(mall);
        }
        else if (event instanceof PredictedGeofenceEvent)
        {
            storage.setShoppingMall(false);
        }
        return storage.isShoppingMall();
    }

    @Override
    public VisitDetectionConfig applyToVisitDetection(VisitDetectionConfig config)
    {
        return config;
    }

    @Override
    public AccuracySettings applyToAccuracy(AccuracySettings config)
    {
        return config.toBuilder()
                .setMinAlarmInterval(Math.max(config.getMinAlarmInterval(), this.config.getShoppingMallsLatency()))
                .build();
    }
}
