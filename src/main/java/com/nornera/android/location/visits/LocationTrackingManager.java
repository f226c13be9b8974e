/*
 * Turns bus events into activity-transition scan requests whose activity types come from
 * AccuracySettings. The constructor wires four listeners, register subscribes them to
 * MovingStateWakeUpEvent, MovingStateUpdateEvent, ScanEvent and LimitedModeEvent, and onStop
 * removes them before unregistering. Moving-state updates, wake-ups and limited-mode changes all
 * lead to onTransitionResult, which posts two ScanRequestEvents. When listening is not allowed,
 * they lead instead to scheduleAll, which posts one request over every type. A ScanEvent received
 * while listening is allowed becomes a WakeUpTriggerEvent tagged activity_transition.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.AvailabilityChecker;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.location.InLocoOptions;

import java.util.HashSet;
import java.util.Set;

public class LocationTrackingManager extends BaseLocationService {

    private static final String TAG = Logger.getTag(LocationTrackingManager.class);

    @VisibleForTesting
    ListenerAdapter<MovingStateUpdateEvent> movingStateListener;
    @VisibleForTesting
    ListenerAdapter<WakeUpEvent> wakeUpListener;
    @VisibleForTesting
    ListenerAdapter<ScanEvent> activityTransitionListener;
    @VisibleForTesting
    ListenerAdapter<LimitedModeEvent> limitedModeListener;

    private ConfigProvider config;
    @VisibleForTesting
    AccuracySettings accuracySettings;
    private VisitPreferences visitPreferences;
    private TimeProvider timeProvider;
    private AvailabilityChecker availabilityChecker;

    @VisibleForTesting
    LocationTrackingManager(Builder locationTrackerBuilder) {
        super(locationTrackerBuilder.eventBus);

        // Must run before VisitPreferences is created and before any shouldListen call, both of
        // which read the context back from CoreContext.
        CoreContext.setContext(locationTrackerBuilder.context);

        // The Builder gives config, timeProvider and availabilityChecker no defaults; config is
        // read at once by loadSettings, so it must be set before build.
        this.config = locationTrackerBuilder.config;
        this.timeProvider = locationTrackerBuilder.timeProvider;
        this.availabilityChecker = locationTrackerBuilder.availabilityChecker;
        this.visitPreferences = new VisitPreferences(CoreContext.getContext());
        this.accuracySettings = loadSettings();

        movingStateListener = new ListenerAdapter<>(new DefaultEventListener(this) {
            @Override
            public void onEvent(com.nornera.android.core.private_.Event event) {
                onMovingStateUpdate((MovingStateUpdateEvent) event);
            }

            public void onMovingStateUpdate(MovingStateUpdateEvent movingStateUpdate) {
                // Moving-state updates rearm the scans only while shouldListen holds.
                if (shouldListen()) {
                    onTransitionResult(movingStateUpdate.getState());
                }
            }
        });

        wakeUpListener = new ListenerAdapter<>(new DefaultEventListener(this) {
            @Override
            public void onEvent(com.nornera.android.core.private_.Event event) {
                onWakeUp((WakeUpEvent) event);
            }

            public void onWakeUp(WakeUpEvent wakeUpEvent) {
                // Casts each event to MovingStateWakeUpEvent, the class it is subscribed under in
                // register; unlike the other listeners it does not check shouldListen.
                onTransitionResult(((MovingStateWakeUpEvent) wakeUpEvent).getMovingState());
            }
        });

        // Also set as the listener on every ScanRequestEvent built by scheduleDetection.
        activityTransitionListener = new ListenerAdapter<>(new DefaultEventListener(this) {
            @Override
            public void onEvent(com.nornera.android.core.private_.Event event) {
                onActivityTransition((ScanEvent) event);
            }

            public void onActivityTransition(ScanEvent activityEvent) {
                if (shouldListen()) {
                    // Stamped with the injected TimeProvider's current time.
                    eventBus.post(new WakeUpTriggerEvent("activity_transition",
                            timeProvider.currentTimeMillis()));
                }
            }
        });

        limitedModeListener = new ListenerAdapter<>(new DefaultEventListener(this) {
            @Override
            public void onEvent(com.nornera.android.core.private_.Event event) {
                onLimitedMode((LimitedModeEvent) event);
            }

            public void onLimitedMode(LimitedModeEvent limitedModeEvent) {
                onDataChanged();
            }
        });
    }

    @Override
    public void register() {
        // super.register runs first, then the four subscriptions, which onStop removes in the same
        // order before calling unregister.
        super.register();
        eventBus.subscribe(MovingStateWakeUpEvent.class, wakeUpListener);
        eventBus.subscribe(MovingStateUpdateEvent.class, movingStateListener);
        eventBus.subscribe(ScanEvent.class, activityTransitionListener);
        eventBus.subscribe(LimitedModeEvent.class, limitedModeListener);
    }

    @Override
    public void onStart() {
        // When listening is not allowed at start, falls back to onPause, which asks for one scan
        // over the union of moving and still types.
        if (!shouldListen()) {
            onPause();
        }
    }

    @Override
    public void onStop() {
        eventBus.unsubscribe(MovingStateWakeUpEvent.class, wakeUpListener);
        eventBus.unsubscribe(MovingStateUpdateEvent.class, movingStateListener);
        eventBus.unsubscribe(ScanEvent.class, activityTransitionListener);
        eventBus.unsubscribe(LimitedModeEvent.class, limitedModeListener);
        unregister();
    }

    @Override
    public void onPause() {
        scheduleAll();
    }

    private void onTransitionResult(int lastState) {
        // Nothing happens when activity transitions are disabled or lastState is not 1, 2 or 3.
        // States 1 and 3 send moving types with transition 2 and still types with transition 1.
        // State 2 swaps the sets, so lastState 2 sends still types with transition 2.
        if (accuracySettings.isActivityTransitionEnabled()) {
            switch (lastState) {
                case 1:
                case 3:
                    scheduleDetection(2, accuracySettings.getMovingActivityTypes());
                    scheduleDetection(1, accuracySettings.getStillActivityTypes());
                    break;
                case 2:
                    scheduleDetection(2, accuracySettings.getStillActivityTypes());
                    scheduleDetection(1, accuracySettings.getMovingActivityTypes());
                    break;
            }
        }
    }

    private void scheduleDetection(int transition, Set<ActivityTransition> transitionTypes) {
        ScanRequestEvent request = new ScanRequestEvent.Builder(transition)
                .setActivityTypes(transitionTypes)
                .setListener(activityTransitionListener)
                .build();

        eventBus.post(request);
    }

    private boolean shouldListen() {
        // All four checks must pass; the && chain stops at the first false, so the permission
        // lookup and the options lookup run only when the earlier checks pass.
        return accuracySettings.isTrackingEnabled()
                && availabilityChecker.isAvailable()
                && isLocationAvailable()
                && InLocoOptions.getInstance(CoreContext.getContext()).isBackgroundWakeupEnabled();
    }

    @VisibleForTesting
    boolean isLocationAvailable() {
        return LocationValidator.hasLocationPermission(CoreContext.getContext());
    }

    @NonNull
    private AccuracySettings loadSettings() {
        AccuracySettings settings = config.getAccuracySettings();
        // Falls back to a default AccuracySettings when the config has none, keeping
        // accuracySettings non-null for every later call.
        return settings != null ? settings : new AccuracySettings();
    }

    private void onSettingsChanged(AccuracySettings newSettings) {
        // Acts only when the new settings differ by equals. It then stores them and either rearms
        // from the stored last state or falls back to onPause.
        if (!accuracySettings.equals(newSettings)) {
            accuracySettings = newSettings;
            if (shouldListen()) {
                onTransitionResult(visitPreferences.getLastState());
            } else {
                onPause();
            }
        }
    }

    private void onDataChanged() {
        // Same branch as onSettingsChanged without the comparison; limited-mode events arrive
        // here.
        if (shouldListen()) {
            onTransitionResult(visitPreferences.getLastState());
        } else {
            onPause();
        }
    }

    private void scheduleAll() {
        // Copies the moving set into a new HashSet so adding the still types leaves the settings'
        // own set untouched; duplicates collapse, e.g. {A,B} plus {B,C} gives {A,B,C}.
        Set<ActivityTransition> all = new HashSet<>(accuracySettings.getMovingActivityTypes());
        all.addAll(accuracySettings.getStillActivityTypes());
        scheduleDetection(2, all);
    }

    public static class Builder {
        private EventBus eventBus;
        private ConfigProvider config;
        private TimeProvider timeProvider;
        private AvailabilityChecker availabilityChecker;

        private Context context;

        /**
         * Only context and eventBus are taken here; the other three dependencies come through the
         * chained setters.
         */
        public Builder(Context context, EventBus eventBus) {
            this.context = context;
            this.eventBus = eventBus;
        }

        public Builder setConfig(ConfigProvider config) {
            this.config = config;
            return this;
        }

        public Builder setTimeProvider(TimeProvider timeProvider) {
            this.timeProvider = timeProvider;
            return this;
        }

        public Builder setAvailabilityChecker(AvailabilityChecker availabilityChecker) {
            this.availabilityChecker = availabilityChecker;
            return this;
        }

        public LocationTrackingManager build() {
            return new LocationTrackingManager(this);
        }
    }

}
