/*
 * Answers location requests from the event bus, either from the providers' last known fixes or by
 * starting a new fix, and forwards every fix that arrives to waiting listeners and to the
 * callback. register subscribes to GpsScanRequest and to a CustomActionEvent carrying a location,
 * requests passive updates and starts a LocationFetcher. requestLocation serves a cached best fix
 * when the last fix here is at most two seconds old and the request is not forced; otherwise it
 * queues the listener, arms a timeout and, in scan mode 1, asks the fetcher or the GPS and network
 * providers for a single update. Fixes from every source pass through onLocationChanged, which
 * rejects a repeat of the cached fix, publishes a GpsLocationEvent to all queued listeners and
 * clears the queue. The timer, pendingListeners, locationRequested and lastFixTime are shared by
 * these paths and reset in onStop.
 */
package com.nornera.android.location.visits;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.core.util.ThreadRunner;
import com.nornera.android.core.util.Timer;
import com.nornera.android.core.util.TimerCallback;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Service in charge of handling requests for fresh gps location
 */
public class LocationProvider extends BaseLocationService implements LocationListener
{
    public static final String TAG = Logger.getTag(LocationProvider.class);

    /**
     * A non-forced request at most this long after the last fix received here is served from last
     * known locations instead of a new fix.
     */
    private static final long FRESHNESS_MS = TimeUnit.SECONDS.toMillis(2);

    /**
     * When the GPS and network last fixes are further apart in time than this, the newer one wins;
     * otherwise the more accurate one does.
     */
    private static final long MAX_TIME_DIFF = TimeUnit.MINUTES.toMillis(2);

