package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.nornera.android.core.private_.ErrorEvent;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.EventHandler;
import com.nornera.android.core.private_.ListenerAttributes;
import com.nornera.android.location.LocationReceiver;
import com.nornera.android.location.SdkStarter;
import com.nornera.android.stubs.PlayServicesStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The predictor alarm of the started SDK: when it is due, what its firing posts, the wake-ups it chains, and its
 * back-off.
 */
@RunWith(RobolectricTestRunner.class)
public class PredictorAlarmSchedulerTest {

    /**
     * Action of the predictor alarm's intent; awaitAlarm finds the alarm by it.
     */
    static final String ALARM = "com.nornera.android.YX7U1M9MF8KLAKRJMY7A";

    private final Application app = RuntimeEnvironment.getApplication();

    private final BlockingQueue<Event> wakeUps = new LinkedBlockingQueue<>();

    @Test
    public void stayAlarmIsDueAtTheNextMeaningfulTimeAndItsFiringPostsAWakeUp() throws Exception {
        // The meaningful time an hour ago is next due tomorrow, 23 h from now; alarms may be 2 days apart.
        Calendar due = Calendar.getInstance();
        // Calendar rolls the date back across midnight; only the hour and minute go into the
        // config.
        due.add(Calendar.HOUR_OF_DAY, -1);
        // max_latency 172800000 ms is 2 days, so the 23 h delay is not capped.
        EventBus bus = start("{'vp':{'max_latency':172800000,'meaningful_times':[{'hour':"
                + due.get(Calendar.HOUR_OF_DAY) + ",'minute':" + due.get(Calendar.MINUTE) + "}]}}");

        bus.post(new MovingStateUpdateEvent(2, null, null));
        ScheduledAlarm alarm = awaitAlarm(app);
        // Measured against elapsedRealtime, the base of the scheduled trigger time.
        long delay = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
        // The lower bound allows up to 60 s lost to the dropped seconds; the upper bound allows
        // the scheduler's jitter on top of 23 h.
        assertTrue(delay + " ms", delay > TimeUnit.HOURS.toMillis(23) - 60000
                && delay <= TimeUnit.HOURS.toMillis(23) + ScheduleDelayCalculator.MAX_JITTER_MS);
        assertEquals(LocationReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Delivers the PendingIntent; the main looper then runs the receiver.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        WakeUpTriggerEvent wakeUp = (WakeUpTriggerEvent) wakeUps.poll(5, TimeUnit.SECONDS);
        assertTrue(wakeUp.toMetadata().contains(new MatchAttribute("wake_up_trigger", "alarm")));
        assertTrue(wakeUp.toMetadata().contains(new MatchAttribute("wake_up_alarm_origin", "meaningful_time")));
    }

    @Test
    public void bootWipesTheAlarmHistoryOfTheBackOff() throws Exception {
        // An empty saved config leaves every setting at its default.
        EventBus bus = start("{}");
        // Two firings enter the history, boot wipes it, and one more follows.
        bus.post(new CustomActionEvent(ALARM, null));
        bus.post(new CustomActionEvent(ALARM, null));
        bus.post(new CustomActionEvent(Intent.ACTION_BOOT_COMPLETED, null));
        bus.post(new CustomActionEvent(ALARM, null));

        // One alarm in the history: the minimum interval, 5 min; the three alarms would give 10 min.
        bus.post(new MovingStateUpdateEvent(1, null, null));
        // The exact match means this alarm is scheduled with no jitter.
        assertEquals(TimeUnit.MINUTES.toMillis(5), awaitAlarm(app).getTriggerAtMs() - SystemClock.elapsedRealtime());
    }

    @Test
    public void eachFiredAlarmGivesAMovingStateFromTheNewFixAndArmsTheNext() throws Exception {
        PlayServicesStandIn.install(app);
        EventBus bus = start(app, "{}");
        bus.post(new MovingStateUpdateEvent(1, null, null));
        ScheduledAlarm alarm = awaitAlarm(app);
        BlockingQueue<Event> states = new LinkedBlockingQueue<>();
        // Subscribed after the first alarm is armed, so the state posted above is not collected.
        bus.subscribe(MovingStateUpdateEvent.class, new ListenerAdapter<>(new DefaultEventListener<Event>(
                new CellLocationTrackerTest.Requester(bus)) {
            @Override
            public void onEvent(Event event) {
                states.add(event);
            }
        }));
        for (int i = 1; i <= 3; i++) {
            // The clock is moved to the trigger time before the alarm fires.
            ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime()));
            shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
            // The device is at a new place, 1 km on, from before the main thread takes the alarm until the sample.
            Location fix = VisitManagerTest.fix(-23.5 + i / 100.0, -46.6, System.currentTimeMillis());
            MovingStateUpdateEvent state = null;
            for (int j = 0; j < 50 && state == null; j++) {
                // Sent again each round until a state comes back, at most 50 rounds of a 100 ms
                // poll.
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                state = (MovingStateUpdateEvent) states.poll(100, TimeUnit.MILLISECONDS);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull("no moving state at alarm " + i, state);
            // The state must carry this round's fix, not an earlier one.
            assertEquals(fix.getLatitude(), state.getCurrentFingerprint().getLocationData().getPoint().getLatitude(), 0);
            alarm = awaitAlarm(app);
        }
    }

    /**
     * Grants fine location and saves the config before start, so the started SDK reads both.
     */
    static EventBus start(Application app, String savedConfig) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationSdkJsonConfig config = new LocationSdkJsonConfig(app);
        config.parseFromJSON(new JSONObject(savedConfig));
        config.save(app);
        SdkStarter.start("k");
        return SdkRegistry.getEventBus();
    }

    private EventBus start(String savedConfig) throws Exception {
        EventBus bus = start(app, savedConfig);
        // Collects every WakeUpTriggerEvent and ignores errors.
        bus.subscribe(WakeUpTriggerEvent.class, new ListenerAttributes<Event>(null, "test", new EventHandler() {
            @Override
            public void handleEvent(Event event) {
                wakeUps.add(event);
            }

            @Override
            public void handleError(ErrorEvent event) {
            }
        }) {
        });
        return bus;
    }

    /** Waits for the predictor alarm. */
    static ScheduledAlarm awaitAlarm(Application app) throws InterruptedException {
        // Up to 100 tries of 50 ms, 5 s in all, matching on the intent's action.
        for (int i = 0; i < 100; i++) {
            for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                if (ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    return alarm;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no predictor alarm");
    }
}
