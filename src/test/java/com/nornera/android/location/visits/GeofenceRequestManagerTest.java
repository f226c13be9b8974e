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
import android.os.Looper;
import android.os.SystemClock;

import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.location.SdkStarter;
import com.nornera.android.stubs.PlayServicesStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Geofence requests on the started SDK's bus, kept by GeofenceRequestManager and put into Play services
 * (the stand-in) by GeofenceManager.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceRequestManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final BlockingQueue<Event> answers = new LinkedBlockingQueue<>();

    private final BlockingQueue<GeofencingEventWrapper> triggers = new LinkedBlockingQueue<>();

    private EventBus bus;

    private ListenerAdapter<RequestListenerAttributes> requester;

    private ListenerAdapter<GeofencingEventWrapper> owner;

    /**
     * Expires 3600000 ms (1 h) after the elapsedRealtime at which the record is built.
     */
    private final GeofenceRecord home = home(3600000L);

    @Before
    public void start() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlayServicesStandIn.install(app);
        SdkStarter.start("k");
        bus = SdkRegistry.getEventBus();
        CellLocationTrackerTest.Requester service = new CellLocationTrackerTest.Requester(bus);
        // Both successes and errors go into answers, so a single await sees whichever comes.
        requester = new ListenerAdapter<>(new ServiceEventListener<RequestListenerAttributes>(service) {
            @Override
            public void onEvent(RequestListenerAttributes event) {
                answers.add(event);
            }

            @Override
            public void onError(ServiceError error) {
                answers.add(error);
            }
        });
        // The owner gets the geofence triggers, kept apart from the request answers.
        owner = new ListenerAdapter<>(new DefaultEventListener<GeofencingEventWrapper>(service) {
            @Override
            public void onEvent(GeofencingEventWrapper event) {
                triggers.add(event);
            }
        });
    }

    @Test
    public void addedGeofencesAreKeptTriggerTheirOwnerAndAreRemoved() throws Exception {
        post(1, Collections.singletonList(home));
        assertTrue(await(answers) instanceof RequestListenerAttributes);
        assertEquals(Collections.singletonList(home), stored(bus));

        // This point is the geofence centre, well inside its radius of 100. Transition 1 is
        // expected.
        moveTo(-23.5, -46.6);
        GeofencingEventWrapper trigger = await(triggers);
        assertEquals(1, trigger.getTransitionType());
        assertEquals(-23.5, trigger.getTriggeringLocation().getLatitude(), 0);

        // Type 2 with the same geofence removes it. It is sent without an owner.
        bus.post(new GeofenceRequest.Builder().setEventType(2).setRequestListenerAttributes(requester)
                .setGeofences(Collections.singletonList(home)).build());
        assertTrue(await(answers) instanceof RequestListenerAttributes);
        assertTrue(stored(bus).isEmpty());
        // Leaving and coming back after the removal must not trigger. await gives null after its 2
        // s.
        moveTo(-23.0, -46.6);
        moveTo(-23.5, -46.6);
        assertNull(await(triggers));
    }

    @Test
    public void anOwnerAddingTwiceGetsEachTriggerOnce() throws Exception {
        post(1, Collections.singletonList(home));
        await(answers);
        // The same owner adds again, here without geofences. Home must still trigger only once,
        // not once per add.
        post(1, null);
        moveTo(-23.5, -46.6);
        assertEquals(1, await(triggers).getTransitionType());
        assertNull(await(triggers));
    }

    @Test
    public void aGeofenceThatCannotBeBuiltIsRefusedAndNotKept() throws Exception {
        // An expiration of elapsedRealtime - 1 is already past. The geofence cannot be built, and
        // the request gets externalApiError.
        post(1, Collections.singletonList(home(-1)));
        assertEquals(ServiceError.externalApiError(), await(answers));
        assertTrue(stored(bus).isEmpty());
    }

    private static GeofenceRecord home(long expiresIn) {
        return GeofenceRecord.builder().setGeofenceId("home").setLatitude(-23.5).setLongitude(-46.6).setRadius(100.0)
                .setExpirationDate(SystemClock.elapsedRealtime() + expiresIn).setTransitionTypes(3).setInitialTrigger(1)
                .setMonitoredTransition(1).setLoiteringDelay(0).setRespDelay(0).build();
    }

    private void post(int type, Collection<GeofenceRecord> geofences) {
        bus.post(new GeofenceRequest.Builder().setEventType(type).setRequestListenerAttributes(requester)
                .setGeofencingListenerAttributes(owner).setGeofences(geofences).build());
    }

    static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Runs the main looper (Play services' answers and broadcasts) until something comes, for up to
     * 2 s; null when nothing did.
     */
    static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        // 40 rounds of 50 ms make 2 s. The looper is idled before each poll so main-thread work
        // posted meanwhile runs first.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(50, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * The geofences in the store, read on GeofenceRequestManager's queue, between its own writes.
     */
    static Collection<GeofenceRecord> stored(EventBus bus) throws Exception {
        FutureTask<Collection<GeofenceRecord>> read = new FutureTask<>(
                () -> GeofenceDatabase.getInstance(RuntimeEnvironment.getApplication(), null).getAllGeofences());
        bus.enqueue("GeofenceRequestManager", LocationModules.GEOFENCING_MODULE, read);
        // If the queue never runs the read, this throws a TimeoutException after 5 s instead of
        // hanging.
        return read.get(5, TimeUnit.SECONDS);
    }
}
