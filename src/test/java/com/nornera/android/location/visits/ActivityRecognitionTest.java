package com.nornera.android.location.visits;

import static com.google.android.gms.location.DetectedActivity.IN_VEHICLE;
import static com.google.android.gms.location.DetectedActivity.STILL;
import static com.google.android.gms.location.DetectedActivity.UNKNOWN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.nornera.android.location.Backend;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.location.SdkStarter;
import com.nornera.android.stubs.PlayServicesStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Activity recognition, activity transitions and the indoor/outdoor detection that asks for the
 * activity, on the running SDK with activity recognition enabled in its config and Play services
 * played by the stand-in. The SDK's TimeProvider is instrumented, so it reads Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.nornera.android.core.private_")
public class ActivityRecognitionTest {

    /**
     * org.json accepts single-quoted strings, so the config needs no escaped quotes.
     */
    private static final String CONFIG = "{'scan':{'act_recog_enabled':true}}";

    @Rule
    public Backend backends = new Backend();

    private final Application app = RuntimeEnvironment.getApplication();

    private final BlockingQueue<Event> received = new LinkedBlockingQueue<>();

    private EventBus bus;

    @Before
    public void enableActivityRecognition() throws Exception {
        // Saved locally as well as served, so activity recognition is on from the SDK's start,
        // before any download.
        LocationSdkJsonConfig saved = new LocationSdkJsonConfig(app);
        saved.parseFromJSON(new JSONObject(CONFIG));
        saved.save(app);
        backends.serve(CONFIG);
        // Location and Wi-Fi permissions let the scans behind the indoor/outdoor detection run.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
    }

