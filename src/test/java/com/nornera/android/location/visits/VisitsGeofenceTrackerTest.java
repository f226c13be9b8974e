package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.nornera.android.core.private_.EventBus;
import com.nornera.android.location.SdkStarter;
import com.nornera.android.stubs.PlayServicesStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The visit geofence the started SDK arms from the moving state, through GeofenceRequestManager into Play
 * services (the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class VisitsGeofenceTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final BlockingQueue<WakeUpTriggerEvent> wakeUps = new LinkedBlockingQueue<>();

    private EventBus bus;

    @Before
    public void start() {
        // The permission and Play services are set before the SDK starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlayServicesStandIn.install(app);
        SdkStarter.start("k");
        bus = SdkRegistry.getEventBus();
        bus.subscribe(WakeUpTriggerEvent.class, new ListenerAdapter<>(
                new DefaultEventListener<WakeUpTriggerEvent>(new CellLocationTrackerTest.Requester(bus)) {
                    @Override
                    public void onEvent(WakeUpTriggerEvent event) {
                        wakeUps.add(event);
                    }
                }));
    }

    @Test
    public void aStopArmsThePredictorGeofenceWhoseExitWakesUpOnce() throws Exception {
        GeofenceRequestManagerTest.moveTo(-23.5, -46.6);
        // State 2 is a stop. It arms a 150 m geofence with exit transitions only (Play services
        // EXIT is 2).
        bus.post(new MovingStateUpdateEvent(2, sample(-23.5, -46.6, 0), null));
        GeofenceRecord geofence = armed(-23.5);
        assertEquals("visits_predictor_geofence_id", geofence.getGeofenceId());
        assertEquals(150, geofence.getRadius(), 0);
        assertEquals(2, (int) geofence.getTransitionTypes());

        // A stop 100 m on moves it: the old one is removed, the new one kept.
        GeofenceRequestManagerTest.moveTo(-23.5009, -46.6);
        bus.post(new MovingStateUpdateEvent(2, sample(-23.5009, -46.6, 0), null));
        armed(-23.5009);
        // About 1.1 km from the new centre, outside it, so one exit wake-up follows.
        GeofenceRequestManagerTest.moveTo(-23.51, -46.6);
        assertNotNull(GeofenceRequestManagerTest.await(wakeUps));
        // The removed first geofence must give no second wake-up.
        assertNull(GeofenceRequestManagerTest.await(wakeUps));
    }

    @Test
    public void movingArmsADwellGeofenceSizedBySpeed() throws Exception {
        // 111 m in 100 s, kept up for the 5 min loitering delay: about 332 m.
        bus.post(new MovingStateUpdateEvent(1, sample(-23.501, -46.6, 100000), sample(-23.5, -46.6, 0)));
        GeofenceRecord geofence = armed(-23.501);
        assertEquals("visits_predictor_dwell_geofence_id", geofence.getGeofenceId());
        assertEquals(332, geofence.getRadius(), 1);
        // 6 is exit plus dwell (2 | 4).
        assertEquals(6, (int) geofence.getTransitionTypes());

        // Settings that cap the dwell radius at 200 m size the next one.
        bus.post(new ConfigUpdateEvent(new AccuracySettings().toBuilder().setMaxDwellRadius(200.0).build()));
        // The same speed would again give about 332 m; the cap makes it exactly 200.
        bus.post(new MovingStateUpdateEvent(1, sample(-23.502, -46.6, 200000), sample(-23.501, -46.6, 100000)));
        assertEquals(200, armed(-23.502).getRadius(), 0);
    }

    @Test
    public void aStopWithoutAFixArmsTheGeofenceAtTheFixItAsksFor() throws Exception {
        bus.post(new MovingStateUpdateEvent(2, null, null));
        GeofenceRecord geofence = null;
        // The move is repeated because the tracker's fix request may come after an earlier move.
        // Each try waits up to 2 s.
        for (int i = 0; i < 10 && geofence == null; i++) {
            GeofenceRequestManagerTest.moveTo(-22.9, -43.2);
            geofence = armed(-22.9);
        }
        assertNotNull(geofence);
    }

    static LocationSample sample(double latitude, double longitude, long time) {
        GeoPoint point = new GeoPoint.Builder().setLatitude(latitude).setLongitude(longitude).build();
        // 10 m accuracy.
        return new LocationSample.Builder().setGpsScan(new LocationData(point, 10, time)).build();
    }

    /**
     * The geofence stored at the given latitude, once there is one (within 2 s), which must then be
     * the only one; null when none came.
     */
    private GeofenceRecord armed(double latitude) throws Exception {
        for (int i = 0; i < 20; i++) {
            // Runs posted main-looper work before reading the store.
            shadowOf(Looper.getMainLooper()).idle();
            Collection<GeofenceRecord> stored = GeofenceRequestManagerTest.stored(bus);
            for (GeofenceRecord geofence : stored) {
                // Matched by exact equality, so the stored latitude must be the very value posted.
                if (geofence.getLatitude() == latitude) {
                    // Any geofence left behind, such as an old one not removed, fails here.
                    assertEquals(1, stored.size());
                    return geofence;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
