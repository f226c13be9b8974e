/*
 * Defines seven start-up modules and their dependencies as static LocationModule instances built
 * at class load. Main sets up the context, auth id, config and component registry. Configurable
 * models, error upload and analytics depend on main, and location, geofencing and the SDK module
 * follow, with the SDK module depending on all six. Any LocationModule counts as enabled only
 * while SDK_MODULE is enabled, so disabling SDK_MODULE switches them all off. Errors from modules
 * are logged against SDK_MODULE, and main's onError also disables SDK_MODULE and the core main
 * module.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.CoreSdk;
import com.nornera.android.core.SdkModule;
import com.nornera.android.core.log.DevLogger;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.CoreConfiguration;
import com.nornera.android.core.private_.ErrorCallback;
import com.nornera.android.core.private_.ExceptionHandlerManager;
import com.nornera.android.core.private_.PersistentId;
import com.nornera.android.core.private_.Stopwatch;
import com.nornera.android.core.private_.TaskAction;
import com.nornera.android.core.private_.TaskManager;
import com.nornera.android.core.private_.ThreadPools;
import com.nornera.android.core.private_.VersionTracker;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.InLoco;
import com.nornera.android.location.InLocoOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationModules
{

    private static final String LOG_TAG = Logger.getTag(LocationModules.class);

    /**
     * Field order matters. Each create call receives modules already built above it, so moving a
     * line would pass null as a dependency.
     */
    public static final LocationModule MAIN_MODULE = createMainModule();
    public static final LocationModule CONFIGURABLE_MODELS_MODULE = createConfigurableModelsModule(MAIN_MODULE);
    public static final LocationModule ERROR_UPLOAD_MODULE = createErrorUploadModule(MAIN_MODULE, CONFIGURABLE_MODELS_MODULE);
    public static final LocationModule ANALYTICS_MODULE = createAnalyticsModule(MAIN_MODULE, CONFIGURABLE_MODELS_MODULE);
    public static final LocationModule LOCATION_MODULE = createLocationModule(MAIN_MODULE, CONFIGURABLE_MODELS_MODULE, ERROR_UPLOAD_MODULE, ANALYTICS_MODULE);
    public static final LocationModule GEOFENCING_MODULE = createGeofencingModule(MAIN_MODULE, LOCATION_MODULE, ERROR_UPLOAD_MODULE);
    public static final LocationModule SDK_MODULE = createSdkModule(MAIN_MODULE, CONFIGURABLE_MODELS_MODULE, ERROR_UPLOAD_MODULE, ANALYTICS_MODULE,
            LOCATION_MODULE, GEOFENCING_MODULE);

    /**
     * A mutable list in the same order that getAllModules uses for CoreConfiguration.
     */
    public static final List<LocationModule> ALL_MODULES = new ArrayList<>(Arrays.asList(MAIN_MODULE, CONFIGURABLE_MODELS_MODULE,
            ERROR_UPLOAD_MODULE, ANALYTICS_MODULE, LOCATION_MODULE, GEOFENCING_MODULE, SDK_MODULE));

    /**
     * Called with no dependencies, which makes main the root of the graph.
     */
    private static LocationModule createMainModule(LocationModule... dependencies)
    {
        return new LocationModule("Location - Main", dependencies)
        {
            @Override
            protected void onInitialize(Context context, InLocoOptions config)
            {
                initialize(context, config);
            }

            @Override
            protected void onStart(Context context, InLocoOptions config)
            {
                registerCrashHandler(context, config);
            }

            // The context and logging are set first, and the auth id is stored before the config
            // and registry are built. The registry is filled before its event settings, location
            // config and session tracker are read from it.
            protected void initialize(Context context, InLocoOptions options)
            {
                CoreContext.setContext(context);

                CoreSdk.setLogEnabled(options.isLogEnabled());

                DevLogger.i(context, "GeoKit 4.4.3 is running");

                // This only logs; start-up continues when consent is required but has not been
                // given.
                if (options.isUserPrivacyConsentRequired() && !InLoco.hasGivenPrivacyConsent(context))
                {
                    DevLogger.i(context, "Running with limitations because user privacy consent is required but no consent has been given yet");
                }

                // Replaces any stored auth id with the options' location key, which isRegistered
                // checks at the end of this method.
                LocationAuthManager.initialize(context, options.getLocationKey());

                VersionTracker.registerVersion(context, 40403);

                LocationValidator.validateManifest(context);
                LocationValidator.checkLibraryDependencies();

                // The JSON config read for this context supplies the critical-error and analytics
                // settings passed to the core.
                LocationSdkConfig locationConfig = new LocationSdkJsonConfig(context).toLocationConfig();

                CoreConfiguration coreConfig = new CoreConfiguration.Builder()
                        .setContext(context)
                        .setCriticalErrorLogConfig(LocationLogConfigs.createCriticalErrorLogConfig())
                        .setCriticalErrorConfig(locationConfig.getCriticalErrorConfig())
                        .setAnalyticsConfig(locationConfig.getLocationAnalyticsConfig())
                        .setProperties(buildOptionsMap(options))
                        .setDependencies(CoreDependencies.getDefault())
                        .setPrivacyConsentGiven(options.hasGivenPrivacyConsent())
                        .setModules(getAllModules())
                        .build();

                SdkRegistry.register(new LocationComponents(context, options, coreConfig));

                SdkRegistry.getEventSettings().load();

                // The session tracker runs only when the location config is enabled and background
                // wakeup is allowed; otherwise it is stopped explicitly.
                if (SdkRegistry.getLocationConfigInstance().isEnabled() && options.isBackgroundWakeupEnabled())
                {
                    SdkRegistry.getSessionTrackerInstance().start();
                }
                else
                {
                    SdkRegistry.getSessionTrackerInstance().stop();
                }

                // Without a valid client id, both SDK_MODULE and the core main module are
                // disabled, which through isEnabled turns every location module off.
                if (!LocationValidator.isRegistered(CoreContext.getContext()))
                {
                    DevLogger.e("Error: InLoco.init called without any id or secret");
                    LocationModules.SDK_MODULE.disable();
                    CoreSdk.Modules.MAIN.disable();
                }
            }

            // The handler given to ExceptionHandlerManager forwards to onError, so a reported
            // exception disables SDK_MODULE and the core main module.
            protected void registerCrashHandler(Context context, InLocoOptions options)
            {
                ExceptionHandlerManager.getInstance().register(context, new Thread.UncaughtExceptionHandler()
                {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex)
                    {
                        onError(ex);
                    }
                });
            }

            // Logs through LocationModule.onError first and then disables both modules.
            @Override
            protected void onError(Throwable e)
            {
                super.onError(e);
                SDK_MODULE.disable();
                CoreSdk.Modules.MAIN.disable();
            }

        };
    }

    private static LocationModule createConfigurableModelsModule(LocationModule... dependencies)
    {
        return new LocationModule("Location - Configurable Models", dependencies)
        {
            @Override
            protected void onStart(Context context, InLocoOptions config)
            {
                startModule(context, config);
            }

            protected void startModule(Context context, InLocoOptions options)
            {
                // Starts the periodic download of the location config, with no callback.
                SdkRegistry.getConfigProviderInstance().loadConfig(null);
            }

        };
    }

    private static LocationModule createErrorUploadModule(LocationModule... dependencies)
    {
        return new LocationModule("Location - Error Upload", dependencies)
        {
            @Override
            protected void onStart(Context context, InLocoOptions config)
            {
                startModule(context, config);
            }

            // Enables the core error-upload module before starting the registry logger.
            protected void startModule(Context context, InLocoOptions options)
            {
                CoreSdk.Modules.ERROR_UPLOAD.enable();
                SdkRegistry.getLogger().start();
            }

        };
    }

    private static LocationModule createAnalyticsModule(LocationModule... dependencies)
    {
        return new LocationModule("Location - Analytics", dependencies)
        {
            @Override
            protected void onStart(Context context, InLocoOptions config)
            {
                startModule(context, config);
            }

            // Exceptions passed to the screen tracker's handler are logged against
            // ANALYTICS_MODULE, and nothing is disabled.
            protected void startModule(Context context, InLocoOptions options)
            {
                SdkRegistry.getStateTrackerInstance().start();
                SdkRegistry.getScreenTrackerInstance().start(new Thread.UncaughtExceptionHandler()
                {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex)
                    {
                        SdkRegistry.getLogger().logError(getLogTag(), ex, LocationModules.ANALYTICS_MODULE);
                    }
                });
                SdkRegistry.getEventManagerInstance().start();
            }

        };
    }

    private static LocationModule createLocationModule(LocationModule... dependencies)
    {
        return new LocationModule("Location - Location", dependencies)
        {
            @Override
            protected void onStart(Context context, InLocoOptions config)
            {
                startModule(context, config);
            }

            protected void startModule(Context context, InLocoOptions options)
            {
                // Each start reports a changed consent or opt-out.
                SdkRegistry.getPrivacyEventReporter().checkPrivacyEvent();
                // The data collection status is refreshed from the options on every start, but the
                // location hub starts only when the options enable tracking.
                SdkRegistry.getDataCollectionStatusManager().updateStatus(options);
                if (options.isLocationTrackingEnabled())
                {
                    SdkRegistry.getLocationHubInstance().start();
                }
            }
        };
    }

    private static LocationModule createGeofencingModule(LocationModule... dependencies)
    {
        return new LocationModule("Location - Geofencing", dependencies)
        {
            @Override
            protected void onStart(Context context, InLocoOptions config)
            {
                startModule(context, config);
            }

            // Geofencing starts only with a valid client id and an enabled location config;
            // otherwise this start does nothing.
            protected void startModule(Context context, InLocoOptions options)
            {
                PersistentId clientId = LocationAuthManager.getInstance(CoreContext.getContext());

                if (Validator.clientId(clientId))
                {
                    if (SdkRegistry.getLocationConfigInstance().isEnabled())
                    {
                        SdkRegistry.getGeofencingInstance().start();
                    }
                }
            }
        };
    }

    private static LocationModule createSdkModule(LocationModule... dependencies)
    {
        return new LocationModule("Location - Sdk", dependencies)
        {

            // beforeStart and afterStart fill these around the module start, and onStarted reads
            // them later on a background thread.
            private boolean isMainThread;
            private final Stopwatch timer = new Stopwatch();

            @Override
            protected void onStart(Context context, InLocoOptions config)
            {
                startModule(context, config);
            }

            // Enables the core device and background modules first and the core main module last.
            // Location updates are requested only when the location config is enabled.
            protected void startModule(Context context, InLocoOptions options)
            {
                CoreSdk.Modules.DEVICE.enable();
                CoreSdk.Modules.BACKGROUND.enable();

                if (SdkRegistry.getLocationConfigInstance().isEnabled())
                {
                    SdkRegistry.getLocationHubInstance().requestUpdates();
                }
                else
                {
                    DevLogger.i(context, "In order to have location updates, enable Background Location Tracking");
                }

                CoreSdk.Modules.MAIN.enable();
            }

            // Records whether the start runs on the main thread and begins timing, so the startup
            // report covers the whole start.
            @Override
            protected void beforeStart()
            {
                timer.start();
                isMainThread = Validator.isMainThread();
            }

            @Override
            protected void afterStart()
            {
                timer.stop();
            }

            // Reports the start-up duration and thread on a background pool. If that task fails,
            // the error goes to SDK_MODULE's uncaughtException, which only logs it.
            @Override
            protected void onStarted()
            {

                TaskManager.newTask()
                        .executeOn(ThreadPools.background())
                        .withAction(new TaskAction()
                        {

                            @Override
                            public void run()
                            {
                                SdkRegistry.getStateTrackerInstance()
                                        .trackStartup(timer.getElapsedTime(), isMainThread);
                            }
                        })
                        .addErrorCallback(new ErrorCallback()
                        {

                            @Override
                            public void onError(Throwable throwable)
                            {
                                SDK_MODULE.uncaughtException(Thread.currentThread(), throwable);
                            }
                        })
                        .start();
            }
        };
    }

    /**
     * Puts the location key under two names only when it is set, and always adds the dev flag. For
     * example, a key "k" in development gives {app_id=k, location_app_id=k, dev=true}.
     */
    private static Map<String, Serializable> buildOptionsMap(InLocoOptions options)
    {
        Map<String, Serializable> result = new HashMap<>();

        String appId = options.getLocationKey();
        if (appId != null)
        {
            result.put("app_id", appId);
            result.put("location_app_id", appId);
        }

        result.put("dev", options.isDevelopmentEnvironment());

        return result;
    }

    /**
     * Builds a new list on each call, in the same order as ALL_MODULES.
     */
    private static List<SdkModule> getAllModules()
    {
        return new ArrayList<>(Arrays.asList(new SdkModule[]{
                MAIN_MODULE, CONFIGURABLE_MODELS_MODULE, ERROR_UPLOAD_MODULE, ANALYTICS_MODULE, LOCATION_MODULE,
                GEOFENCING_MODULE, SDK_MODULE}));
    }

    /**
     * Ties SdkModule to the options type and makes each module its own uncaught-exception handler,
     * which logs the exception and does not rethrow it.
     */
    public static class LocationModule extends SdkModule<InLocoOptions> implements Thread.UncaughtExceptionHandler
    {

        public LocationModule(String moduleId, LocationModule... dependencies)
        {
            super(moduleId, dependencies);
        }

        /**
         * Loads the options for this context and passes them to the SdkModule start.
         */
        public void start(Context context)
        {
            super.start(context, InLocoOptions.getInstance(context));
        }

        /**
         * SDK_MODULE answers from its own flag alone, and every other module also needs SDK_MODULE
         * enabled. The equals test keeps SDK_MODULE from calling its own isEnabled endlessly. For
         * example, if SDK_MODULE is disabled, geofencing reports false even when its own flag is
         * set.
         */
        @Override
        public boolean isEnabled()
        {
            if (this.equals(LocationModules.SDK_MODULE))
            {
                return super.isEnabled();
            }
            else
            {
                return super.isEnabled()
                        && LocationModules.SDK_MODULE.isEnabled();
            }
        }

        /**
         * Every module's errors are logged with SDK_MODULE as the module, not with the module that
         * failed.
         */
        @Override
        protected void onError(Throwable e)
        {
            super.onError(e);
            SdkRegistry.getLogger().logError(LocationModules.LOG_TAG, e, LocationModules.SDK_MODULE);
        }

        /**
         * Unlike onError, this logs with the module's own tag and passes the module itself.
         */
        @Override
        public void uncaughtException(Thread thread, Throwable ex)
        {
            SdkRegistry.getLogger().logError(getLogTag(), ex, this);
        }

    }

}
