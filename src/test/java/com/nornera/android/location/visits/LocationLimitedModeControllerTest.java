package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.EventEntry;
import com.nornera.android.core.private_.PrivacyManager;
import com.nornera.android.location.LocationFetcher;
import com.nornera.android.location.SdkStarter;
import com.nornera.android.stubs.PlayServicesStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A limited-mode controller on the started SDK's bus: its fixes come from the SDK's location
 * provider and are geocoded by Robolectric's Geocoder.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationLimitedModeControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each posted LimitedModeEvent is queued so the test can wait for it with a timeout.
     */
    private final BlockingQueue<LimitedModeEvent> posted = new LinkedBlockingQueue<>();

    @Test
    public void aFixInALimitedCountryTurnsLimitedModeOnAndOneElsewhereTurnsItOff() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PlayServicesStandIn.install(app);
        LocationSdkJsonConfig saved = new LocationSdkJsonConfig(app);
        // Saved before the SDK starts so the started SDK reads BR as a limited country.
        saved.parseFromJSON(new JSONObject("{'privacy':{'disabled_country_isos':['BR']}}"));
        saved.save(app);
        SdkStarter.start("k");
        EventBus bus = SdkRegistry.getEventBus();
        Geocoder geocoder = new Geocoder(app);
        LocationLimitedModeController controller = new LocationLimitedModeController.LocationLimitedModeControllerBuilder(app, bus)
                .setGeocoder(new LocationFetcher(geocoder))
                .setEventReporter(new EventReporter(SdkRegistry.getEventManagerInstance()))
                .setConfigProvider(SdkRegistry.getConfigProviderInstance())
                .setLimitedModeStore(new PrivacyManager(app))
                .build();
        // Only LimitedModeEvent is subscribed; fix() stops repeating as soon as one lands here.
        bus.subscribe(LimitedModeEvent.class, new ListenerAdapter<>(new DefaultEventListener(controller) {
            @Override
            public void onEvent(Event event) {
                posted.add((LimitedModeEvent) event);
            }
        }));
        LocationHub hub = new LocationHub(app, bus, Collections.<BaseLocationService>singletonList(controller),
                SdkRegistry.getConfigProviderInstance());

        // Every lookup resolves to BR until this is set again, so the first fix falls in a limited
        // country.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address("BR")));
        hub.start();
        fix(-23.5, -46.6);
        // poll gives null after 10 s, and the call on it then fails the test.
        assertTrue(posted.poll(10, TimeUnit.SECONDS).isLimited());
        assertTrue(controller.limitedModeManager.isLimitedMode());

        // The next run is elsewhere: it turns limited mode off and reports the fix with its address.
        hub.stop();
        // Set after stop and before the next start, so the next fix resolves to AR.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address("AR")));
        // The stop runs later on the controller's queue: the hub starts again once it has run, as in the app.
        for (int i = 0; i < 100 && !controller.isStopped(); i++) {
            // Up to 100 waits of 50 ms, 5 s in all; if the stop still hasn't run, the hub starts
            // anyway.
            Thread.sleep(50);
        }
        hub.start();
        fix(-34.6, -58.4);
        assertFalse(posted.poll(10, TimeUnit.SECONDS).isLimited());
        assertFalse(controller.limitedModeManager.isLimitedMode());
        EventEntry reported = null;
        // The report is written later; for up to 5 s, the queue is scanned and the last entry with
        // an address is kept.
        for (int i = 0; i < 100 && reported == null; i++) {
            Thread.sleep(50);
            for (EventEntry event : EventManagerTest.queue(SdkRegistry.getEventManagerInstance())) {
                reported = event.getEventValues().containsKey("address") ? event : reported;
            }
        }
        // reported stays null if no entry with an address arrived, and this line then fails.
        assertEquals("gps_location_event", reported.getEventType());
        assertEquals("AR", ((Map<?, ?>) reported.getEventValues().get("address")).get("country"));
    }

    private static Address address(String country) {
        Address address = new Address(Locale.US);
        address.setCountryCode(country);
        return address;
    }

    /**
     * Builds a GPS fix stamped with the current time and feeds it until an event is posted.
     */
    private void fix(double latitude, double longitude) throws InterruptedException {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // The request reaches the provider on its queue: the fix is given, and handed over through the main
        // looper as Play services does, until one is taken.
        for (int i = 0; i < 20 && posted.isEmpty(); i++) {
            // Sent again each round because the request may not have reached the provider yet; at
            // most 20 rounds of about 100 ms.
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            Thread.sleep(100);
            // Runs the main looper, where the fix is handed over.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
