/*
 * Keeps two settings current, a VisitDetectionConfig for detection and an AccuracySettings for
 * prediction, persists them in VisitsModeStorage and announces each change on the event bus.
 * register restores the stored pair, replacing stale entries, and subscribes four listeners when
 * the feature is enabled and permission is granted. WiFi scans, geocode results and predicted
 * geofence events then run through the StrategyChain as origins 2, 3 and 4, while onResume applies
 * settings changes as origin 1. Mode requests are answered only to the requesting listener, and
 * onStop unsubscribes everything.
 */
package com.nornera.android.location.visits;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.PermissionChecker;
import com.nornera.android.core.util.TimeUtils;

public class VisitsDetector extends BaseLocationService
{

    private static final String TAG = Logger.getTag(VisitsDetector.class);
    /**
     * Four hours, 14,400,000 ms; restoreState passes it to TimeUtils.hasTimedOut when deciding
     * whether a stored mode is too old to reuse.
     */
    @VisibleForTesting
    static final long CACHE_MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(4);

    private ConfigProvider settings;
    private PermissionChecker permissions;

    @VisibleForTesting
    VisitsModeStorage store;
    @VisibleForTesting
    StrategyChain engine;

    @VisibleForTesting
    AccuracySettings predictionMode;
    @VisibleForTesting
    VisitDetectionConfig detectionMode;

    /**
     * True between registerListeners and onStop; onResume checks it so the listeners are not
     * subscribed twice.
     */
    @VisibleForTesting
    boolean listening;

    /**
     * Answers a mode request with the current value of whichever mode it asks for.
     */
    @VisibleForTesting
    ListenerAdapter<VisitsModeRequest> modeRequestListener;
    /**
     * Each of these three feeds its event into onEventUpdate with its own origin: 2 for WiFi
     * scans, 3 for geocode results, 4 for predicted geofence events.
     */
    @VisibleForTesting
    ListenerAdapter<WifiScanEvent> wifiScanListener;
    @VisibleForTesting
    ListenerAdapter<GeocodeResult> visitListener;
    @VisibleForTesting
    ListenerAdapter<PredictedGeofenceEvent> placeListener;

    public static class Builder
    {
        private Context context;
        private EventBus eventBus;
        private ConfigProvider settings;
        private PermissionChecker permissions;

        public Builder(Context context, EventBus eventBus) {
            this.context = context;
            this.eventBus = eventBus;
        }

        public Builder setSettings(ConfigProvider settings) {
            this.settings = settings;
            return this;
        }

        public Builder setPermissions(PermissionChecker permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * settings and permissions must be set before build: the constructor reads settings at
         * once and canDetect calls both, so leaving either null throws NullPointerException.
         */
        public VisitsDetector build()
        {
            return new VisitsDetector(this);
        }
    }

    private VisitsDetector(Builder builder) {
        super(builder.eventBus);
        CoreContext.setContext(builder.context);
        this.settings = builder.settings;
        this.permissions = builder.permissions;

        store = new VisitsModeStorage(builder.context);

        engine = new StrategyChain.Builder()
                .setStorage(store)
                .setPreferences(new VisitPreferences(builder.context))
                .setSettings(settings)
                .setContext(builder.context)
                .build();

        // These starting values come from settings or defaults; register replaces them through
        // restoreState.
        initDetectionMode();
        initPredictionMode();

        modeRequestListener = new ListenerAdapter<>(
                new DefaultEventListener(this)
                {
                    @Override
                    public void onEvent(Event event)
                    {
                        dispatchModeRequest((VisitsModeRequest) event);
                    }

                    public void dispatchModeRequest(VisitsModeRequest request) {
                        // Mode type 0 asks for the detection config; every other value gets the
                        // prediction settings.
                        if (request.getModeType() == 0) {
                            sendDetectionTo(request.getListenerAttributes());
                        } else {
                            sendPredictionTo(request.getListenerAttributes());
                        }
                    }
                });

        wifiScanListener = new ListenerAdapter<>(
                new DefaultEventListener(this)
                {
                    @Override
                    public void onEvent(Event event)
                    {
                        dispatchWifiScan((WifiScanEvent) event);
                    }

                    public void dispatchWifiScan(WifiScanEvent event) {
                        // Null events are ignored so onEventUpdate never receives one.
                        if (event != null) {
                            onEventUpdate(event, 2);
                        }
                    }
                });

        visitListener = new ListenerAdapter<>(
                new DefaultEventListener(this)
                {
                    @Override
                    public void onEvent(Event event)
                    {
                        dispatchVisit((GeocodeResult) event);
                    }

                    public void dispatchVisit(GeocodeResult event) {
                        if (event != null) {
                            onEventUpdate(event, 3);
                        }
                    }
                });

        placeListener = new ListenerAdapter<>(
                new DefaultEventListener(this)
                {
                    @Override
                    public void onEvent(Event event)
                    {
                        dispatchPlace((PredictedGeofenceEvent) event);
                    }

                    public void dispatchPlace(PredictedGeofenceEvent event) {
                        if (event != null) {
                            onEventUpdate(event, 4);
                        }
                    }
                });
    }

