package com.nornera.android.location.visits;

import android.content.Context;
import android.location.Geocoder;

import com.nornera.android.core.log.ErrorLogger;
import com.nornera.android.core.private_.AlarmController;
import com.nornera.android.core.private_.AvailabilityChecker;
import com.nornera.android.core.private_.CoreConfiguration;
import com.nornera.android.core.private_.ErrorEvent;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.EventHandler;
import com.nornera.android.core.private_.ListenerAttributes;
import com.nornera.android.core.private_.PermissionChecker;
import com.nornera.android.core.private_.PrivacyManager;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.core.private_.UncaughtExceptionEvent;
import com.nornera.android.core.util.ProfileSettings;
import com.nornera.android.location.InLoco;
import com.nornera.android.location.InLocoOptions;
import com.nornera.android.location.LocationFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the SDK's components once, at the start: the event bus, the config handler, the
 * location services and what the {@link SdkRegistry} getters return.
 */
public class LocationComponents
{

    /**
     * Created with the object so the constructor can subscribe to it before anything else is
     * built.
     */
    private final EventBus eventBus = new EventBus();

    private final ErrorLogger logger;

    private final LocationConfigHandler configHandler;

    private final LocationConfig locationConfig;

    private final LocationHub locationHub;

    private final LocationHub geofencingHub;

    private final EventSettings eventSettings;

    private final StateTracker stateTracker;

    private final SessionTracker sessionTracker;

    private final ScreenTracker screenTracker;

    private final EventManager eventManager;

    private final PermissionsManager permissionsManager;

    private final LocationHistory locationHistory;

    private final ActivityTracker activityTracker;

    private final PrivacyEventReporter privacyEventReporter;

    private final DataCollectionStatusManager dataCollectionStatusManager;
    /**
     * The sink the services report to.
     */
    private final AddressProvider addressProvider;

