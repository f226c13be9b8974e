package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.nornera.android.core.private_.EventEntry;
import com.nornera.android.location.SdkStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The started SDK's health reports in the analytics queue, as its hub is started again.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthEventTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aReportIsQueuedWhenTheHealthChangesOrIsEightHoursOldAndNotOtherwise() throws Exception {
        SdkStarter.start("k");
        // No location permission has been granted yet, so the first report says false.
        assertEquals(false, reports("health_event", 1).get(0).get("runtime_permissions_ok"));

        restart();
        // The half-second wait gives a second report time to show up. None should come, since
        // nothing changed.
        Thread.sleep(500);
        assertEquals(1, reports("health_event", 1).size());

        // Granting the permission changes the health, so the next restart queues a second report.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        restart();
        assertEquals(true, reports("health_event", 2).get(1).get("runtime_permissions_ok"));

        // 8 h 1 min puts the last report past the eight-hour age, so a third report is queued
        // without any change.
        ShadowSystemClock.advanceBy(Duration.ofHours(8).plusMinutes(1));
        restart();
        assertEquals(3, reports("health_event", 3).size());
    }

    /** A repeated start of the hub resumes its services; this waits for the tracker's resume. */
    private static void restart() throws InterruptedException {
        SdkRegistry.getLocationHubInstance().start();
        // The second marker is enqueued only after the first has run, so it also waits for work
        // queued in the meantime.
        for (int i = 0; i < 2; i++) {
            CountDownLatch done = new CountDownLatch(1);
            SdkRegistry.getEventBus().enqueue("HealthEventTracker", LocationModules.LOCATION_MODULE, done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    /** The values of the queued events of the type, once there are that many. */
    static List<Map<String, Serializable>> reports(String type, int count) throws Exception {
        List<Map<String, Serializable>> reports = new ArrayList<>();
        // Polls up to 100 × 50 ms, about 5 s. On timeout it returns fewer than count, and a
        // caller's get then fails.
        for (int i = 0; i < 100 && reports.size() < count; i++) {
            Thread.sleep(50);
            // The list is rebuilt from the whole queue on every poll, so events already counted
            // are not added twice.
            reports.clear();
            for (EventEntry event : EventManagerTest.queue(SdkRegistry.getEventManagerInstance())) {
                if (type.equals(event.getEventType())) {
                    reports.add(event.getEventValues());
                }
            }
        }
        return reports;
    }
}
