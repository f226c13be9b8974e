/*
 * Keeps the current location SDK configuration in memory, built from a LocationSdkJsonConfig at
 * construction and refreshed from the server by a repeating IntervalTimer. On each tick the time
 * is saved to preferences, bytes are fetched through LocationFetcher, and parseConfig parses the
 * JSON into sdkConfig. parseConfig then clamps the result with LocationConfigLimits if it is
 * invalid, saves it and replaces locationConfig, which every getter reads. A failure flag in the
 * same preferences file chooses the next interval: the backoff time after a failed fetch, the
 * self-update time otherwise. loadConfig starts the timer only once until reset cancels it.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.ErrorLogger;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.AnalyticsConfig;
import com.nornera.android.core.private_.ConfigListener;
import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.CoreConfig;
import com.nornera.android.core.private_.IntervalTimer;
import com.nornera.android.core.private_.NetworkError;
import com.nornera.android.core.private_.NetworkFailure;
import com.nornera.android.core.private_.NetworkResponse;
import com.nornera.android.core.private_.Preferences;
import com.nornera.android.core.private_.PrivacyConfig;
import com.nornera.android.core.private_.Scheduler;
import com.nornera.android.core.private_.TimerListener;
import com.nornera.android.core.private_.Tracker;
import com.nornera.android.core.private_.UpdateTiming;
import com.nornera.android.location.LocationFetcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles both the sdk configurations (loaded from local storage) as well as the remote configuration updates
 * from the servers. Contains a method that fetches all new values from the server and re-schedules it for renewal.
 */
public class LocationConfigHandler implements ConfigProvider
{

    private static final String TAG = Logger.getTag(ConfigProvider.class);
    /**
     * Cache for isForegroundServiceEnabled; it is boxed so that null means "not read yet". Being
     * static, it is shared by every handler in the process, and neither parseConfig nor reset
     * changes it.
     */
    private static Boolean foregroundServiceEnabled;

    /**
     * The config currently in effect. parseConfig replaces it as a whole, and the getters read
     * whichever instance is current when they are called.
     */
    private LocationSdkConfig locationConfig;

    private Scheduler scheduler;

    private ErrorLogger logger;

    private Tracker tracker;

    private LocationFetcher locationFetcher;

    private ConfigListener listener;

    private LocationConfigLimits validator;

    /**
     * Non-null while a refresh cycle is scheduled; loadConfig treats it as the "already started"
     * flag.
     */
    @VisibleForTesting
    IntervalTimer reloader;

    /**
     * JSON form of the config, kept in line with locationConfig: parseConfig writes clamped values
     * back into it before saving.
     */
    @VisibleForTesting
    LocationSdkJsonConfig sdkConfig;

    private LocationConfigHandler(Builder builder)
    {
        // The context must be set first, because getPreferences, parseConfig and reset read it
        // from CoreContext rather than from the builder.
        CoreContext.setContext(builder.context);
        sdkConfig = new LocationSdkJsonConfig(builder.context);
        // Derived at once, so the getters return values before the first fetch finishes.
        locationConfig = sdkConfig.toLocationConfig();
        logger = builder.logger;
        scheduler = builder.scheduler;
        tracker = builder.tracker;
        locationFetcher = builder.locationFetcher;
        listener = builder.listener;
        validator = builder.validator;
    }

    @Override
    public boolean loadConfig(@Nullable final NetworkResponse<byte[]> callback)
    {
        // A second call while the timer exists does nothing, returns false and never invokes the
        // callback.
        if (reloader != null)
        {
            return false;
        }

        // The timer starts from the tick time saved in preferences and a delay chosen by
        // getReloadDelay, so state from earlier runs shapes the first interval. For example, a
        // saved failure flag means the backoff time is used.
        reloader = new IntervalTimer(getLastUpdateTimestamp(), getReloadDelay(), new TimerListener()
        {
            @Override
            public void onTick(long lastExecutionTime)
            {
                // Saved before the fetch, so the timestamp records the attempt even when the fetch
                // fails.
                setLastUpdateTimestamp(lastExecutionTime);
                locationFetcher.fetch(new NetworkResponse<byte[]>()
                {
                    @Override
                    public void onSuccess(byte[] response)
                    {
                        // The flag is cleared before parsing, so a response that then fails to
                        // parse still counts as a successful fetch when scheduling.
                        setLastUpdateFailed(false);
                        parseConfig(response, callback);
                        // Read after parseConfig, so the self-update time from the newly parsed
                        // config sets the next interval.
                        reloader.setInterval(getUpdateDelay());
                    }

                    @Override
                    public void onFailure(NetworkError error)
                    {
                        setLastUpdateFailed(true);
                        reloader.setInterval(getFailureDelay());
                        if (callback != null)
                        {
                            callback.onFailure(error);
                        }
                    }
                }, locationConfig.getFetchTimeout());
            }

            @Override
            public void onError(Throwable e)
            {
                // Timer errors take the same logging and callback path as parse errors.
                LocationConfigHandler.this.onError(e, callback);
            }
        });
        reloader.schedule();
        return true;
    }