    @Override
    public void register() {
        // restoreState runs even when detection is not allowed, so the stored modes are already
        // current if permission arrives later and onResume subscribes.
        super.register();
        restoreState();
        if (canDetect()) {
            registerListeners();
        }
    }

    @Override
    public void onStart() {
        // Re-announces both modes to all subscribers when detection is allowed; it does not
        // subscribe the listeners.
        if (canDetect()) {
            publishState();
        }
    }

    /**
     * Subscribes the listeners if they are not subscribed yet, as when permission was denied at
     * register, then applies any settings change as an origin-1 update.
     */
    @Override
    public void onResume() {
        if (canDetect()) {
            if (!listening) {
                registerListeners();
                publishState();
            }
            // Running settings changes
            if (settings.getAccuracySettings() != null && settings.getVisitDetectionConfig() != null) {
                VisitDetectionConfig detectionMode = settings.getVisitDetectionConfig();
                AccuracySettings predictionMode = settings.getAccuracySettings();

                // With origin 1 the change is taken only if the stored origin is also 1, so a mode
                // last set by an event keeps precedence over settings.
                if (isNewDetection(detectionMode, 1)) {
                    this.detectionMode = detectionMode;
                    saveDetectionMode(this.detectionMode, 1, SystemClock.elapsedRealtime());
                    eventBus.post(new DetectionModeEvent(this.detectionMode));
                }
                if (isNewPrediction(predictionMode, 1)) {
                    this.predictionMode = predictionMode;
                    savePredictionMode(this.predictionMode, 1, SystemClock.elapsedRealtime());
                    eventBus.post(new ConfigUpdateEvent(this.predictionMode));
                }
            }
        }
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onStop() {
        // All four are unsubscribed before unregister, and listening is cleared so a later
        // onResume subscribes again.
        eventBus.unsubscribe(VisitsModeRequest.class, modeRequestListener);
        eventBus.unsubscribe(WifiScanEvent.class, wifiScanListener);
        eventBus.unsubscribe(GeocodeResult.class, visitListener);
        eventBus.unsubscribe(PredictedGeofenceEvent.class, placeListener);
        listening = false;
        unregister();
    }

    private void registerListeners() {
        eventBus.subscribe(VisitsModeRequest.class, modeRequestListener);
        eventBus.subscribe(WifiScanEvent.class, wifiScanListener);
        eventBus.subscribe(GeocodeResult.class, visitListener);
        eventBus.subscribe(PredictedGeofenceEvent.class, placeListener);
        listening = true;
    }

    private void publishState() {
        // Prediction is posted before detection; both are announced whether or not they changed.
        eventBus.post(new ConfigUpdateEvent(this.predictionMode));
        eventBus.post(new DetectionModeEvent(this.detectionMode));
    }

    private void restoreState() {
        this.detectionMode = store.getDetectionMode();
        this.predictionMode = store.getPredictionMode();

        // Change times are SystemClock.elapsedRealtime values, which restart from zero at boot, so
        // a time saved before a reboot can exceed the new now; a stored mode is reset when
        // TimeUtils finds its time timed out against CACHE_MAX_AGE_MILLIS or after now.
        long lastDetection = store.getLastChangeDetection();
        long lastPrediction = store.getLastChangePrediction();
        long now = SystemClock.elapsedRealtime();

        boolean invalidRebootDetection, invalidRebootPrediction;
        invalidRebootDetection = TimeUtils.hasTimedOut(lastDetection, now, CACHE_MAX_AGE_MILLIS)
                || TimeUtils.isAfter(lastDetection, now);
        invalidRebootPrediction = TimeUtils.hasTimedOut(lastPrediction, now, CACHE_MAX_AGE_MILLIS)
                || TimeUtils.isAfter(lastPrediction, now);

        // A reset takes the settings value or the default and stores it as origin 1, which lets
        // later settings changes in onResume apply again.
        if (this.detectionMode == null || invalidRebootDetection) {
            initDetectionMode();
            saveDetectionMode(this.detectionMode, 1, now);
        }
        if (this.predictionMode == null || invalidRebootPrediction) {
            initPredictionMode();
            savePredictionMode(this.predictionMode, 1, now);
        }
    }

    /**
     * postTo delivers to the requesting listener alone instead of every subscriber.
     */
    private void sendPredictionTo(ListenerAdapter<WakeUpEvent> originator) {
        eventBus.postTo(new ConfigUpdateEvent(this.predictionMode), Collections.singleton(originator));
    }

    private void sendDetectionTo(ListenerAdapter<WakeUpEvent> originator) {
        eventBus.postTo(new DetectionModeEvent(this.detectionMode), Collections.singleton(originator));
    }

    private void onEventUpdate(@NonNull Event event, int origin) {
        // The chain computes each candidate from the current value and the event; either may be
        // null, which the isNew checks refuse.
        VisitDetectionConfig detectionMode = engine.applyToVisitDetection(this.detectionMode, event);
        AccuracySettings predictionMode = engine.applyToAccuracy(this.predictionMode, event);

        // Detection and prediction are judged separately, so one event can change one, both or
        // neither.
        if (isNewDetection(detectionMode, origin)) {
            this.detectionMode = detectionMode;
            saveDetectionMode(this.detectionMode, origin, SystemClock.elapsedRealtime());
            eventBus.post(new DetectionModeEvent(this.detectionMode));
        }
        if (isNewPrediction(predictionMode, origin)) {
            this.predictionMode = predictionMode;
            savePredictionMode(this.predictionMode, origin, SystemClock.elapsedRealtime());
            eventBus.post(new ConfigUpdateEvent(this.predictionMode));
        }
    }

    /**
     * Mode, origin and time are written as three separate commits.
     */
    private void saveDetectionMode(VisitDetectionConfig detectionMode, int origin, long now) {
        store.setDetectionMode(detectionMode);
        store.setDetectionOrigin(origin);
        store.setLastChangeDetection(now);
    }

    private void savePredictionMode(AccuracySettings predictionMode, int origin, long now) {
        store.setPredictionMode(predictionMode);
        store.setPredictionOrigin(origin);
        store.setLastChangePrediction(now);
    }

    /**
     * A null candidate is never taken; with no current mode any non-null one is; otherwise the
     * origin must be allowed and the value must differ by equals. Example: with stored origin 3, a
     * settings update (origin 1) is refused, while a WiFi scan (origin 2) is accepted if its
     * config differs. The stored origin reads as 1 when none was saved.
     */
    private boolean isNewDetection(VisitDetectionConfig detectionMode, int origin) {
        int savedOrigin = store.getDetectionOrigin();
        boolean originAllowed = origin != 1 || savedOrigin == 1;
        return detectionMode != null && (this.detectionMode == null || (originAllowed && !this.detectionMode.equals(detectionMode)));
    }

    /**
     * Same rule as isNewDetection, using the prediction origin.
     */
    private boolean isNewPrediction(AccuracySettings predictionMode, int origin) {
        int savedOrigin = store.getPredictionOrigin();
        boolean originAllowed = origin != 1 || savedOrigin == 1;
        return predictionMode != null && (this.predictionMode == null || (originAllowed && !this.predictionMode.equals(predictionMode)));
    }

    private void initDetectionMode() {
        // Falls back to a default-built config when settings have none, so detectionMode is
        // non-null after this.
        this.detectionMode = settings.getVisitDetectionConfig() != null
                ? settings.getVisitDetectionConfig()
                : new VisitDetectionConfig.VisitDetectionConfigBuilder().build();
    }

    private void initPredictionMode() {
        this.predictionMode = settings.getAccuracySettings() != null
                ? settings.getAccuracySettings()
                : new AccuracySettings.Builder().build();
    }

    private boolean canDetect() {
        // A missing manager config counts as enabled; the permission check must pass either way.
        VisitsModeManagerConfig config = settings.getVisitsModeManagerConfig();
        return (config == null || config.isEnabled())
                && permissions.isGranted();
    }

}
