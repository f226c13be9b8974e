package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FingerprintMatcherTest {

    /**
     * Home is at -23.5, -46.6 and sees the single access point used by every sample.
     */
    private final LocationSample home = sample(-46.6);

    @Test
    public void aFixFarAwayOutweighsTheSameAccessPointAndASampleWithoutDataGivesNoAnswer() {
        // 1.5 km away.
        MatcherResult moved = match(sample(-46.585));
        assertTrue(moved.isMismatch());
        // The GPS matcher gives the answer even though the Wi-Fi scan matches home.
        assertEquals("gps", moved.getMatcherType());

        // A sample with neither a fix nor a scan is unknown, not a mismatch.
        assertTrue(match(new LocationSample.Builder().build()).isUnknown());
    }

    @Test
    public void finishingAFreshTrackerTakesTheStoredPendingLocation() {
        VisitPreferences storage = new VisitPreferences(RuntimeEnvironment.getApplication());
        // The pending location is stored before the tracker exists. A fresh tracker's
        // finishTracking returns it and clears it from storage.
        storage.setNoisyFingerprint(home);
        MatchResult result = new LocationMatchTracker.Builder().setContext(RuntimeEnvironment.getApplication())
                .setStorage(storage).build().finishTracking();
        assertNotNull(result.getLastLocation());
        assertNull(storage.getNoisyFingerprint());
    }

    private MatcherResult match(LocationSample sample) {
        return FingerprintMatcher.match(FingerprintMatcher.fromConfig(new VisitDetectionConfig()),
                new ArrayDeque<>(Collections.singleton(home)), sample);
    }

    /** At the longitude, seeing one access point. */
    private static LocationSample sample(double longitude) {
        WifiScanEntry accessPoint = new WifiScanEntry.Builder().setBssid("aa:bb:cc:00:00:01").build();
        return new LocationSample.Builder()
                .setGpsScan(new LocationData(new GeoPoint.Builder().setLatitude(-23.5).setLongitude(longitude).build(), 20, 1000))
                .setWifiScan(new WifiScanEvent.Builder().setScanResults(Collections.singleton(accessPoint)).setTimestamp(1000).build())
                .build();
    }
}
