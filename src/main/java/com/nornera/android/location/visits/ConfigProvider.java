package com.nornera.android.location.visits;

import com.nornera.android.core.private_.AnalyticsConfig;
import com.nornera.android.core.private_.CoreConfig;
import com.nornera.android.core.private_.NetworkResponse;
import com.nornera.android.core.private_.PrivacyConfig;

/**
 * The location config that the services read, and its loading from the server.
 */
public interface ConfigProvider
{

    /**
     * Starts the periodic download of the config; false when it is already running.
     */
    boolean loadConfig(NetworkResponse<byte[]> callback);

    void onError(Throwable throwable, NetworkResponse<byte[]> callback);

    /**
     * EventManager reads this config again on every record and send, but it reads the queue's row
     * and size limits only once, when it is built.
     */
    AnalyticsConfig getAnalyticsConfig();

    ScanConfig getScanConfig();

    ServiceConfig getServiceSettings();

    UserApplicationsConfig getUploadSettings();

    VisitManagerConfig getVisitManagerConfig();

    VisitDetectionConfig getVisitDetectionConfig();

    AccuracySettings getAccuracySettings();

    VisitsModeManagerConfig getVisitsModeManagerConfig();

    EnvironmentDetectorConfig getEnvironmentDetectorConfig();

    long getUpdateInterval();

    boolean isEnabled();

    PrivacyConfig getPrivacyConfig();

    CoreConfig getCoreConfig();

    void reset();
}