    @VisibleForTesting
    void parseConfig(byte[] response, NetworkResponse<byte[]> callback)
    {
        try
        {
            // An empty body counts as success with nothing to apply: locationConfig, sdkConfig and
            // the listener are left untouched.
            if (response.length == 0)
            {
                if (callback != null)
                {
                    callback.onSuccess(response);
                }
                return;
            }

            // Parse into the persistent config, clamping values that fall below the limits
            JSONObject configJson = new JSONObject(new String(response));
            sdkConfig.parseFromJSON(configJson);
            // Records the wall-clock time of this parse, not the timer's tick time.
            sdkConfig.lastUpdateTime = System.currentTimeMillis();
            locationConfig = sdkConfig.toLocationConfig();
            // When clamping happens, writing the clamped values back into sdkConfig makes the
            // saved copy match what the getters return. For example, a session interval of 3000 ms
            // is saved as 10000 ms.
            if (!validator.isValid(locationConfig))
            {
                locationConfig = validator.clampToLimits(locationConfig);
                sdkConfig.fromLocationConfig(locationConfig);
            }
            sdkConfig.save(CoreContext.getContext());

            if (listener != null)
            {
                // The listener receives the privacy enabled flag after every non-empty parse that
                // succeeds, even when the flag did not change.
                listener.onEnabledChanged(locationConfig.getPrivacyConfig().isEnabled());
            }

            // Passes the server's location tracking switch on to the shared config instance held
            // by SdkRegistry.
            SdkRegistry.getLocationConfigInstance().setRemotelyEnabled(
                    locationConfig.getServiceConfig().isLocationTrackingEnabled());

            if (callback != null)
            {
                callback.onSuccess(response);
            }
        }
        catch (JSONException | ConfigParseException e)
        {
            onError(e, callback);
        }
    }

    @Override
    public void onError(Throwable throwable, NetworkResponse<byte[]> callback)
    {
        // Logs under the configurable-models module, then wraps the throwable in a NetworkFailure
        // so callbacks receive a single failure type.
        logger.logError(TAG, throwable, LocationModules.CONFIGURABLE_MODELS_MODULE);
        if (callback != null)
        {
            callback.onFailure(new NetworkFailure(throwable));
        }
    }

    @Override
    public AnalyticsConfig getAnalyticsConfig()
    {
        // This getter, like those below, reads locationConfig at call time, so its result can
        // change after any successful parse.
        return locationConfig.getLocationAnalyticsConfig();
    }

    @Override
    public ScanConfig getScanConfig()
    {
        return locationConfig.getScanConfig();
    }

    @Override
    public ServiceConfig getServiceSettings()
    {
        return locationConfig.getServiceConfig();
    }

    @Override
    public UserApplicationsConfig getUploadSettings()
    {
        return locationConfig.getUserApplicationsConfig();
    }

    @Override
    public VisitManagerConfig getVisitManagerConfig()
    {
        return locationConfig.getVisitManagerConfig();
    }

    @Override
    public VisitDetectionConfig getVisitDetectionConfig()
    {
        return locationConfig.getVisitDetectionConfig();
    }

    @Override
    public AccuracySettings getAccuracySettings()
    {
        return locationConfig.getVisitPredictionConfig();
    }

    @Override
    public VisitsModeManagerConfig getVisitsModeManagerConfig()
    {
        return locationConfig.getVisitsModeManagerConfig();
    }

    @Override
    public EnvironmentDetectorConfig getEnvironmentDetectorConfig()
    {
        return locationConfig.getEnvironmentDetectorConfig();
    }

    @Override
    public long getUpdateInterval()
    {
        return locationConfig.getUserSessionConfig().getUserSessionUpdateInterval();
    }

