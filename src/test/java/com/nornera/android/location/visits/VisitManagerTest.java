package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.nornera.android.location.Backend;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.location.InLocoOptions;
import com.nornera.android.location.SdkStarter;
import com.nornera.android.stubs.BackendStub;
import com.nornera.android.stubs.PlayServicesStandIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Wake-ups on the started SDK: samples taken from the fixes and scans Robolectric is given,
 * matched into moving states, and a confirmed stay uploaded to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitManagerTest {

    private static final String PLACES = "[{'name':'Home','id':'p1','labels':['residence'],"
            + "'user_context':['home'],'reliability':'HIGH'},{'name':'Gym','id':'p2'}]";

    @Rule
    public Backend backends = new Backend();

    private final Application app = RuntimeEnvironment.getApplication();

    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    private final ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

    private final BlockingQueue<Event> received = new LinkedBlockingQueue<>();

    private BackendStub backend;

    private EventBus bus;

    @Test
    public void wakeUpsAtOnePlaceThenAnotherGiveTheStatesAndTheVisitGoesToTheServer() throws Exception {
        // Turns the single quotes into the double quotes JSON needs. Config answers are {}, and
        // answers to visit posts carry these two places.
        backend = backends.serve("{}").setPlaces(backends.file(PLACES.replace('\'', '"')));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        // Installed before the SDK starts.
        PlayServicesStandIn.install(app);
        // Without background wake-ups the geofences armed from the states add no wake-ups of
        // their own.
        SdkStarter.startWith(new InLocoOptions().setLocationKey("k").setBackgroundWakeupEnabled(false));
        bus = SdkRegistry.getEventBus();
        ListenerAdapter<Event> listener = new ListenerAdapter<>(new DefaultEventListener<Event>(
                new CellLocationTrackerTest.Requester(bus)) {
            @Override
            public void onEvent(Event event) {
                received.add(event);
            }
        });
        bus.subscribe(MovingStateUpdateEvent.class, listener);
        bus.subscribe(VisitEvent.class, listener);
        bus.subscribe(GeocodeResult.class, listener);

        // Fixes and wake-ups take their times from this wall-clock start, so the visit's
        // timestamps can be checked against it.
        long start = System.currentTimeMillis();
        ScanResult home = ShadowScanResult.newInstance("home", "aa:bb:cc:00:00:01", "[ESS]", -52, 2412);
        ScanResult cafe = ShadowScanResult.newInstance("cafe", "aa:bb:cc:00:00:02", "[ESS]", -60, 2412);

        // State 1 on the first wake-up. The same fix and access point 300000 ms (5 min) later give
        // state 2.
        assertEquals(1, wakeUp(start, -23.5, -46.6, home).getState());
        MovingStateUpdateEvent stay = wakeUp(start + 300000, -23.5, -46.6, home);
        assertEquals(2, stay.getState());
        VisitEvent visit = (VisitEvent) received.poll(5, TimeUnit.SECONDS);
        // The visit carries the first wake-up's time, not the stay's.
        assertEquals(start, visit.getEventTimestamp());

        // Waits up to 5 s for exactly one post to the visits path.
        JSONObject posted = new JSONObject(new String(posted("/v2/notify"), "UTF-8")).getJSONArray("visits").getJSONObject(0);
        assertEquals(visit.getVisitId(), posted.getString("visit_id"));
        assertEquals(start, posted.getLong("event_ts"));
        assertEquals(-46.6, posted.getJSONArray("gps_scans").getJSONObject(0).getDouble("lng"), 1e-9);
        assertEquals("aa:bb:cc:00:00:01", posted.getJSONArray("wifi_scans").getJSONObject(0)
                .getJSONArray("wifi_results").getJSONObject(0).getString("bssid"));
        // The app id is the location key given at start.
        assertEquals("k", posted.getJSONObject("app_data").getString("app_id"));
        assertEquals("android", posted.getJSONObject("user_data").getString("os"));

        // Reliability HIGH in the places answer becomes 2.
        Place place = new Place.Builder().setName("Home").setId("p1").setLabels(Collections.singleton("residence"))
                .setUserContext(Collections.singleton("home")).setReliability(2).build();
        // A place without a reliability has the lowest.
        Place gym = new Place.Builder().setName("Gym").setId("p2").setReliability(0).build();
        // The event id is the visit id, and the event type is the one the post carried. The places
        // are a set, so their order doesn't matter.
        assertEquals(new GeocodeResult.Builder().setPlaces(new HashSet<>(Arrays.asList(place, gym))).setEventId(visit.getVisitId())
                .setEventType("localization").build(), received.poll(5, TimeUnit.SECONDS));

        // 1.5 km away, with other access points.
        MovingStateUpdateEvent moved = wakeUp(start + 600000, -23.5, -46.585, cafe);
        // State 3 after leaving. The previous fingerprint is the stay at +300000, not the first
        // wake-up.
        assertEquals(3, moved.getState());
        assertEquals(start + 300000, moved.getPreviousFingerprint().getTimestamp());

        // Leaving brings no further visit or geocode within 500 ms.
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
    }

    /**
     * The device is at the place, which the Wi-Fi scan sees, at the wake-up's time; gives the
     * moving state the wake-up brings.
     */
    private MovingStateUpdateEvent wakeUp(long time, double latitude, double longitude, ScanResult accessPoint)
            throws InterruptedException {
        // A fix is already there when the wake-up is posted.
        locations.simulateLocation(fix(latitude, longitude, time));
        shadowOf(wifi).setScanResults(Arrays.asList(accessPoint));
        bus.post(new WakeUpTriggerEvent("alarm", time));
        // Up to 49 rounds of at most 100 ms, about 5 s. Each round gives a fix 1 ms later, so
        // successive fixes differ, and re-sends the scan broadcast.
        for (int i = 1; i < 50; i++) {
            locations.simulateLocation(fix(latitude, longitude, time + i));
            // Passes the empty permission the scan receiver asks for, as the system would.
            shadowOf(app).grantPermissions("");
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // Runs the receiver and other main-looper callbacks before polling.
            shadowOf(Looper.getMainLooper()).idle();
            Event event = received.poll(100, TimeUnit.MILLISECONDS);
            if (event != null) {
                return (MovingStateUpdateEvent) event;
            }
        }
        throw new AssertionError("no moving state");
    }

    static Location fix(double latitude, double longitude, long time) {
        // GPS provider, 20 m accuracy.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(20);
        fix.setTime(time);
        return fix;
    }

    private byte[] posted(String path) throws InterruptedException {
        // Up to 50 waits of 100 ms, 5 s in all.
        for (int i = 0; i < 50 && backend.getPosts(path).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(backend.getPosts(path).size() == 1);
        return backend.getPosts(path).get(0);
    }
}
