package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.nornera.android.core.private_.AlarmController;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.location.SdkStarter;
import com.nornera.android.stubs.PlayServicesStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The visits modes of the started SDK: what changes them, who gets them and their restore.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitsDetectorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final BlockingQueue<WakeUpEvent> replies = new LinkedBlockingQueue<>();

    private EventBus bus;

    @Test
    public void scanOfTheHomeNetworkLearntFromAVisitSwitchesToTheHomeMode() throws Exception {
        // The 300 m home/work radius reappears below as the predictor radius and the GPS distance
        // threshold.
        bus = PredictorAlarmSchedulerTest.start(app, "{'vmm':{'home_work_radius':300}}");
        // A connected scan of this BSSID followed by a geocode with a home user context makes it
        // the home network; mode 1 then waits 30 min between alarms.
        WifiScanEntry home = new WifiScanEntry.Builder().setBssid("0a:00:00:00:00:01").setConnected(true).build();
        bus.post(scan(home));
        bus.post(new GeocodeResult.Builder().setPlaces(Collections.singleton(new Place.Builder()
                .setName("Home").setUserContext(Collections.singleton("home")).build())).build());
        assertEquals(TimeUnit.MINUTES.toMillis(30), ((ConfigUpdateEvent) request(1)).getSettings().getMinAlarmInterval());

        bus.post(new PredictedGeofenceEvent.Builder().setAverageVelocity(0.001).build()); // moved away at 1 m/s
        // Moving away brings the alarm interval back to 5 min.
        assertEquals(TimeUnit.MINUTES.toMillis(5), ((ConfigUpdateEvent) request(1)).getSettings().getMinAlarmInterval());

        // The same BSSID, now not connected, is enough to return to the home mode.
        bus.post(scan(new WifiScanEntry.Builder().setBssid("0a:00:00:00:00:01").build()));
        AccuracySettings prediction = ((ConfigUpdateEvent) request(1)).getSettings();
        assertEquals(TimeUnit.MINUTES.toMillis(30), prediction.getMinAlarmInterval());
        assertEquals(300, prediction.getPredictorRadius());
        // Mode 0 is answered with a DetectionModeEvent, mode 1 with a ConfigUpdateEvent.
        assertEquals(300f, ((DetectionModeEvent) request(0)).getSettings().getGpsDistanceThreshold(), 0f);
    }

    @Test
    public void travellingModeFromTheSpeedEstimateReachesTheAlarmSchedulerAndSurvivesARestart() throws Exception {
        PlayServicesStandIn.install(app);
        bus = PredictorAlarmSchedulerTest.start(app, "{}");
        // 3 km in 5 min, 10 m/s, as VisitsGeofenceTracker estimates it from the moving state:
        // travelling, the alarms wait the maximum interval, 2 h, instead of 5 min, and the predictor
        // geofence takes the maximum radius.
        LocationSample fiveMinutesOn = VisitsGeofenceTrackerTest.sample(-23.527, -46.6, 300000);
        // 0.027° of latitude is about 3 km. The newer sample comes first, the older one second.
        MovingStateUpdateEvent fast = new MovingStateUpdateEvent(1, fiveMinutesOn, VisitsGeofenceTrackerTest.sample(-23.5, -46.6, 0));
        bus.post(fast);
        assertEquals(TimeUnit.HOURS.toMillis(2), backOffDelay(TimeUnit.HOURS.toMillis(2)));
        // 500 m is the maximum predictor radius.
        assertEquals(500, ((ConfigUpdateEvent) request(1)).getSettings().getPredictorRadius());

        new AlarmController(app).cancel(5);
        // After the cancel, the delay read next comes from the restarted chain, so 2 h shows the
        // travelling mode was restored.
        bus = PredictorAlarmSchedulerTest.start(app, "{}");
        assertEquals(TimeUnit.HOURS.toMillis(2), backOffDelay(TimeUnit.HOURS.toMillis(2)));

        // Then 1 km in 20 min, 0.8 m/s: not travelling. (The restarted chain resets only a mode it
        // has applied itself, so the fast estimate comes again first.)
        bus.post(fast);
        // 0.009° is about 1 km, and 1500000 − 300000 ms is 20 min.
        bus.post(new MovingStateUpdateEvent(1, VisitsGeofenceTrackerTest.sample(-23.536, -46.6, 1500000), fiveMinutesOn));
        assertEquals(TimeUnit.MINUTES.toMillis(5), backOffDelay(TimeUnit.MINUTES.toMillis(5)));
    }

    @Test
    public void permissionGrantedAfterRegisterStillSubscribesTheDetector() throws Exception {
        SdkStarter.start("k");
        ConfigProvider settings = SdkRegistry.getConfigProviderInstance();
        // A separate bus, so only this detector answers the requests below.
        bus = new EventBus();
        // Denied at register, granted from its start on.
        final int[] checks = {0};
        // The first check gives false (0 > 0), every later one true.
        VisitsDetector detector = new VisitsDetector.Builder(app, bus).setSettings(settings)
                .setPermissions(() -> checks[0]++ > 0).build();
        new LocationHub(app, bus, Collections.singletonList(detector), settings).start();
        CountDownLatch resumed = new CountDownLatch(1);
        // Queued behind the detector's own start work, so the countdown means that work has run.
        bus.enqueue("VisitsDetector", LocationModules.LOCATION_MODULE, resumed::countDown);
        resumed.await(5, TimeUnit.SECONDS);

        // A reply comes only if the detector subscribed even though the check at register failed.
        assertTrue(request(0) instanceof DetectionModeEvent);
    }

    private static WifiScanEvent scan(WifiScanEntry entry) {
        return new WifiScanEvent.Builder().setScanResults(Collections.singletonList(entry)).setTimestamp(1).build();
    }

    private WakeUpEvent request(int mode) throws InterruptedException {
        // The mode picks the reply type; null when none comes within 5 s.
        bus.post(new VisitsModeRequest(mode, new ListenerAdapter<>(
                new DefaultEventListener<WakeUpEvent>(new CellLocationTrackerTest.Requester(bus)) {
                    @Override
                    public void onEvent(WakeUpEvent event) {
                        replies.add(event);
                    }
                })));
        return replies.poll(5, TimeUnit.SECONDS);
    }

    /** The predictor alarm's delay once moving, when the expected one comes within 5 s. */
    private long backOffDelay(long expected) throws InterruptedException {
        long delay = 0;
        // Each round posts a moving state to reschedule, then reads the alarm. After 50 rounds it
        // returns the last delay even if that is not the expected one.
        for (int i = 0; i < 50 && delay != expected; i++) {
            bus.post(new MovingStateUpdateEvent(1, null, null));
            Thread.sleep(100);
            delay = PredictorAlarmSchedulerTest.awaitAlarm(app).getTriggerAtMs() - SystemClock.elapsedRealtime();
        }
        return delay;
    }
}
