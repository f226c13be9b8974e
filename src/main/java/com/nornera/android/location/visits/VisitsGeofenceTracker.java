/*
 * Requests single-geofence visit geofences around the device's latest known point by posting
 * GeofenceRequest events on the bus, and turns geofence triggers into WakeUpTriggerEvent posts.
 * Moving-state updates drive it. With a position, states 1 and 3 build a dwell geofence sized by
 * SpeedEstimator in dwell mode, and state 2 builds a predictor geofence in predictor mode. State 2
 * without a position asks for a GPS scan, whose fix leads to the same predictor geofence.
 * lastLocation and hasRecentVisit carry over between these paths, so config or limited-mode
 * changes can resend the last geofence, enlarged after a recent visit.
 */
package com.nornera.android.location.visits;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.AvailabilityChecker;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.location.InLocoOptions;
import com.nornera.android.location.geofencing.GeofencingUtils;

import java.util.Collections;

public class VisitsGeofenceTracker extends BaseLocationService
{

    // Constants
    private static final String TAG = Logger.getTag(VisitsGeofenceTracker.class);

    private ConfigProvider settings;
    private TimeProvider timeProvider;
    private AvailabilityChecker availabilityChecker;

    @VisibleForTesting
    AccuracySettings config;

    @VisibleForTesting
    VisitPreferences preferences;

    @VisibleForTesting
    SpeedEstimator speedEstimator;

    @VisibleForTesting
    ListenerAdapter<RequestListenerAttributes> requestSubscriber;

    @VisibleForTesting
    ListenerAdapter<GeofencingEventWrapper> visitSubscriber;

    @VisibleForTesting
    ListenerAdapter<GpsLocationEvent> gpsSubscriber;

    @VisibleForTesting
    ListenerAdapter<MovingStateUpdateEvent> movingStateSubscriber;

    @VisibleForTesting
    ListenerAdapter<WakeUpEvent> configSubscriber;

    @VisibleForTesting
    ListenerAdapter<LimitedModeEvent> limitedModeSubscriber;

    /**
     * The point of the last requested geofence. resendLastGeofence reuses it and onStop clears it.
     */
    @VisibleForTesting
    GeoPoint lastLocation;

    /**
     * Set by onVisit for a transition type 2 trigger while the last state is 2. The next
     * computeRadius reads it to double the radius, and requestGeofence then clears it.
     */
    @VisibleForTesting
    boolean hasRecentVisit;

