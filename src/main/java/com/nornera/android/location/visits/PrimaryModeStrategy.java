package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * Home or work: applies while the latest Wi-Fi scan sees the home or the work network, until the
 * device moves away. The network is learnt from a visit result with a place the user has as home or
 * work: the one the phone was connected to in the last scan. There the visit is matched within the
 * home/work radius and the alarms wait at least the home/work latency.
 */
public class PrimaryModeStrategy implements ConfigStrategy
{

    private final VisitsModeStorage storage;
    private final VisitsModeManagerConfig config;
    /**
     * Kept between events: the connected entry of the latest scan, which a later GeocodeResult
     * learns as home or work.
     */
    private WifiScanEntry connected;

    public PrimaryModeStrategy(VisitsModeStorage storage, VisitPreferences preferences, VisitsModeManagerConfig config)
    {
        this.storage = storage;
        this.config = config;
    }

    @Override
    public boolean isApplicable(Event event)
    {
        if (event instanceof WifiScanEvent)
        {
            boolean homeWork = false;
            // Reset on each scan, so after a scan with no connected network no result is learnt.
            connected = null;
            WifiScanEntry home = storage.getHomeWifi();
            WifiScanEntry work = storage.getWorkWifi();
            for (WifiScanEntry entry : ((WifiScanEvent) event).getScanResults())
            {
                // When several entries are connected, the last one wins.
                connected = entry.isConnected() ? entry : connected;
                // Networks match by BSSID only.
                homeWork |= isSame(entry, home) || isSame(entry, work);
            }
            // Written on every scan, so a scan that sees neither network clears the flag.
            storage.setHomeWork(homeWork);
        }
        else if (event instanceof GeocodeResult && connected != null)
        {
            for (Place place : ((GeocodeResult) event).getPlaces())
            {
                if (place.getUserContext().contains("home"))
                {
                    storage.setHomeWifi(connected);
                    // Set at once, since the phone is connected to that network now.
                    storage.setHomeWork(true);
                }
                if (place.getUserContext().contains("work"))
                {
                    storage.setWorkWifi(connected);
                    storage.setHomeWork(true);
                }
            }
        }
        else if (event instanceof PredictedGeofenceEvent)
        {
            // Clears the flag until a later scan or result sets it again.
            storage.setHomeWork(false);
        }
        // Other events leave the stored flag as it stands.
        return storage.isHomeWork();
    }

    @Override
    public VisitDetectionConfig applyToVisitDetection(VisitDetectionConfig config)
    {
        return new VisitDetectionConfig.VisitDetectionConfigBuilder(config)
                .setGpsDistanceThreshold((float) this.config.getHomeWorkRadius())
                .build();
    }

    @Override
    public AccuracySettings applyToAccuracy(AccuracySettings config)
    {
        return config.toBuilder()
                .setPredictorRadius(this.config.getHomeWorkRadius())
                .setMinAlarmInterval(Math.max(config.getMinAlarmInterval(), this.config.getHomeWorkLatency()))
                .build();
    }

    private static boolean isSame(WifiScanEntry entry, WifiScanEntry network)
    {
        // A stored network without a BSSID never matches, and neither does an entry without one.
        return network != null && network.getBssid() != null && network.getBssid().equals(entry.getBssid());
    }
}