    @Test
    public void requestsAreAnsweredWithTheActivityThatPlayServicesDetects() throws Exception {
        PlayServicesStandIn playServices = start(true);

        // Each request is answered by the activity detected after it: first STILL at 80, then, 4
        // min later, IN_VEHICLE at 90.
        assertEquals(new DetectedActivity(STILL, 80), detect(playServices, STILL, 80));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        assertEquals(new DetectedActivity(IN_VEHICLE, 90), detect(playServices, IN_VEHICLE, 90));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        // Nothing is detected for this request, so after 30 s on the SDK's clock it gets timeout
        // 9.
        request();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // The 5 s is real time for delivery. The 30 s timeout is reached by moving the clock.
        assertEquals(ServiceError.timeout(9), received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aRequestAfterAPauseWaitsItsWholeTimeout() throws Exception {
        start(true);
        // First request at t = 0, pause and resume at t = 20 s, second request at t = 20 s.
        request();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        bus.post(new PauseEvent());
        bus.post(new ResumeEvent());
        // A lifecycle event takes two turns of the service's queue: its listener queues the pause.
        drain("VisitService");
        drain("VisitService");
        request();

        // Past the first request's 30 s, which the pause dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        // At t = 35 s the first request's 30 s is past, but it was dropped, so nothing may have
        // arrived yet.
        drain("VisitService");
        drain("Requester");
        // poll() without a wait: the drains above already let anything due reach the queue.
        assertNull(received.poll());
        // At t = 50 s the second request's own 30 s is up.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        assertEquals(ServiceError.timeout(9), received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void withoutPlayServicesARequestGetsTheServiceError() throws Exception {
        start(false);
        request();
        // Without Play services the answer is serviceUnavailable at once, with no clock needed.
        assertEquals(ServiceError.serviceUnavailable(9), received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aMovingStateArmsTheTransitions() throws Exception {
        start(true);
        bus.subscribe(ScanRequestEvent.class, new ListenerAdapter<>(new DefaultEventListener<ScanRequestEvent>(new CellLocationTrackerTest.Requester(bus)) {
            @Override
            public void onEvent(ScanRequestEvent event) {
                received.add(event);
            }
        }));
        // Two scan requests follow, types 1 and 2, in either order, so they are collected in a
        // set.
        bus.post(new MovingStateUpdateEvent(2, null, null));
        Set<Integer> types = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            types.add(((ScanRequestEvent) received.poll(5, TimeUnit.SECONDS)).getType());
        }
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), types);
    }

    @Test
    public void requestedTransitionsComeBackParsed() throws Exception {
        PlayServicesStandIn playServices = start(true);
        ListenerAdapter<ScanEvent> listener = new ListenerAdapter<>(new DefaultEventListener<ScanEvent>(new CellLocationTrackerTest.Requester(bus)) {
            @Override
            public void onEvent(ScanEvent event) {
                received.add(event);
            }
        });
        bus.subscribe(ScanEvent.class, listener);
        Set<ActivityTransition> targets = new HashSet<>(Arrays.asList(new ActivityTransition(IN_VEHICLE, 0), new ActivityTransition(IN_VEHICLE, 1)));
        bus.post(new ScanRequestEvent.Builder(1).setActivityTypes(targets).setListener(listener).build());
        drain("VisitService");
        // The targets are stored, so the ScanTracker loads the same set.
        assertEquals(targets, new ScanTracker(app).load());

        playServices.detectActivity(IN_VEHICLE, 90);
        // The first transition has no earlier activity and comes as UNKNOWN.
        assertTransition(UNKNOWN, IN_VEHICLE);
        playServices.detectActivity(STILL, 90);
        // STILL is not among the targets, and the event reports it as UNKNOWN.
        assertTransition(IN_VEHICLE, UNKNOWN);
    }

    @Test
    public void aWeakCellMeansIndoor() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.singletonList(
                CellInfoLteBuilder.newBuilder()
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(90210).setTac(311).setMcc("724").setMnc("11").build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).build())
                        .build()));
        // One LTE cell at RSRP -97 is the only cell the detector sees.
        assertEquals(1, environmentState(start(true)));
    }

    @Test
    public void manyWeakAccessPointsMeanOutdoor() throws Exception {
        PlayServicesStandIn playServices = start(true);
        // 15 access points at -90 dBm on 2412 MHz, each with its own BSSID ending 10 to 24.
        ScanResult[] weak = new ScanResult[15];
        for (int i = 0; i < weak.length; i++) {
            weak[i] = ShadowScanResult.newInstance("ap" + i, "aa:bb:cc:00:00:" + (10 + i), "[ESS]", -90, 2412);
        }
        WifiScanProviderTest.scan(bus, received, weak);
        // The scan must have reached the bus before the detector is asked.
        assertTrue(received.poll(5, TimeUnit.SECONDS) instanceof WifiScanEvent);
        assertEquals(2, environmentState(playServices));
    }

    /**
     * The state the detector posts once the device is still, after the scans reached it.
     */
    private int environmentState(PlayServicesStandIn playServices) throws Exception {
        bus.subscribe(EnvironmentStateEvent.class, new ListenerAdapter<>(new DefaultEventListener<EnvironmentStateEvent>(new CellLocationTrackerTest.Requester(bus)) {
            @Override
            public void onEvent(EnvironmentStateEvent event) {
                received.add(event);
            }
        }));
        // Drained in the order the scans pass through the services, so they are all in before
        // STILL triggers detection.
        drain("CellLocationTracker");
        drain("EnvironmentStateDetector");
        drain("VisitService");
        playServices.detectActivity(STILL, 90);
        shadowOf(Looper.getMainLooper()).idle();
        return ((EnvironmentStateEvent) received.poll(5, TimeUnit.SECONDS)).getEnvironmentState();
    }

    private PlayServicesStandIn start(boolean withPlayServices) {
        // Installed before the start so the SDK finds Play services when it starts. It is null for
        // the path without them.
        PlayServicesStandIn playServices = withPlayServices ? PlayServicesStandIn.install(app) : null;
        SdkStarter.start("k");
        bus = SdkRegistry.getEventBus();
        return playServices;
    }

    /**
     * Asks for the activity, then the device does the given one.
     */
    private DetectedActivity detect(PlayServicesStandIn playServices, int type, int confidence) throws Exception {
        request();
        playServices.detectActivity(type, confidence);
        shadowOf(Looper.getMainLooper()).idle();
        return ((ActivityDetectedEvent) received.poll(5, TimeUnit.SECONDS)).getDetectedActivity();
    }

    private void request() throws InterruptedException {
        bus.post(new ActivityRecognitionRequest(new ListenerAdapter<>(new StateListener(new CellLocationTrackerTest.Requester(bus)) {
            @Override
            public void handleDetectedActivity(ActivityDetectedEvent event) {
                received.add(event);
            }

            @Override
            public void handleStatus(ServiceError error) {
                received.add(error);
            }
        })));
        // Drained so that the request is registered before the caller moves the clock or detects
        // an activity.
        drain("VisitService");
    }

    /**
     * Waits until the service has handled what was posted to it.
     */
    private void drain(String service) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The runnable is posted behind everything already queued, so it counts down only after
        // that. await gives up after 5 s without failing.
        bus.getHandlerThread(service).getHandler().post(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    private void assertTransition(int previous, int current) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        ScanEvent event = (ScanEvent) received.poll(5, TimeUnit.SECONDS);
        assertEquals(previous + " -> " + current, event.getPreviousActivity() + " -> " + event.getCurrentActivity());
    }
}