    /**
     * Order matters: each object is made only after the ones it is given.
     */
    public LocationComponents(Context context, InLocoOptions options, CoreConfiguration coreConfiguration)
    {
        // A throw in a task on the bus goes to its module's handler; a throw there is dropped, as
        // this listener has no module.
        eventBus.subscribe(UncaughtExceptionEvent.class, new ListenerAttributes<UncaughtExceptionEvent>(null, "UncaughtExceptions", new EventHandler()
        {
            @Override
            public void handleEvent(Event event)
            {
                UncaughtExceptionEvent uncaught = (UncaughtExceptionEvent) event;
                // A module that is not an UncaughtExceptionHandler loses its exception here.
                if (uncaught.getModule() instanceof Thread.UncaughtExceptionHandler)
                {
                    ((Thread.UncaughtExceptionHandler) uncaught.getModule()).uncaughtException(uncaught.getThread(), uncaught.getThrowable());
                }
            }

            @Override
            public void handleError(ErrorEvent event)
            {
            }
        })
        {
        });
        // Built before configHandler, which takes it.
        logger = new ErrorLogger(context, LocationLogConfigs.createCriticalErrorLogConfig());
        PrivacyManager privacyManager = new PrivacyManager(context);
        configHandler = new LocationConfigHandler.Builder()
                .setContext(context)
                .setLogger(logger)
                .setLocationFetcher(new LocationFetcher())
                .setValidator(new LocationConfigLimits())
                .setListener(privacyManager)
                .build();
        // privacyManager is also configHandler's listener. This call hands it the enabled state
        // configHandler starts with.
        privacyManager.onEnabledChanged(configHandler.isEnabled());
        // Both switches are read once here as plain booleans. A later change does not reach this
        // object through these calls.
        locationConfig = new LocationConfigBuilder.Builder()
                .setLocallyEnabled(options.isLocationTrackingEnabled())
                .setRemotelyEnabled(configHandler.getServiceSettings().isLocationTrackingEnabled())
                .build();
        // Must exist before eventSettings, the three trackers and addressProvider, which all take
        // it.
        eventManager = new EventManager(context, configHandler, logger, options.getLocationKey());
        eventSettings = new EventSettings(configHandler, eventManager.getDatabase());
        stateTracker = new StateTracker(context, eventManager);
        sessionTracker = new SessionTracker(context, eventManager);
        screenTracker = new ScreenTracker(context, eventManager);
        // Shared by the services, the privacy reporter, the status manager and the geofence
        // request manager, so all of them report through one EventManager.
        addressProvider = new EventReporter(eventManager);
        privacyEventReporter = new PrivacyEventReporter(privacyManager, addressProvider, TimeProvider.SYSTEM);
        dataCollectionStatusManager = new DataCollectionStatusManager(context, addressProvider, configHandler, locationConfig);
        activityTracker = new ActivityTracker(context);

        locationHistory = new LocationHistory(configHandler);
        // Reads locationConfig on every call, so each checker sees its current state.
        AvailabilityChecker locationEnabled = new AvailabilityChecker()
        {
            @Override
            public boolean isAvailable()
            {
                return locationConfig.isEnabled();
            }
        };
        // This list goes to locationHub, so these services start and stop with it.
        List<BaseLocationService> services = new ArrayList<>();
        services.add(new CellLocationTracker.CellLocationTrackerBuilder(context, eventBus)
                .withClock(TimeProvider.SYSTEM)
                .withListener(addressProvider)
                .withWifiSource(activityTracker)
                .withSettings(locationHistory)
                .withNetworkSource(new NetworkInfo(context))
                .build());
        services.add(new VisitsDetector.Builder(context, eventBus)
                .setSettings(configHandler)
                .setPermissions(new PermissionChecker()
                {
                    @Override
                    public boolean isGranted()
                    {
                        // Checked on every call, so a permission granted later is seen.
                        return LocationValidator.hasLocationPermission(context);
                    }
                })
                .build());
        services.add(new PredictorAlarmScheduler.Builder(context, eventBus)
                .setSettings(configHandler)
                .setTimeProvider(TimeProvider.SYSTEM)
                .setAlarmManager(new AlarmController(context))
                .setAvailabilityChecker(locationEnabled)
                .build());
        services.add(new LocationTrackingManager.Builder(context, eventBus)
                .setConfig(configHandler)
                .setTimeProvider(TimeProvider.SYSTEM)
                .setAvailabilityChecker(locationEnabled)
                .build());
        services.add(new LocationProvider.Builder(context, eventBus).setTimeProvider(TimeProvider.SYSTEM).setCallback(addressProvider).setConfig(configHandler)
                .setLocationManager(new LocationManagerWrapper(context)).setLocationFilter(new LocationValidator(context)).build());
        services.add(new WifiScanProvider.Builder(context, eventBus).setTimeProvider(TimeProvider.SYSTEM)
                .setCallback(addressProvider).setWifiDataProvider(new WifiDataProvider(context)).setConfig(configHandler).build());
        services.add(new BluetoothScanProvider.Builder(context, eventBus).setTimeProvider(TimeProvider.SYSTEM)
                .setCallback(addressProvider).setConfig(configHandler).setLocationManager(new LocationManagerWrapper(context)).build());
        services.add(new LocationLimitedModeController.LocationLimitedModeControllerBuilder(context, eventBus)
                .setGeocoder(new LocationFetcher(new Geocoder(context))).setEventReporter(addressProvider)
                .setConfigProvider(configHandler).setLimitedModeStore(privacyManager).build());
        services.add(new VisitService.Builder(context, eventBus)
                .setTimeProvider(TimeProvider.SYSTEM)
                .setAddressProvider(addressProvider)
                .setConfigProvider(configHandler)
                .build());
        services.add(new EnvironmentStateDetector.Builder(context, eventBus)
                .setTimeProvider(TimeProvider.SYSTEM)
                .setSettings(configHandler)
                .build());
        services.add(new VisitsGeofenceTracker.Builder(context, eventBus).setSettings(configHandler)
                .setTimeProvider(TimeProvider.SYSTEM).setAvailabilityChecker(locationEnabled).build());
        services.add(new VisitManager.Builder(context, eventBus).setSettings(configHandler)
                .setProfileFactory(new PrivacyProfileFactory.PrivacyProfileFactoryBuilder().setContext(context).setProfileVersion("40403")
                        .setClock(TimeProvider.SYSTEM).setProfileSettings(new ProfileSettings()).setPrivacyManager(privacyManager).build())
                .build());
        services.add(new HealthEventTracker.Builder(context, eventBus).setEventReporter(addressProvider)
                .setLocationSensorMonitor(locationHistory).setWifiSensorMonitor(activityTracker)
                .setPermissionChecker(new LocationValidator(context)).setPrivacyConsentChecker(privacyManager)
                .setLocationTrackingChecker(locationConfig).build());
        locationHub = new LocationHub(context, eventBus, services, configHandler)
        {
            /**
             * Runs the services only with privacy consent and both switches on, and stops them
             * otherwise, as a switch change does.
             */
            @Override
            public synchronized void start()
            {
                // Consent is read on each start, so consent given after construction takes effect
                // at the next start.
                if (InLoco.hasGivenPrivacyConsent(context) && locationConfig.isEnabled())
                {
                    super.start();
                }
                else
                {
                    stop();
                }
            }
        };

        // Geofencing runs in its own plain LocationHub. Its start skips the consent and
        // locationConfig check that locationHub adds.
        List<BaseLocationService> geofencingServices = new ArrayList<>();
        geofencingServices.add(new GeofenceManager(context, eventBus));
        // Both setters are required: the request manager uses them without checks on every
        // geofence event that has a location.
        geofencingServices.add(new GeofenceRequestManager.Builder(context, eventBus).setLocationListener(addressProvider)
                .setLocationChecker(new LocationValidator(context)).build());
        geofencingHub = new LocationHub(context, eventBus, geofencingServices, configHandler);

        // Works on locationHub only, not on geofencingHub.
        permissionsManager = new PermissionsManager(locationHub);
    }

    public EventBus getEventBus()
    {
        return eventBus;
    }

    LocationHub getLocationHub()
    {
        return locationHub;
    }

    LocationHub getGeofencingHub()
    {
        return geofencingHub;
    }

    ConfigProvider getConfigProvider()
    {
        return configHandler;
    }

    LocationHistory getLocationHistory()
    {
        return locationHistory;
    }

    ActivityTracker getActivityTracker()
    {
        return activityTracker;
    }

    PrivacyEventReporter getPrivacyEventReporter()
    {
        return privacyEventReporter;
    }

    DataCollectionStatusManager getDataCollectionStatusManager()
    {
        return dataCollectionStatusManager;
    }

    LocationConfig getLocationConfig()
    {
        return locationConfig;
    }

    ErrorLogger getLogger()
    {
        return logger;
    }

    EventSettings getEventSettings()
    {
        return eventSettings;
    }

    StateTracker getStateTracker()
    {
        return stateTracker;
    }

    SessionTracker getSessionTracker()
    {
        return sessionTracker;
    }

    ScreenTracker getScreenTracker()
    {
        return screenTracker;
    }

    EventManager getEventManager()
    {
        return eventManager;
    }

    PermissionsManager getPermissionsManager()
    {
        return permissionsManager;
    }
}