    @Override
    public boolean isEnabled()
    {
        return locationConfig.getPrivacyConfig().isEnabled();
    }

    @Override
    public PrivacyConfig getPrivacyConfig()
    {
        return locationConfig.getPrivacyConfig();
    }

    @Override
    public CoreConfig getCoreConfig()
    {
        return locationConfig.getCoreConfig();
    }

    @VisibleForTesting
    Preferences.Editor getPreferences()
    {
        // Returns a new editor on each call; every read and write of the timestamp and the failure
        // flag goes through this preferences file.
        return Preferences.with(CoreContext.getContext())
                .open("com.nornera.android.core.config.CyclicReloader");
    }

    @VisibleForTesting
    long getReloadDelay()
    {
        // For example, if the last fetch failed, the first interval after loadConfig is the
        // backoff time instead of the self-update time.
        return getPreferences().getBoolean("LocationConfigHandlerLAST_UPDATE_FAILED", false)
                ? getFailureDelay()
                : getUpdateDelay();
    }

    private long getUpdateDelay()
    {
        // Falls back to the default when there is no config or no timing section.
        if (locationConfig != null && locationConfig.getUpdateTiming() != null)
        {
            return locationConfig.getUpdateTiming().getSelfUpdateTime();
        }
        return UpdateTiming.DEFAULT_SELF_UPDATE_TIME;
    }

    private long getFailureDelay()
    {
        if (locationConfig != null && locationConfig.getUpdateTiming() != null)
        {
            return locationConfig.getUpdateTiming().getBackoffTime();
        }
        return UpdateTiming.DEFAULT_BACKOFF_TIME;
    }

    private long getLastUpdateTimestamp()
    {
        return getPreferences().getLong("LocationConfigHandlerLAST_UPDATE_TIMESTAMP", 0L);
    }

    private void setLastUpdateTimestamp(long lastExecutionTime)
    {
        getPreferences().putLong("LocationConfigHandlerLAST_UPDATE_TIMESTAMP",
                lastExecutionTime).apply();
    }

    @VisibleForTesting
    void setLastUpdateFailed(boolean failed)
    {
        getPreferences().putBoolean("LocationConfigHandlerLAST_UPDATE_FAILED", failed).apply();
    }

    @Override
    @VisibleForTesting
    public void reset()
    {
        if (reloader != null)
        {
            // Nulling the timer after cancelling it lets a later loadConfig start a new cycle.
            reloader.cancel();
            reloader = null;
        }
        sdkConfig.clear(CoreContext.getContext());
    }

    /**
     * Reads the foreground service flag of the stored config, without waiting for any config to be loaded.
     * The result is cached; if the stored config cannot be read, false is used and the stored values are reset.
     */
    public static boolean isForegroundServiceEnabled(Context context)
    {
        if (foregroundServiceEnabled == null)
        {
            // Reads a fresh LocationSdkJsonConfig for the given context instead of a handler's
            // sdkConfig, so it works before any handler is built.
            LocationSdkJsonConfig sdkConfig = new LocationSdkJsonConfig(context);
            try
            {
                foregroundServiceEnabled = sdkConfig.toLocationConfig().getServiceConfig().isForegroundServiceEnabled();
            }
            catch (Throwable t)
            {
                foregroundServiceEnabled = false;
                sdkConfig.resetValues();
            }
        }
        return foregroundServiceEnabled;
    }

    /**
     * Builder for the Config Handler
     */
    public static class Builder
    {

        private Context context;

        private ErrorLogger logger;

        private Scheduler scheduler;

        private Tracker tracker;

        private LocationFetcher locationFetcher;

        private ConfigListener listener;

        private LocationConfigLimits validator;

        public Builder setContext(Context context)
        {
            this.context = context;
            return this;
        }

        public Builder setLogger(ErrorLogger logger)
        {
            this.logger = logger;
            return this;
        }

        public Builder setScheduler(Scheduler scheduler)
        {
            this.scheduler = scheduler;
            return this;
        }

        public Builder setTracker(Tracker tracker)
        {
            this.tracker = tracker;
            return this;
        }

        public Builder setLocationFetcher(LocationFetcher locationFetcher)
        {
            this.locationFetcher = locationFetcher;
            return this;
        }

        public Builder setListener(ConfigListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder setValidator(LocationConfigLimits validator)
        {
            this.validator = validator;
            return this;
        }

        public LocationConfigHandler build()
        {
            return new LocationConfigHandler(this);
        }
    }
}