    @VisibleForTesting
    VisitsGeofenceTracker(Builder builder)
    {
        super(builder.eventBus);

        CoreContext.setContext(builder.context);
        this.settings = builder.settings;
        this.timeProvider = builder.timeProvider;
        this.availabilityChecker = builder.availabilityChecker;
        // The config must be set before the SpeedEstimator, which keeps the same instance;
        // onConfigChanged replaces both together.
        this.config = loadConfig();
        // Preferences are built from the builder's context directly; the last moving state and the
        // stored radius are read from them later.
        this.preferences = new VisitPreferences(builder.context);
        this.speedEstimator = new SpeedEstimator(config);

        this.requestSubscriber = new ListenerAdapter<>(new ServiceEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleAttributes((RequestListenerAttributes) event);
            }

            public void handleAttributes(RequestListenerAttributes attrs)
            {

            }

            @Override
            public void onError(ServiceError error)
            {

            }
        });

        // This listener is not subscribed on the bus; it travels inside every GeofenceRequest, and
        // its triggers are handled only while the tracker may run.
        this.visitSubscriber = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleVisit((GeofencingEventWrapper) event);
            }

            public void handleVisit(GeofencingEventWrapper event)
            {
                if (canRun() && isGeofencingEnabled())
                {
                    onVisit(event);
                }
            }
        });

        // Attached to the GPS scan requests posted by handleActivity; each usable fix becomes a
        // predictor geofence.
        this.gpsSubscriber = new ListenerAdapter<>(new GpsScanListener(this)
        {
            @Override
            public void handleGpsEvent(GpsLocationEvent event)
            {
                if (canRun() && isGeofencingEnabled())
                {
                    onLocation(event.getLocation());
                }
            }

            @Override
            public void handleEvent(ServiceError error)
            {

            }
        });

        this.movingStateSubscriber = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleActivityEvent((MovingStateUpdateEvent) event);
            }

            public void handleActivityEvent(MovingStateUpdateEvent event)
            {
                if (canRun() && isGeofencingEnabled())
                {
                    handleActivity(event);
                }
            }
        });

        // Config updates are not gated, because onConfigChanged decides between resending and
        // pausing.
        this.configSubscriber = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleConfigUpdate((WakeUpEvent) event);
            }

            public void handleConfigUpdate(WakeUpEvent event)
            {
                onConfigChanged(((ConfigUpdateEvent) event).getSettings());
            }
        });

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
    }

    @Override
    public void register()
    {
        // Only three listeners join the bus here; the visit and GPS listeners reach their sources
        // through the requests that carry them.
        super.register();
        eventBus.subscribe(ConfigUpdateEvent.class, configSubscriber);
        eventBus.subscribe(MovingStateUpdateEvent.class, movingStateSubscriber);
        eventBus.subscribe(LimitedModeEvent.class, limitedModeSubscriber);
    }

    @Override
    public void onStart()
    {
        // With both modes off a stop request goes out first, and if the tracker can still run, the
        // type 1 request below follows it.
        if (!isDwellMode() && !isPredictorMode())
        {
            sendStopRequest();
        }

        if (canRun() && isGeofencingEnabled())
        {
            // This type 1 request carries the visit listener but no geofences.
            GeofenceRequest request = new GeofenceRequest.Builder()
                    .setEventType(1)
                    .setGeofencingListenerAttributes(visitSubscriber)
                    .build();

            eventBus.post(request);
        }
        else
        {
            onPause();
        }
    }

    @Override
    public void onStop()
    {
        eventBus.unsubscribe(MovingStateUpdateEvent.class, movingStateSubscriber);
        eventBus.unsubscribe(ConfigUpdateEvent.class, configSubscriber);
        eventBus.unsubscribe(LimitedModeEvent.class, limitedModeSubscriber);
        // Clearing these keeps resendLastGeofence from re-requesting a stale point, and keeps the
        // enlarged radius from carrying into the next start.
        lastLocation = null;
        hasRecentVisit = false;
        unregister();
    }

    @Override
    public void onPause()
    {
        sendStopRequest();
    }

    // Eventbus handling

    private void handleActivity(@NonNull MovingStateUpdateEvent event)
    {
        if (isStationary(event))
        {
            // no position known for this state, request a GPS scan instead
            eventBus.post(GpsScanRequest.create(gpsSubscriber));
        }
        else
        {
            LocationSample current = event.getCurrentFingerprint();
            // Missing data makes the handler return here without stopping the current geofence.
            if (current == null || current.getLocationData() == null)
            {
                return;
            }

            GeoPoint location = current.getLocationData().getPoint();
            if (location == null)
            {
                return;
            }

            // Any state with a position stops the current geofence first. Other states, or a
            // disabled mode, end there with nothing new requested; for example, state 4 only
            // stops.
            sendStopRequest();

            switch (event.getState())
            {
                case 1:
                case 3:
                    if (isDwellMode())
                    {
                        handleLocationChange(event.getPreviousFingerprint(), current);
                    }
                    break;
                case 2:
                    if (isPredictorMode())
                    {
                        requestGeofence(location);
                    }
                    break;
            }
        }
    }

    private void requestGeofence(@NonNull GeoPoint location)
    {
        // Remembered before the request so that resendLastGeofence can reuse this point.
        lastLocation = location;
        double radius = computeRadius();
        // Must follow computeRadius, which reads the flag to decide on doubling; clearing it
        // earlier would lose the enlargement.
        hasRecentVisit = false;

        GeofenceRecord geofence = buildGeofence(lastLocation.getLatitude(), lastLocation.getLongitude(), radius, false);
        GeofenceRequest request = new GeofenceRequest.Builder()
                .setEventType(1)
                .setRequestListenerAttributes(requestSubscriber)
                .setGeofencingListenerAttributes(visitSubscriber)
                .setGeofences(Collections.singletonList(geofence))
                .build();

        eventBus.post(request);
    }

    private void handleLocationChange(@Nullable LocationSample old, @NonNull LocationSample current)
    {
        // The estimate is posted for other listeners before the dwell geofence is built from its
        // radius.
        PredictedGeofenceEvent event = speedEstimator.estimate(old, current);
        eventBus.post(event);

        double radius = event.getGeofenceRadius();
        // The location data and point are non-null here because handleActivity returned early
        // otherwise.
        lastLocation = current.getLocationData().getPoint();

        GeofenceRecord geofence = buildGeofence(lastLocation.getLatitude(), lastLocation.getLongitude(), radius, true);
        GeofenceRequest request = new GeofenceRequest.Builder()
                .setEventType(1)
                .setRequestListenerAttributes(requestSubscriber)
                .setGeofencingListenerAttributes(visitSubscriber)
                .setGeofences(Collections.singletonList(geofence))
                .build();

        eventBus.post(request);
    }

    private void sendStopRequest()
    {
        // onPause, onStart and handleActivity all stop geofencing through this one type 2 request,
        // which carries no geofences.
        GeofenceRequest request = new GeofenceRequest.Builder()
                .setEventType(2)
                .setGeofencingListenerAttributes(visitSubscriber)
                .build();

        eventBus.post(request);
    }

    // Event Handlers

    @VisibleForTesting
    GeofenceRecord buildGeofence(double latitude, double longitude, double radius, boolean triggerDwell)
    {
        GeofenceRecord.Builder builder = GeofenceRecord.builder();
        // Type 2 with no loitering delay is the default. Dwell geofences use type 6 and take the
        // config's loitering delay narrowed to int.
        int transitionType = 2;
        if (triggerDwell)
        {
            transitionType = 6;
            builder.setLoiteringDelay((int) config.getLoiteringDelay());
        }

        // Separate ids keep dwell and predictor geofences apart. The expiration is counted on the
        // boot-relative elapsedRealtime clock, geofenceExpiration after now. The same type value
        // serves as transition, initial trigger and monitored transition.
        return builder.
                setGeofenceId(triggerDwell ? "visits_predictor_dwell_geofence_id" : "visits_predictor_geofence_id")
                .setLatitude(latitude)
                .setLongitude(longitude)
                .setRadius(radius)
                .setExpirationDate(SystemClock.elapsedRealtime() + config.getGeofenceExpiration())
                .setTransitionTypes(transitionType)
                .setInitialTrigger(transitionType)
                .setMonitoredTransition(transitionType)
                .setRespDelay(config.getResponsivenessDelay())
                .build();
    }

    /**
     * Example with predictor radius 100 and max 400: after successive recent visits the radius
     * goes 100, 200, 400 and then stays at 400. A stored radius of 0 or less restarts from 100,
     * and a request without a recent visit resets to 100. Each result is persisted, so the next
     * doubling starts from it.
     */
    private float computeRadius()
    {
        float radius;
        if (hasRecentVisit)
        {
            radius = preferences.getLastRadiusSize();
            radius = radius > 0 ? radius * 2 : config.getPredictorRadius();
            radius = Math.min(config.getMaxPredictorRadius(), radius);
        }
        else
        {
            radius = config.getPredictorRadius();
        }
        preferences.setLastRadiusSize(radius);
        return radius;
    }

    private boolean isStationary(@NonNull MovingStateUpdateEvent event)
    {
        // True only for state 2 with no sample or no location data; any other state returns false
        // even without a position.
        if (event.getState() == 2)
        {
            LocationSample location = event.getCurrentFingerprint();
            return location == null || location.getLocationData() == null;
        }
        return false;
    }

    private void onVisit(GeofencingEventWrapper event)
    {
        // Every visit posts a wake-up, whatever its transition type.
        WakeUpTriggerEvent wakeUpEvent = new WakeUpTriggerEvent("geofence", timeProvider.currentTimeMillis());
        eventBus.post(wakeUpEvent);

        // makes the next predictor geofence use a larger radius
        if (preferences.getLastState() == 2
                && event != null
                && event.getTransitionType() == 2)
        {
            hasRecentVisit = true;
        }
    }

    private void onLocation(Location location)
    {
        // A null fix is ignored. Only latitude and longitude are copied into the point.
        if (location != null)
        {
            GeoPoint point = new GeoPoint.Builder()
                    .setLatitude(location.getLatitude())
                    .setLongitude(location.getLongitude())
                    .build();
            requestGeofence(point);
        }
    }

    private void onConfigChanged(AccuracySettings config)
    {
        // An equal config changes nothing; a different one leads at once to a resend or a pause.
        if (!this.config.equals(config))
        {
            this.config = config;
            this.speedEstimator = new SpeedEstimator(config);

            if (canRun() && isGeofencingEnabled())
            {
                resendLastGeofence();
            }
            else
            {
                onPause();
            }
        }
    }

    // Re-requests the geofence around the last location if available
    private void resendLastGeofence()
    {
        // Only state 2 with a remembered point qualifies. The resend passes through computeRadius
        // again, so a pending recent visit doubles the radius once more and the flag is cleared.
        if (preferences.getLastState() == 2 && lastLocation != null)
        {
            requestGeofence(lastLocation);
        }
    }

    // Convenience methods

    @VisibleForTesting
    boolean isGeofencingEnabled()
    {
        return GeofencingUtils.isSupported(CoreContext.getContext());
    }

    @VisibleForTesting
    boolean isDwellMode()
    {
        return config.isDwellModeEnabled();
    }

    @VisibleForTesting
    boolean isPredictorMode()
    {
        return config.isPredictorModeEnabled();
    }

    @NonNull
    private AccuracySettings loadConfig()
    {
        // Falls back to a default AccuracySettings when the provider has none, so config is never
        // null; settings must be set on the Builder.
        AccuracySettings settings = this.settings.getAccuracySettings();
        return settings == null ? new AccuracySettings() : settings;
    }

    private boolean canRun()
    {
        // All four checks must hold; they are evaluated left to right and stop at the first false.
        return config.isEnabled()
                && availabilityChecker.isAvailable()
                && hasPermissions()
                && InLocoOptions.getInstance(CoreContext.getContext()).isBackgroundWakeupEnabled();
    }

    @VisibleForTesting
    boolean hasPermissions()
    {
        return LocationValidator.hasLocationPermission(CoreContext.getContext());
    }

    private void refresh()
    {
        // Like onConfigChanged without the equality check, so each limited-mode event resends or
        // pauses.
        if (canRun() && isGeofencingEnabled())
        {
            resendLastGeofence();
        }
        else
        {
            onPause();
        }
    }

    /**
     * settings is read in the constructor, availabilityChecker by every canRun check, and
     * timeProvider by onVisit, so all three need setting before build.
     */
    public static class Builder
    {
        private Context context;
        private EventBus eventBus;
        private ConfigProvider settings;
        private TimeProvider timeProvider;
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

        public Builder setAvailabilityChecker(AvailabilityChecker availabilityChecker)
        {
            this.availabilityChecker = availabilityChecker;
            return this;
        }

        public VisitsGeofenceTracker build()
        {
            return new VisitsGeofenceTracker(this);
        }
    }
}