    /**
     * Interval for periodically track the user's last location
     */
    @VisibleForTesting
    static final long INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);

    private TimeProvider timeProvider;

    /**
     * One timer shared by all waiting listeners; cancelled by any fix, error or stop.
     */
    private Timer timeout;

    private AddressProvider callback;

    private ConfigProvider config;

    /**
     * Used only to flag mock locations in the published event.
     */
    private LocationValidator locationFilter;

    @VisibleForTesting
    protected LocationManagerWrapper locationSource;

    /**
     * A set, so the same adapter queued twice while a fix is pending is held once.
     */
    @VisibleForTesting
    Set<ListenerAdapter<GpsLocationEvent>> pendingListeners;

    @VisibleForTesting
    ListenerAdapter<GpsScanRequest> gpsScanRequestListener;

    @VisibleForTesting
    ListenerAdapter<CustomActionEvent> sdkEventListener;

    /**
     * True while a single-update request is outstanding; stops requestLocation from arming a new
     * timer and issuing another request. Cleared by any fix, the timeout or onStop.
     */
    @VisibleForTesting
    boolean locationRequested;

    /**
     * Holds the last accepted fix so an identical later fix can be rejected.
     */
    @VisibleForTesting
    LocationCache locationCache;

    @VisibleForTesting
    LocationFetcher locationRequester;

    @VisibleForTesting
    LocationFetcher.Listener requestCallback;

    /**
     * elapsedRealtime of the last accepted fix; 0 means none yet, which makes isLocationStale
     * return true.
     */
    private long lastFixTime;

    @VisibleForTesting
    LocationProvider(Builder builder)
    {
        super(builder.dispatcher);
        CoreContext.setContext(builder.context);

        pendingListeners = new HashSet<>();

        timeProvider = builder.timeProvider;
        callback = builder.callback;
        config = builder.config;
        locationSource = builder.locationManager;
        locationFilter = builder.locationFilter;

        gpsScanRequestListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handle((GpsScanRequest) event);
            }

            public void handle(GpsScanRequest event)
            {
                requestLocation(event.getListenerAttributes(), event.getScanMode(), event.isForcedScan());
            }
        });

        sdkEventListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handle((CustomActionEvent) event);
            }

            public void handle(CustomActionEvent event)
            {
                // Only events with this exact action are treated as location deliveries; all other
                // CustomActionEvents are ignored.
                if ("com.nornera.android.5RN8XU5GXB0Z0JTAMPL6".equals(event.getAction()))
                {
                    onSdkEvent(event);
                }
            }
        });

        locationCache = new LocationCache();
        locationRequester = new LocationFetcher(CoreContext.getContext());
        // Bridges the fetcher into the same state: success marks a request outstanding, errors go
        // to every waiting listener, and non-null locations go through onLocationChanged.
        requestCallback = new LocationFetcher.Listener()
        {
            @Override
            public void onLocationRequestSuccess()
            {
                locationRequested = true;
            }

            @Override
            public void onError(ServiceError error)
            {
                notifyListeners(error);
            }

            @Override
            public void onLocation(Location location)
            {
                if (location != null)
                {
                    onLocationChanged(location);
                }
            }

            @Override
            public void onAvailabilityChanged(boolean isAvailable)
            {
                // not handled
            }
        };
    }

    @Override
    public void register()
    {
        super.register();
        eventBus.subscribe(GpsScanRequest.class, gpsScanRequestListener);
        eventBus.subscribe(CustomActionEvent.class, sdkEventListener);

        if (locationSource.isAvailable())
        {
            // Passive updates deliver fixes obtained for other requesters into onLocationChanged,
            // on this service's handler thread, with INTERVAL_MS and 200.0 as the minimum time and
            // distance.
            locationSource.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, INTERVAL_MS, 200.0F, this, eventBus.getHandlerThread(getServiceName())
                    .getLooper());
        }

        locationRequester.setListener(requestCallback);
        // The fetcher's callbacks run on this service's looper.
        locationRequester.start(new ThreadRunner(eventBus.getLooper(getServiceName())));
    }

    @Override
    public void onStop()
    {
        // Queued listeners are dropped here without receiving an error.
        pendingListeners.clear();
        if (timeout != null)
        {
            timeout.cancel();
        }
        locationSource.removeUpdates(LocationProvider.this);
        locationRequester.stopLocationUpdates();
        eventBus.unsubscribe(GpsScanRequest.class, gpsScanRequestListener);
        eventBus.unsubscribe(CustomActionEvent.class, sdkEventListener);
        locationRequested = false;
        // With lastFixTime back at 0, the first request after a restart is stale and fetches a new
        // fix.
        lastFixTime = 0L;
        unregister();
    }

    @Override
    public void onStart()
    {
        // do nothing
    }

    @Override
    public void onPause()
    {
        // Only this object's registrations on locationSource are removed; the fetcher keeps
        // running.
        locationSource.removeUpdates(this);
    }

    /**
     * Handles a location delivered in the extras of a custom action event.
     *
     * @param event {@link CustomActionEvent}
     */
    private void onSdkEvent(@NonNull CustomActionEvent event)
    {
        Bundle extras = event.getExtras();
        if (extras != null)
        {
            // A missing key passes null into onLocationChanged; a value that is not a Location
            // throws ClassCastException here.
            onLocationChanged((Location) extras.get("location"));
        }
    }

    @Override
    public void onLocationChanged(final Location location)
    {
        runIfRunning(new Runnable()
        {
            @Override
            public void run()
            {
                if (timeout != null)
                {
                    timeout.cancel();
                }

                // A repeat of the cached fix is not delivered: listeners get a policy error, and
                // lastFixTime is left alone, so freshness still counts from the earlier fix.
                if (locationCache.isSameLocation(location))
                {
                    ServiceError error = ServiceError.systemPolicyError(5);
                    eventBus.publish(error, new HashSet<>(pendingListeners));
                    pendingListeners.clear();
                    locationRequested = false;
                }
                else
                {
                    // Captured before the reset so the event records whether a request was
                    // outstanding when this fix arrived.
                    boolean requested = locationRequested;

                    // Set before the null check, so even a null location counts as a fix for
                    // isLocationStale.
                    lastFixTime = SystemClock.elapsedRealtime();
                    locationRequested = false;

                    if (location != null)
                    {
                        // Location's copy constructor is used, so later changes to the caller's
                        // object do not alter the cached fix.
                        locationCache.setLocation(new Location(location));

                        boolean isMock = locationFilter.isMockLocation(location);
                        GpsLocationEvent gpsLocation = new GpsLocationEvent(location, requested, isMock);
                        eventBus.publish(gpsLocation, new HashSet<>(pendingListeners));
                        pendingListeners.clear();

                        callback.onResult(gpsLocation);
                    }
                    else
                    {
                        // A null location still clears locationRequested, so the next request may
                        // issue a new one.
                        ServiceError error = ServiceError.systemServiceError(5);
                        eventBus.publish(error, new HashSet<>(pendingListeners));
                        pendingListeners.clear();
                    }
                }
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // no op
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        // no op
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        // no op
    }

    private void requestLocation(ListenerAdapter<GpsLocationEvent> listenerAdapter, int scanMode, boolean isForced)
    {
        // Example: last fix at elapsed 10 000 ms and a request at 11 500 gives 1 500 ≤ 2 000, so
        // it is served from last known; at 12 500 it is stale and goes to the else branch.
        if (!isForced && !isLocationStale())
        {
            // for cached results
            Location location = getLastKnownLocation();

            // Null when neither provider has a last known location; the listener then gets an
            // error and is not queued.
            if (location != null)
            {
                boolean isMock = locationFilter.isMockLocation(location);
                GpsLocationEvent gpsLocation = new GpsLocationEvent(location, false, isMock);
                // Published with the requested flag false; neither lastFixTime nor locationCache
                // is updated on this path.
                eventBus.publish(gpsLocation, Collections.singletonList(listenerAdapter));
                callback.onResult(gpsLocation);
            }
            else
            {
                eventBus.publish(ServiceError.serviceUnavailable(5), Collections
                        .singletonList(listenerAdapter));
            }
        }
        else
        {
            // Queued even when a request is already outstanding; it then waits for that fix or the
            // running timeout.
            pendingListeners.add(listenerAdapter);

            if (!locationRequested)
            {
                TimerCallback timerCallback = new TimerCallback()
                {
                    @Override
                    public void onTimeout()
                    {
                        locationRequested = false;
                        notifyListeners(ServiceError.timeout(5));
                    }
                };

                if (timeout != null)
                {
                    timeout.cancel();
                }
                timeout = new Timer(eventBus.getHandlerThread(getServiceName()), timerCallback);
                timeout.start(getGpsScanTimeout());

                // Only scan mode 1 starts a new fix; other modes wait for a passive or
                // custom-event fix or the timeout, and fail at once only when location is off.
                if (scanMode == 1)
                {
                    // The fetcher is preferred; locationRequested is then set by its success
                    // callback, not here.
                    if (locationRequester.isAvailable() && locationSource.isLocationEnabled())
                    {
                        locationRequester.requestLocation();
                    }
                    else
                    {
                        if (locationSource.isLocationEnabled())
                        {
                            // GPS is used only when the config enables it; network is allowed
                            // unless the config disables it. The non-short-circuit | below makes
                            // the network request even when GPS already accepted.
                            boolean requested = isGpsAllowed()
                                    && locationSource.requestSingleUpdate(LocationManager.GPS_PROVIDER, LocationProvider.this, eventBus.getHandlerThread(getServiceName()).getLooper());
                            if (isNetworkAllowed())
                            {
                                requested = requested | locationSource.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, LocationProvider.this, eventBus.getHandlerThread(getServiceName()).getLooper());
                            }

                            if (requested) // Set as requested only if at least one provider accepted the request
                            {
                                locationRequested = true;
                            }
                            else
                            {
                                // Neither provider accepted, so locationRequested stays false and
                                // the next request tries again.
                                notifyListeners(ServiceError.serviceUnavailable(5));
                            }
                        }
                        else
                        {
                            notifyListeners(ServiceError.serviceUnavailable(5));
                        }

                    }
                }
                else if (!locationSource.isLocationEnabled())
                {
                    notifyListeners(ServiceError.serviceUnavailable(5));
                }
            }
        }
    }

    private void notifyListeners(ServiceError error)
    {
        // Cancelling first keeps the timer from firing a second error at a later queue.
        if (timeout != null)
        {
            timeout.cancel();
        }
        eventBus.publish(error, new HashSet<>(pendingListeners));
        pendingListeners.clear();
    }

    private Location getLastKnownLocation()
    {
        return pickBestLocation();
    }

    /**
     * Example: GPS fix at 0 with accuracy 5 and network fix at 3 min with accuracy 30 differ by
     * 180 000 ms > 120 000, so the newer network fix wins; with the network fix at 1 min, GPS wins
     * as more accurate. Equal accuracy picks network.
     */
    private Location pickBestLocation()
    {
        Location bestLocation;
        Location gpsLocation = locationSource.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationSource.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (gpsLocation != null && networkLocation != null)
        {
            long timeDiff = gpsLocation.getTime() - networkLocation.getTime();
            if (Math.abs(timeDiff) > MAX_TIME_DIFF)
            {
                boolean gpsIsMoreRecent = timeDiff > 0;
                bestLocation = gpsIsMoreRecent ? gpsLocation : networkLocation;
            }
            else
            {
                boolean gpsIsMoreAccurate = gpsLocation.getAccuracy() < networkLocation.getAccuracy();
                bestLocation = gpsIsMoreAccurate ? gpsLocation : networkLocation;
            }
        }
        else if (gpsLocation != null)
        {
            bestLocation = gpsLocation;
        }
        else
        {
            // Reached when only the network fix exists or neither does; null in the latter case.
            bestLocation = networkLocation;
        }

        return bestLocation;
    }

    @VisibleForTesting
    boolean isLocationStale()
    {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect freshness.
        return lastFixTime <= 0L || (SystemClock.elapsedRealtime() - lastFixTime) > FRESHNESS_MS;
    }

    @VisibleForTesting
    protected long getGpsScanTimeout()
    {
        // Used when no ScanConfig is available.
        long timeout = ScanConfig.DEFAULT_GPS_SCAN_TIMEOUT;
        ScanConfig scanConfig = config.getScanConfig();

        if (scanConfig != null)
        {
            timeout = scanConfig.getGpsScanTimeout();
        }

        return timeout;
    }

    private boolean isGpsAllowed()
    {
        // The GPS provider is not used unless a ScanConfig enables it.
        boolean allow = false;
        ScanConfig scanConfig = config.getScanConfig();

        if (scanConfig != null)
        {
            allow = scanConfig.isGpsProviderEnabled();
        }

        return allow;
    }

    private boolean isNetworkAllowed()
    {
        // The network provider is used by default when no ScanConfig exists.
        boolean allow = true;
        ScanConfig scanConfig = config.getScanConfig();

        if (scanConfig != null)
        {
            allow = scanConfig.isNetworkProviderEnabled();
        }

        return allow;
    }

    /**
     * Fields whose setters are not called stay null; locationManager, config, callback and
     * locationFilter are used without null checks.
     */
    public static class Builder
    {
        private Context context;

        private ConfigProvider config;

        private TimeProvider timeProvider;

        private AddressProvider callback;

        private LocationManagerWrapper locationManager;

        private EventBus dispatcher;

        private LocationValidator locationFilter;

        public Builder(Context context, EventBus dispatcher)
        {
            this.context = context;
            this.dispatcher = dispatcher;
        }

        public Builder setTimeProvider(TimeProvider timeProvider)
        {
            this.timeProvider = timeProvider;
            return this;
        }

        public Builder setCallback(AddressProvider callback)
        {
            this.callback = callback;
            return this;
        }

        public Builder setConfig(ConfigProvider config)
        {
            this.config = config;
            return this;
        }

        public Builder setLocationManager(LocationManagerWrapper locationManager)
        {
            this.locationManager = locationManager;
            return this;
        }

        public Builder setLocationFilter(LocationValidator locationFilter)
        {
            this.locationFilter = locationFilter;
            return this;
        }

        public LocationProvider build()
        {
            return new LocationProvider(this);
        }
    }
}
