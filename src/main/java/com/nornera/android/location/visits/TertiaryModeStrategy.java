package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * Grocery store: applies from a visit result with a place whose name is at least the grocery
 * stores similarity alike one of the grocery names (1 minus the edit distance over the longer
 * length, ignoring case) until the device moves away. A grocery stop is short, so the alarms keep
 * the minimum interval instead of backing off.
 */
public class TertiaryModeStrategy implements ConfigStrategy
{

    private final VisitsModeStorage storage;
    private final VisitsModeManagerConfig config;

    public TertiaryModeStrategy(VisitsModeStorage storage, VisitPreferences preferences, VisitsModeManagerConfig config)
    {
        this.storage = storage;
        this.config = config;
    }

    @Override
    public boolean isApplicable(Event event)
    {
        if (event instanceof GeocodeResult)
        {
            boolean grocery = false;
            for (Place place : ((GeocodeResult) event).getPlaces())
            {
                for (String name : config.getGroceryNames())
                {
                    grocery |= place.getName() != null
                            && similarity(place.getName().toLowerCase(), name.toLowerCase()) >= config.getGroceryStoresSimilarity();
                }
            }
            storage.setGroceryStore(grocery);
        }
        else if (event instanceof PredictedGeofenceEvent)
        {
            storage.setGroceryStore(false);
        }
        return storage.isGroceryStore();
    }

    @Override
    public VisitDetectionConfig applyToVisitDetection(VisitDetectionConfig config)
    {
        return config;
    }

    @Override
    public AccuracySettings applyToAccuracy(AccuracySettings config)
    {
        return config.toBuilder().setBackOffMode(0).build();
    }

    static float similarity(String a, String b)
    {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++)
        {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++)
        {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++)
            {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1),
                        diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        int length = Math.max(a.length(), b.length());
        return length == 0 ? 1f : 1f - (float) row[b.length()] / length;
    }
}
