package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.log.ErrorLogger;
import com.nornera.android.core.private_.AlarmController;
import com.nornera.android.core.private_.AvailabilityChecker;
import com.nornera.android.core.private_.CoreConfiguration;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.TimeProvider;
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

    private final EventBus eventBus = new EventBus();

    private final ErrorLogger logger = new ErrorLogger();

    private final LocationConfigHandler configHandler;

    private final LocationConfig locationConfig;

    private final LocationHub locationHub;

    private final LocationHub geofencingHub;

    private final EventSettings eventSettings = new EventSettings();

    private final StateTracker stateTracker = new StateTracker();

    private final SessionTracker sessionTracker = new SessionTracker();

    private final ScreenTracker screenTracker = new ScreenTracker();

    private final EventManager eventManager = new EventManager();

    private final PermissionsManager permissionsManager;
    /**
     * The sink the services report to. It keeps nothing until the reports' own implementation
     * takes its place.
     */
    private final AddressProvider addressProvider = new AddressProvider()
    {
        @Override
        public void onResult(GpsLocationEvent location)
        {
        }

        @Override
        public void onLocationReceived(GpsLocationEvent location)
        {
        }

        @Override
        public void onSnapshotChanged(CellSnapshot snapshot)
        {
        }

        @Override
        public void onCellsScanned(MobileNetworkScanEvent cells)
        {
        }

        @Override
        public void dispatch(DataCollectionEvent event)
        {
        }

        @Override
        public void reportHealthEvent(HealthEvent event)
        {
        }

        @Override
        public void reportIrregularity(String irregularity)
        {
        }

        @Override
        public void reportPrivacyEvent(PrivacyEvent event)
        {
        }
    };

    public LocationComponents(Context context, InLocoOptions options, CoreConfiguration coreConfiguration)
    {
        locationConfig = new LocationConfigBuilder.Builder()
                .setLocallyEnabled(options.isLocationTrackingEnabled())
                .build();
        configHandler = new LocationConfigHandler.Builder()
                .setContext(context)
                .setLogger(logger)
                .setLocationFetcher(new LocationFetcher())
                .setValidator(new LocationConfigLimits())
                .build();

        List<BaseLocationService> services = new ArrayList<>();
        services.add(new CellLocationTracker.CellLocationTrackerBuilder(context, eventBus)
                .withClock(TimeProvider.SYSTEM)
                .withListener(addressProvider)
                .withCarrierSource(new ActivityTracker(context))
                .withSettings(new LocationHistory(configHandler))
                .withLocationSource(new NetworkInfo(context))
                .build());
        services.add(new LocationProvider.Builder(context, eventBus).setInfoProvider(TimeProvider.SYSTEM).setCallback(addressProvider).setConfig(configHandler)
                .setPermissionChecker(new LocationManagerWrapper(context)).setLocationFilter(new LocationValidator(context)).build());
        AvailabilityChecker locationEnabled = new AvailabilityChecker()
        {
            @Override
            public boolean isAvailable()
            {
                return locationConfig.isEnabled();
            }
        };
        services.add(new PredictorAlarmScheduler.Builder(context, eventBus)
                .setSettings(configHandler)
                .setDeviceInfo(TimeProvider.SYSTEM)
                .setAlarmManager(new AlarmController(context))
                .setAvailabilityChecker(locationEnabled)
                .build());
        services.add(new VisitsGeofenceTracker.Builder(context, eventBus).setSettings(configHandler)
                .setDeviceInfo(TimeProvider.SYSTEM).setAvailabilityChecker(locationEnabled).build());
        locationHub = new LocationHub(context, eventBus, services, configHandler);

        List<BaseLocationService> geofencingServices = new ArrayList<>();
        geofencingServices.add(new GeofenceManager(context, eventBus));
        geofencingServices.add(new GeofenceManager2.Builder(context, eventBus).setLocationListener(addressProvider)
                .setLocationChecker(new LocationValidator(context)).build());
        geofencingHub = new LocationHub(context, eventBus, geofencingServices, configHandler);

        permissionsManager = new PermissionsManager(locationHub, locationConfig);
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
