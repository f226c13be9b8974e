/*
 * Schedules a repeating wake-up alarm whose delay backs off as fired alarms accumulate, and turns
 * fired alarms, boot and recovery broadcasts into WakeUpTriggerEvent posts. Four bus listeners
 * drive it: custom actions go to handleIntent, moving-state updates go to handleMovingState, and
 * config or limited-mode events re-run the last moving state or pause. The times of fired alarms
 * live in a queue ordered oldest first and mirrored into VisitPreferences. computeDelay reads the
 * queue's size and oldest entry to pick a linear, exponential or window-end delay, clamped to the
 * configured minimum and maximum intervals. register both subscribes the listeners and swaps in
 * the persisted queue.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.AlarmController;
import com.nornera.android.core.private_.AlarmRequest;
import com.nornera.android.core.private_.AvailabilityChecker;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.location.InLocoOptions;
import com.nornera.android.location.IntentComponent;
import com.nornera.android.location.LocationReceiver;

import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class PredictorAlarmScheduler extends BaseLocationService
{

    // Constants
    private static final String TAG = Logger.getTag(PredictorAlarmScheduler.class);
    /**
     * Thirty minutes (1,800,000 ms), handed to every alarm request as its delivery window.
     */
    @VisibleForTesting
    static final long WINDOW_MS = TimeUnit.MINUTES.toMillis(30);

    private TimeProvider timeProvider;
    private AlarmController alarmManager;
    private ConfigProvider settings;
    private AvailabilityChecker availabilityChecker;

    @VisibleForTesting
    AccuracySettings config;

    @VisibleForTesting
    VisitPreferences preferences;

    @VisibleForTesting
    ScheduleDelayCalculator intervalCalculator;

    @VisibleForTesting
    ListenerAdapter<CustomActionEvent> actionSubscriber;

    @VisibleForTesting
    ListenerAdapter<MovingStateUpdateEvent> movingStateSubscriber;

    @VisibleForTesting
    ListenerAdapter<WakeUpEvent> configSubscriber;

    @VisibleForTesting
    ListenerAdapter<LimitedModeEvent> limitedModeSubscriber;

    /**
     * Min-heap of fired-alarm times in milliseconds, so peek and poll give the oldest entry.
     * pruneTimestamps and the window-end branch of computeDelay rely on that order.
     */
    @VisibleForTesting
    @NonNull
    Queue<Long> timestamps;

    @VisibleForTesting
    PredictorAlarmScheduler(Builder builder)
    {
        super(builder.eventBus);
        // The context is stored globally before anything below reads CoreContext.getContext();
        // VisitPreferences and isEnabled both depend on it.
        CoreContext.setContext(builder.context);
        this.timeProvider = builder.timeProvider;
        this.alarmManager = builder.alarmManager;
        this.settings = builder.settings;
        this.availabilityChecker = builder.availabilityChecker;
        // Config is loaded before the calculator because the calculator is built from its schedule
        // settings.
        this.config = loadConfig();
        this.preferences = new VisitPreferences(CoreContext.getContext());
        this.intervalCalculator = new ScheduleDelayCalculator(config.getScheduleSettings());

        // Custom actions are acted on only while isEnabled holds; otherwise they are dropped.
        this.actionSubscriber = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleAction((CustomActionEvent) event);
            }

            public void handleAction(CustomActionEvent event)
            {
                if (isEnabled())
                {
                    handleIntent(event.getAction());
                }
            }
        });

        this.movingStateSubscriber = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleState((MovingStateUpdateEvent) event);
            }

            public void handleState(MovingStateUpdateEvent event)
            {
                if (isEnabled())
                {
                    handleMovingState(event.getState());
                }
            }
        });

        // Config updates are handled even while the scheduler is disabled, because onConfigChanged
        // itself decides whether to resume or pause.
        this.configSubscriber = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleWakeUp((WakeUpEvent) event);
            }

            public void handleWakeUp(WakeUpEvent event)
            {
                onConfigChanged(((ConfigUpdateEvent) event).getSettings());
            }
        });

        // Any limited-mode event, whatever it carries, triggers a full refresh.
        this.limitedModeSubscriber = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleLimitedMode((LimitedModeEvent) event);
            }

            public void handleLimitedMode(LimitedModeEvent event)
            {
                refresh();
            }
        });

        // PriorityQueue rejects an initial capacity below 1 with IllegalArgumentException, so
        // maxAlarmCount must be at least 1.
        this.timestamps = new PriorityQueue<>(config.getMaxAlarmCount());
    }

    @Override
    public void register()
    {
        super.register();
        eventBus.subscribe(ConfigUpdateEvent.class, configSubscriber);
        eventBus.subscribe(CustomActionEvent.class, actionSubscriber);
        eventBus.subscribe(MovingStateUpdateEvent.class, movingStateSubscriber);
        eventBus.subscribe(LimitedModeEvent.class, limitedModeSubscriber);
        // Replaces the empty queue built in the constructor with the persisted history, so
        // back-off continues across restarts.
        timestamps = preferences.getAlarmQueue();
    }

    @Override
    public void onStart()
    {
        eventBus.post(new VisitsModeRequest(1, configSubscriber));
        // Alarm 6 is cancelled on every start. Alarm 5, the one this class schedules, is cancelled
        // here only through onPause when the scheduler is disabled.
        alarmManager.cancel(6);

        if (!isEnabled())
        {
            onPause();
        }
    }

    @Override
    public void onStop()
    {
        eventBus.unsubscribe(CustomActionEvent.class, actionSubscriber);
        eventBus.unsubscribe(MovingStateUpdateEvent.class, movingStateSubscriber);
        eventBus.unsubscribe(ConfigUpdateEvent.class, configSubscriber);
        eventBus.unsubscribe(LimitedModeEvent.class, limitedModeSubscriber);
        // Only the in-memory queue is cleared; the persisted queue stays and is reloaded by the
        // next register.
        timestamps.clear();
        unregister();
    }

    @Override
    public void onPause()
    {
        // Cancels alarm 5, the id scheduleAlarm uses, and alarm 6. The stored origin is cleared as
        // well, because it belongs to the alarm being cancelled.
        alarmManager.cancel(5);
        alarmManager.cancel(6);
        preferences.clearLastAlarmOrigin();
    }

    // Event Handlers

    private void onConfigChanged(AccuracySettings config)
    {
        // An equal config is ignored, so repeated identical updates don't reschedule. A changed
        // config re-runs the last moving state, so the new intervals take effect at once.
        if (!this.config.equals(config))
        {
            this.config = config;
            if (isEnabled())
            {
                handleMovingState(preferences.getLastState());
            }
            else
            {
                onPause();
            }
        }
    }

    private void handleIntent(String action)
    {
        if (action == null)
        {
            return;
        }

        // Any action not matched below keeps origin "unknown", and nothing is posted.
        String origin = "unknown";
        String originDetail = null;
        // The posted event uses timeProvider's time, while the alarm time recorded below is taken
        // from the system clock.
        long timestamp = timeProvider.currentTimeMillis();
        switch (action)
        {
            case "com.nornera.android.TZFJN0TP8SSVZ739B3I5":
                origin = "recovery_alarm";
                // Recovery and boot wipe the alarm history, in memory and persisted.
                clearAlarmHistory();
                break;
            case "android.intent.action.BOOT_COMPLETED":
                origin = "boot_completed";
                clearAlarmHistory();
                break;
            case "com.nornera.android.YX7U1M9MF8KLAKRJMY7A":
                origin = "alarm";
                // Reads the origin that was stored when this alarm was scheduled, "predictor" or
                // "meaningful_time".
                originDetail = preferences.getLastAlarmOrigin();
                // Each fired alarm prunes the queue and persists it again, so the stored history
                // matches memory after every alarm.
                recordTimestamp(System.currentTimeMillis());
                break;
        }

        if (!origin.equals("unknown"))
        {
            WakeUpTriggerEvent event = new WakeUpTriggerEvent(origin, timestamp, originDetail);
            eventBus.post(event);
        }
    }

    private void handleMovingState(int movingState)
    {
        // States 1 and 3 continue the back-off sequence from the current history. States 2 and 4
        // wipe the history and use the schedule calculator instead. Any other state does nothing.
        switch (movingState)
        {
            case 1:
            case 3:
                // Stored before scheduling, so the alarm reports "predictor" as its origin detail
                // when it fires.
                preferences.setLastAlarmOrigin("predictor");
                scheduleAlarm(computeDelay());
                break;
            case 2:
            case 4:
                reschedule();
                break;
        }
    }

    // Convenience methods

    private void clearAlarmHistory()
    {
        timestamps.clear();
        preferences.clearAlarmQueue();
    }

    /**
     * All four checks must pass; they run left to right and stop at the first false.
     */
    private boolean isEnabled()
    {
        return config.isEnabled()
                && availabilityChecker.isAvailable()
                && isServiceAvailable()
                && InLocoOptions.getInstance(CoreContext.getContext()).isBackgroundWakeupEnabled();
    }

    @NonNull
    private AccuracySettings loadConfig()
    {
        AccuracySettings settings = this.settings.getAccuracySettings();
        return settings == null ? new AccuracySettings() : settings;
    }

    @VisibleForTesting
    boolean isServiceAvailable()
    {
        return LocationValidator.hasLocationPermission(CoreContext.getContext());
    }

    // Predictor

    private void recordTimestamp(long timestamp)
    {
        pruneTimestamps();
        timestamps.add(timestamp);
        preferences.setAlarmQueue(timestamps);
    }

    /**
     * Example with min 60,000 ms, max 3,600,000 ms, threshold 4 and max count 10. Zero or one
     * recorded alarms give 60,000 ms, and two give 120,000 ms in a non-zero back-off mode. Five
     * give 60,000 × 2^2 = 240,000 ms. Ten give the time until the oldest entry is one max interval
     * old, for example 600,000 ms if it fired 50 minutes ago.
     */
    private long computeDelay()
    {
        long delay;
        int size = timestamps.size();
        if (size >= config.getMaxAlarmCount()) // end of time window, reschedule
        {
            // Waits until the oldest recorded alarm leaves the window. If that moment has already
            // passed, the result is negative and the clamp below raises it to the minimum.
            delay = timestamps.peek() + config.getMaxAlarmInterval() - System.currentTimeMillis();
        }
        else
        {
            int threshold = config.getBackOffThreshold();
            if (size >= threshold) // apply exponential back-off
            {
                delay = exponentialDelay(size, threshold);
            }
            else // linear back-off
            {
                delay = linearDelay(size);
            }
        }

        // Clamps the delay to [min, max]. If min exceeds max, min wins because it is applied last.
        return Math.max(Math.min(config.getMaxAlarmInterval(), delay), config.getMinAlarmInterval());
    }

    private long exponentialDelay(int pollCounter, int backOffThreshold)
    {
        // At a size equal to the threshold the exponent is 1, so the first exponential step is
        // twice the minimum. This branch only runs while the size is below maxAlarmCount, which
        // bounds the exponent.
        return config.getMinAlarmInterval() * (long) Math.pow(2, pollCounter - backOffThreshold + 1);
    }

    private long linearDelay(int pollCounter)
    {
        // A counter of 0 is treated as 1, so in multiplying mode the first delay is the minimum
        // interval rather than zero.
        int multiplier = pollCounter <= 0 ? 1 : pollCounter;
        // Back-off mode 0 keeps every delay at the minimum; any other mode multiplies the minimum
        // by the count.
        return config.getBackOffMode() == 0 ? config.getMinAlarmInterval() : multiplier * config.getMinAlarmInterval();
    }

    /**
     * Clamps the calculator's delay to the configured range. Here max is applied last, so max wins
     * if min exceeds max.
     */
    private long computeInterval()
    {
        long delay = intervalCalculator.getNextDelay();
        return Math.min(config.getMaxAlarmInterval(), Math.max(config.getMinAlarmInterval(), delay));
    }

    private void pruneTimestamps()
    {
        // Because the head is always the oldest entry, the loop can stop at the first entry still
        // inside the window. For example, with a one-hour max interval, entries older than now
        // minus 3,600,000 ms are dropped.
        while (!timestamps.isEmpty() && isExpired(timestamps.peek()))
        {
            timestamps.poll();
        }
    }

    private boolean isExpired(long timestamp)
    {
        return timestamp < System.currentTimeMillis() - config.getMaxAlarmInterval();
    }

    /**
     * Always uses id 5, the id that onPause and reschedule cancel. The action is the one
     * handleIntent treats as a fired alarm, which records the alarm's time.
     */
    private void scheduleAlarm(long delay)
    {
        AlarmRequest request = new AlarmRequest.Builder()
                .setId(5)
                .setAction("com.nornera.android.YX7U1M9MF8KLAKRJMY7A")
                .setIntent(IntentComponent.forAction("com.nornera.android.YX7U1M9MF8KLAKRJMY7A"))
                .setWindow(WINDOW_MS)
                .setDelay(delay)
                .setReceiver(LocationReceiver.class)
                .setType(alarmType())
                .build();
        alarmManager.schedule(request);
    }

    private int alarmType()
    {
        return !config.isAlarmWakeupEnabled() ? 1 : 0;
    }

    private void reschedule()
    {
        // Drops the history in memory and in preferences before scheduling. The next state 1 or 3
        // therefore restarts back-off from an empty queue, giving the minimum interval.
        timestamps = new PriorityQueue<>(config.getMaxAlarmCount());
        alarmManager.cancel(5);
        preferences.clearAlarmQueue();

        long delay = computeInterval();
        // The origin is "predictor" only when the clamped delay equals the max interval. With a
        // max of 3,600,000 ms, a calculator value of 7,200,000 clamps to the max and gives
        // "predictor", while 900,000 gives "meaningful_time".
        preferences.setLastAlarmOrigin(delay == config.getMaxAlarmInterval() ?
                "predictor" :
                "meaningful_time");
        scheduleAlarm(delay);
    }

    /**
     * Same decision as onConfigChanged but without the equality check, so every limited-mode event
     * re-runs the last state or pauses.
     */
    private void refresh()
    {
        if (isEnabled())
        {
            handleMovingState(preferences.getLastState());
        }
        else
        {
            onPause();
        }
    }

    /**
     * Every setter can be skipped, but settings is read in the constructor. alarmManager,
     * availabilityChecker and timeProvider are used by onStart, isEnabled and handleIntent, so all
     * four need setting before build.
     */
    public static class Builder
    {
        private Context context;
        private EventBus eventBus;
        private ConfigProvider settings;
        private TimeProvider timeProvider;
        private AlarmController alarmManager;
        private AvailabilityChecker availabilityChecker;

        public Builder(Context context, EventBus eventBus)
        {
            this.context = context;
            this.eventBus = eventBus;
        }

        public Builder setSettings(ConfigProvider settings)
        {
            this.settings = settings;
            return this;
        }

        public Builder setTimeProvider(TimeProvider timeProvider)
        {
            this.timeProvider = timeProvider;
            return this;
        }

        public Builder setAlarmManager(AlarmController alarmManager)
        {
            this.alarmManager = alarmManager;
            return this;
        }

        public Builder setAvailabilityChecker(AvailabilityChecker availabilityChecker)
        {
            this.availabilityChecker = availabilityChecker;
            return this;
        }

        public PredictorAlarmScheduler build()
        {
            return new PredictorAlarmScheduler(this);
        }
    }
}
