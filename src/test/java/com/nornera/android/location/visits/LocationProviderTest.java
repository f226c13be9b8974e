package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.location.SdkStarter;
import com.nornera.android.stubs.PlayServicesStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * GPS requests posted on the started SDK's bus, answered by its LocationProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    private final BlockingQueue<Event> received = new LinkedBlockingQueue<>();

    private EventBus bus;

    private CellLocationTrackerTest.Requester requester;

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void aRequestIsAnsweredWithTheFusedFix() throws Exception {
        PlayServicesStandIn.install(app);
        // Counted before start so requests already present don't change the expected two.
        int passive = locations.getLocationRequests(LocationManager.PASSIVE_PROVIDER).size();
        start();
        bus.post(GpsScanRequest.create(listener()));
        // The provider's passive listener and one fused request (a new request of the SDK's callback replaces its
        // last), and no fallback to the platform's single update.
        for (int i = 0; i < 50 && locations.getLocationRequests(LocationManager.PASSIVE_PROVIDER).size() < passive + 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(passive + 2, locations.getLocationRequests(LocationManager.PASSIVE_PROVIDER).size());
        // No network request means the platform's single-update fallback was not used.
        assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5);
        fix.setLongitude(-46.6);
        fix.setTime(1000L);
        locations.simulateLocation(fix);
        // poll gives null after 5 s, and the cast call then fails the test.
        Location answer = ((GpsLocationEvent) received.poll(5, TimeUnit.SECONDS)).getLocation();
        assertEquals(-23.5, answer.getLatitude(), 0);
        assertEquals(-46.6, answer.getLongitude(), 0);
    }

    @Test
    public void withLocationOffTheRequesterGetsTheServiceError() throws Exception {
        // Turned off before start, so the request is answered with an error instead of a fix.
        locations.setLocationEnabled(false);
        start();
        bus.post(GpsScanRequest.create(listener()));
        // Compared with equals, so the error's kind and value must both match.
        assertEquals(ServiceError.serviceUnavailable(5), received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void requestsWithoutAFixTimeOutOnceAfterTheLastOneCame() throws Exception {
        // No fix is ever simulated here, so both requests can only end by timeout.
        start();
        bus.post(GpsScanRequest.createPassive(listener()));
        sync();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        bus.post(GpsScanRequest.createPassive(listener()));
        sync();

        // Past the first request's 30 s: a second request restarts the wait.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        sync();
        // At t = 35 s the first request's 30 s has passed, yet nothing has come, because the wait
        // restarted at t = 20 s.
        assertNull(received.poll());

        // At t = 55 s, past 20 + 30 = 50 s, both requests time out together.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        sync();
        assertEquals(ServiceError.timeout(5), received.poll());
        assertEquals(ServiceError.timeout(5), received.poll());
        // At t = 115 s nothing more arrives: each request times out only once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        sync();
        assertNull(received.poll());
    }

    /**
     * Starts the SDK and a requester on its bus for listener() to use.
     */
    private void start() {
        SdkStarter.start("k");
        bus = SdkRegistry.getEventBus();
        requester = new CellLocationTrackerTest.Requester(bus);
    }

    private ListenerAdapter<GpsLocationEvent> listener() {
        return new ListenerAdapter<>(new GpsScanListener(requester) {
            @Override
            public void handleGpsEvent(GpsLocationEvent event) {
                received.add(event);
            }

            @Override
            public void handleEvent(ServiceError error) {
                received.add(error);
            }
        });
    }

    /** Waits for what the provider's queue, and then the requester's, have to run. */
    private void sync() throws InterruptedException {
        // The requester's queue is synced after the provider's, so work handed on during the first
        // wait also runs.
        for (String queue : new String[] {"LocationProvider", "Requester"}) {
            final CountDownLatch done = new CountDownLatch(1);
            bus.enqueue(queue, LocationModules.LOCATION_MODULE, done::countDown);
            // Fails if a queue hasn't reached the marker task within 5 s.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }
}
