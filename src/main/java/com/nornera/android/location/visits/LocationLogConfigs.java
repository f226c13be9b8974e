/*
 * Creates the critical-error and analytics log configurations. Each has its own storage and log
 * name, level 2 and its own endpoint.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.log.LogConfig;
import com.nornera.android.core.private_.CoreEndpoints;
import com.nornera.android.core.private_.Endpoint;

public class LocationLogConfigs
{

    /**
     * Critical errors use the core SDK's endpoint, and analytics uses the location analytics
     * endpoint. Both are read once, when the class loads.
     */
    public static final Endpoint CRITICAL_ERROR_ENDPOINT = CoreEndpoints.getCriticalErrorEndpoint();
    private static final Endpoint ANALYTICS_ENDPOINT = LocationEndpoints.getAnalyticsEndpoint();

    /**
     * Builds a fresh LogConfig on each call; the main module passes this one into
     * CoreConfiguration.
     */
    public static LogConfig createCriticalErrorLogConfig()
    {
        return new LogConfig.Builder()
                .setStorageName("NorneRaLocationCriticalErrorLogs")
                .setLogName("NorneRaLocationCriticalError")
                .setLevel(2)
                .setEndpoint(CRITICAL_ERROR_ENDPOINT)
                .build();
    }

    public static LogConfig createAnalyticsLogConfig()
    {
        return new LogConfig.Builder()
                .setStorageName("NorneRaLocationAnalyticsLogs")
                .setLogName("NorneRaLocationAnalyticsLogs")
                .setLevel(2)
                .setEndpoint(ANALYTICS_ENDPOINT)
                .build();
    }
}
