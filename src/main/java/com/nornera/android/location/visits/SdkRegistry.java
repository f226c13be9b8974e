package com.nornera.android.location.visits;

import com.nornera.android.core.log.ErrorLogger;
import com.nornera.android.core.private_.ConfigStore;
import com.nornera.android.core.private_.EventBus;

/**
 * Gives the SDK's parts the components that the start created.
 */
public final class SdkRegistry
{

    /**
     * Volatile so that a registration made on one thread is seen by getters on other threads.
     */
    private static volatile LocationComponents components;

    private SdkRegistry()
    {
    }

    public static void register(LocationComponents locationComponents)
    {
        // A later call replaces the components; null makes isRegistered false again.
        components = locationComponents;
    }

    public static boolean isRegistered()
    {
        return components != null;
    }

    public static EventBus getEventBus()
    {
        // This and the other getters, apart from getLogger and getConfigStore, need register to
        // have been called; before that they throw NullPointerException.
        return components.getEventBus();
    }

    public static LocationHub getLocationHubInstance()
    {
        return components.getLocationHub();
    }

    public static LocationHub getGeofencingInstance()
    {
        return components.getGeofencingHub();
    }

    public static ConfigProvider getConfigProviderInstance()
    {
        return components.getConfigProvider();
    }

    public static LocationHistory getLocationHistoryInstance()
    {
        return components.getLocationHistory();
    }

    public static ActivityTracker getActivityTrackerInstance()
    {
        return components.getActivityTracker();
    }

    public static PrivacyEventReporter getPrivacyEventReporter()
    {
        return components.getPrivacyEventReporter();
    }

    public static DataCollectionStatusManager getDataCollectionStatusManager()
    {
        return components.getDataCollectionStatusManager();
    }

    public static LocationConfig getLocationConfigInstance()
    {
        return components.getLocationConfig();
    }

    /**
     * The SDK's error log; before the components exist, a log of its own, so that an error in the
     * start itself is still written.
     */
    public static ErrorLogger getLogger()
    {
        // Read once, so the null check and the use see the same value even if another thread
        // registers in between.
        LocationComponents registered = components;
        // The fallback is a new logger on each call.
        return registered != null ? registered.getLogger() : new ErrorLogger();
    }

    public static EventSettings getEventSettings()
    {
        return components.getEventSettings();
    }

    public static StateTracker getStateTrackerInstance()
    {
        return components.getStateTracker();
    }

    public static SessionTracker getSessionTrackerInstance()
    {
        return components.getSessionTracker();
    }

    public static ScreenTracker getScreenTrackerInstance()
    {
        return components.getScreenTracker();
    }

    public static EventManager getEventManagerInstance()
    {
        return components.getEventManager();
    }

    public static PermissionsManager getPermissionsManager()
    {
        return components.getPermissionsManager();
    }

    public static ConfigStore getConfigStore()
    {
        // A new store on each call, independent of the components, so it works before
        // registration.
        return new ConfigStore();
    }
}
