/*
 * Decides from the device's position whether limited mode applies. The first GPS location received
 * while none is held is reverse-geocoded on a background pool, and its country code is checked
 * against the configured limited countries. When the outcome changes, it is persisted through
 * LimitedModeManager, posted as a LimitedModeEvent and pushed to the privacy manager; only a
 * switch out of limited mode reports the location and address. lastLocation gates both new lookups
 * and the applying of results, while pendingLookups lets onStop put off unregistering until
 * in-flight lookups finish. Events arrive only after register has subscribed the listener.
 */
package com.nornera.android.location.visits;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.ErrorCallback;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.PrivacyConfig;
import com.nornera.android.core.private_.PrivacyManager;
import com.nornera.android.core.private_.SuccessCallback;
import com.nornera.android.core.private_.TaskCallable;
import com.nornera.android.core.private_.TaskManager;
import com.nornera.android.core.private_.ThreadPools;
import com.nornera.android.location.LocationFetcher;
import com.nornera.android.location.models.SerializableAddress;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is responsible to monitor the location updates from GPS and performing geocoding to
 * find the coordinates country code. The country code is then mapped to determine if the sdk is in
 * limited data collection mode for that location.
 */
public class LocationLimitedModeController extends BaseLocationService {

    private static final String TAG = Logger.getTag(LocationLimitedModeController.class);

    private LocationFetcher geocoder;

    private AddressProvider eventReporter;

    private ConfigProvider configProvider;

    @VisibleForTesting
    LimitedModeManager limitedModeManager;

    @VisibleForTesting
    ListenerAdapter<GpsLocationEvent> locationListener;

    @VisibleForTesting
    Location lastLocation;

    /**
     * This is an in-memory copy of the persisted flag, loaded in register and compared against
     * each new result. Until register runs it holds false.
     */
    @VisibleForTesting
    boolean limited;

    private PrivacyManager limitedModeStore;

    /**
     * Counts geocoding tasks started but not yet finished. It is raised in reverseGeocode and
     * lowered in onLookupFinished, and the stop paths check it before unregistering.
     */
    private AtomicInteger pendingLookups;

    private LocationLimitedModeController(LocationLimitedModeControllerBuilder builder) {
        super(builder.eventBus);
        CoreContext.setContext(builder.context);
        pendingLookups = new AtomicInteger();
        limitedModeManager = new LimitedModeManager(builder.context);
        geocoder = builder.geocoder;
        eventReporter = builder.eventReporter;
        configProvider = builder.configProvider;
        limitedModeStore = builder.limitedModeStore;
        // GPS fixes are forwarded to onLocationUpdate, and ServiceError events are ignored.
        locationListener = new ListenerAdapter<>(new GpsScanListener(this) {
            @Override
            public void handleGpsEvent(GpsLocationEvent locationEvent) {
                onLocationUpdate(locationEvent.getLocation());
            }

            @Override
            public void handleEvent(ServiceError serviceError) {
            }
        });
    }

    @Override
    public void register() {
        super.register();
        eventBus.subscribe(GpsLocationEvent.class, locationListener);
        // The persisted flag is read after subscribing, so the first result counts as a change
        // only if it differs from what was stored earlier.
        limited = limitedModeManager.isLimitedMode();
    }

    @Override
    public void onStart() {}

    @Override
    public void onResume() {
        // A scan is requested only when no location is held yet. A location that is already held
        // means a lookup has already been started.
        if (lastLocation == null) {
            eventBus.post(GpsScanRequest.create(locationListener));
        }
    }

    @Override
    public void onPause() {}

    @Override
    public void onStop() {
        // Clearing lastLocation first makes any address that resolves after the stop be dropped by
        // the null check in onAddressResolved.
        lastLocation = null;
        eventBus.unsubscribe(GpsLocationEvent.class, locationListener);
        // With lookups still running, unregistering is left to onLookupFinished once the count
        // reaches zero.
        if (pendingLookups.get() == 0) {
            lastLocation = null;
            unregister();
        }
    }

    private void onLookupFinished() {
        // Only the decrement that reaches zero posts the check. For example, with 1 pending the
        // decrement gives 0 and the task is posted; with 2 pending it gives 1 and nothing happens.
        // The posted task unregisters only if the service is stopped by then.
        if (pendingLookups.decrementAndGet() == 0) {
            postTask(new Runnable() {
                @Override
                public void run() {
                    if (isStopped()) {
                        lastLocation = null;
                        unregister();
                    }
                }
            });
        }
    }

