/*
 * Enforces lower bounds on a LocationSdkConfig, on top of the checks inherited from
 * TransmissionLimits. isValid requires four sections to be present and each at or above its
 * minimum. clampToLimits starts from the inherited normalize builder and raises only the values
 * that fall short, never lowering any. LocationConfigHandler uses isValid as a gate and calls
 * clampToLimits only when that gate fails.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.AnalyticsConfig;
import com.nornera.android.core.private_.ConfigWrapper;
import com.nornera.android.core.private_.TransmissionLimits;

import java.util.concurrent.TimeUnit;

public class LocationConfigLimits extends TransmissionLimits
{
    /**
     * Minimums in milliseconds: 10 s for the session update, 5 min for both alarm bounds, 1 h for
     * transmission and 1 min for the idle service lifespan.
     */
    private static long minSessionMillis = TimeUnit.SECONDS.toMillis(10);
    private static long minAlarmIntervalMillis = TimeUnit.MINUTES.toMillis(5);
    private static long minMaxAlarmIntervalMillis = TimeUnit.MINUTES.toMillis(5);
    private static long minTransmissionIntervalMillis = TimeUnit.HOURS.toMillis(1);
    private static long minServiceMillis = TimeUnit.MINUTES.toMillis(1);

    /**
     * Checks whether the fields in the config are valid or not.
     */
    public boolean isValid(LocationSdkConfig config)
    {
        // The cast selects the inherited isValid(ConfigWrapper) overload; without it the call
        // would resolve back to this method. A null section makes the whole config invalid.
        return config != null && isValid((ConfigWrapper) config)
                && isSessionIntervalValid(config.getUserSessionConfig())
                && isAccuracyValid(config.getVisitPredictionConfig())
                && isTransmissionIntervalValid(config.getLocationAnalyticsConfig())
                && isServiceValid(config.getServiceConfig());
    }

    /**
     * Applies minimum limits to the config.
     */
    public LocationSdkConfig clampToLimits(LocationSdkConfig config)
    {
        if (config != null)
        {
            // The builder is seeded from the base class's normalization, which covers the
            // inherited limits; the steps below override it only where a minimum is missed.
            LocationSdkConfig.Builder builder = (LocationSdkConfig.Builder) normalize(config);
            UserSessionConfig sessionSettings = config.getUserSessionConfig();

            if (!isSessionIntervalValid(sessionSettings))
            {
                // A value is raised only when it is below the minimum: an interval of 3000 ms
                // becomes 10000 ms, while 20000 ms is kept.
                if (sessionSettings.getUserSessionUpdateInterval() < minSessionMillis)
                {
                    builder.setUserSessionConfig(new UserSessionConfig(minSessionMillis));
                }
            }

            AccuracySettings accuracySettings = config.getVisitPredictionConfig();
            if (!isAccuracyValid(accuracySettings))
            {
                AccuracySettings.Builder accuracySettingsBuilder = accuracySettings.toBuilder();
                // Each bound is raised separately. For example, a min of 60000 ms with a max of
                // 600000 ms becomes a min of 300000 ms and keeps its max.
                if (accuracySettings.getMinAlarmInterval() < minAlarmIntervalMillis)
                {
                    accuracySettingsBuilder.setMinAlarmInterval(minAlarmIntervalMillis);
                }
                if (accuracySettings.getMaxAlarmInterval() < minMaxAlarmIntervalMillis)
                {
                    accuracySettingsBuilder.setMaxAlarmInterval(minMaxAlarmIntervalMillis);
                }
                builder.setVisitPredictionConfig(accuracySettingsBuilder.build());
            }

            AnalyticsConfig analyticsConfig = config.getLocationAnalyticsConfig();
            // A null analytics section is left as it is here, although isValid still reports such
            // a config as invalid.
            if (analyticsConfig != null)
            {
                // For example, 1800000 ms (30 min) is raised to 3600000 ms.
                if (analyticsConfig.getTransmissionInterval() < minTransmissionIntervalMillis)
                {
                    builder.setLocationAnalyticsConfig(analyticsConfig.toBuilder()
                            .withTransmissionInterval(minTransmissionIntervalMillis)
                            .build());
                }
            }

            ServiceConfig serviceConfig = config.getServiceConfig();
            if (serviceConfig != null)
            {
                // For example, an idle lifespan of 30000 ms becomes 60000 ms; 90000 ms is kept.
                if (serviceConfig.getIdleServiceLifespan() < minServiceMillis)
                {
                    serviceConfig = new ServiceConfig.ServiceConfigBuilder(serviceConfig)
                            .setIdleServiceLifespan(minServiceMillis)
                            .build();
                    builder.setServiceConfig(serviceConfig);
                }
            }

            return builder.build();
        }
        // A null config in gives null out.
        return null;
    }

    /**
     * Checks if the user session is valid
     */
    private boolean isSessionIntervalValid(UserSessionConfig settings)
    {
        return settings != null && settings.getUserSessionUpdateInterval() >= minSessionMillis;
    }

    /**
     * Checks if the accuracy settings is valid or not
     */
    private boolean isAccuracyValid(AccuracySettings settings)
    {
        return settings != null &&
                settings.getMinAlarmInterval() >= minAlarmIntervalMillis &&
                settings.getMaxAlarmInterval() >= minMaxAlarmIntervalMillis;
    }

    /**
     * Checks if the analytics config is valid
     */
    private boolean isTransmissionIntervalValid(AnalyticsConfig settings)
    {
        return settings != null && settings.getTransmissionInterval() >= minTransmissionIntervalMillis;
    }

    /**
     * Checks if the service config is valid
     */
    private boolean isServiceValid(ServiceConfig settings)
    {
        return settings != null && settings.getIdleServiceLifespan() >= minServiceMillis;
    }
}