    private void onLocationUpdate(Location location) {
        // Only the first non-null fix is used. Later fixes are ignored until lastLocation is
        // cleared in onStop, so at most one lookup starts per held location.
        if (location != null && lastLocation == null) {
            lastLocation = location;
            reverseGeocode(location);
        }
    }

    private void reverseGeocode(@NonNull final Location location) {
        // The counter is raised before the task starts, so onStop cannot see zero while this
        // lookup is in flight.
        pendingLookups.incrementAndGet();
        TaskManager.newTask()
            .executeOn(ThreadPools.background())
            .withCallable(new TaskCallable<SerializableAddress>() {
                @Override
                public SerializableAddress call() throws Throwable {
                    return lookupAddress();
                }

                public SerializableAddress lookupAddress() {
                    return geocoder.fetchAddress(location.getLatitude(), location.getLongitude());
                }
            })
            .addSuccessCallback(new SuccessCallback<SerializableAddress>() {
                @Override
                public void onSuccess(SerializableAddress address) {
                    // The counter is lowered before the address is applied. Because of this, both
                    // the success path and the error path balance the increment made in
                    // reverseGeocode.
                    onLookupFinished();
                    onAddressResolved(address);
                }
            })
            .addErrorCallback(new ErrorCallback() {
                @Override
                public void onError(Throwable throwable) {
                    onLookupFinished();
                    // Geocoding failures go to the inherited uncaughtException handler after the
                    // count is balanced, and limited mode is left unchanged.
                    uncaughtException(Thread.currentThread(), throwable);
                }
            })
            .start();
    }

    private void onAddressResolved(final SerializableAddress address) {
        runIfRunning(new Runnable() {
            @Override
            public void run() {
                // A stop that comes before the result clears lastLocation, and a null address
                // gives no country, so neither case changes the mode.
                if (lastLocation == null || address == null) {
                    return;
                }
                // For example, if the limited countries are {"DE"} and the address code is "DE",
                // the result is true; any other code gives false.
                boolean limited = getCountryCodes().contains(address.getCountryCode());
                if (limited != LocationLimitedModeController.this.limited) {
                    LocationLimitedModeController.this.limited = limited;
                    limitedModeManager.setLimitedMode(limited);
                    LimitedModeEvent limitedModeEvent = new LimitedModeEvent(limited);
                    eventBus.post(limitedModeEvent);
                    limitedModeStore.setLimitedMode(limited);
                    // The address and location are reported only on a switch to unlimited; a
                    // switch into limited mode reports nothing.
                    if (!limited) {
                        eventReporter.reportAddress(lastLocation, address);
                    }
                }

            }
        });
    }

    private Set<String> getCountryCodes() {
        PrivacyConfig privacyConfig = configProvider.getPrivacyConfig();
        // Falls back to the default list when there is no config or the config has no list. An
        // empty list from the config is used as it is, so then no country is limited.
        return privacyConfig != null && privacyConfig.getLimitedCountries() != null
            ? privacyConfig.getLimitedCountries()
            : PrivacyConfig.DEFAULT_LIMITED_COUNTRIES;
    }

    /**
     * Context and event bus are set in the constructor. Collaborators that are never set stay null
     * and are passed on to the controller unchecked.
     */
    public static class LocationLimitedModeControllerBuilder {

        private EventBus eventBus;

        private Context context;

        private LocationFetcher geocoder;

        private AddressProvider eventReporter;

        private ConfigProvider configProvider;

        private PrivacyManager limitedModeStore;

        public LocationLimitedModeControllerBuilder(Context context, EventBus eventBus) {
            this.context = context;
            this.eventBus = eventBus;
        }

        public LocationLimitedModeControllerBuilder setGeocoder(LocationFetcher geocoder) {
            this.geocoder = geocoder;
            return this;
        }

        public LocationLimitedModeControllerBuilder setEventReporter(AddressProvider eventReporter) {
            this.eventReporter = eventReporter;
            return this;
        }

        public LocationLimitedModeControllerBuilder setConfigProvider(ConfigProvider configProvider) {
            this.configProvider = configProvider;
            return this;
        }

        public LocationLimitedModeControllerBuilder setLimitedModeStore(PrivacyManager limitedModeStore) {
            this.limitedModeStore = limitedModeStore;
            return this;
        }

        public LocationLimitedModeController build() {
            return new LocationLimitedModeController(this);
        }
    }
}
