/*
 * Holds the location SDK configuration as JSON-mapped section holders, each bound to a short key.
 * It adds these to the privacy, core and timing sections and the timestamp inherited from
 * PersistentConfig. toLocationConfig converts the holders into a LocationSdkConfig,
 * fromLocationConfig rebuilds every holder from one, and resetValues empties them.
 * LocationConfigHandler fills it from server JSON, converts it, writes clamped values back through
 * fromLocationConfig and then saves it. As a result, the saved form and the handler's in-memory
 * config agree.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.CoreConfigHolder;
import com.nornera.android.core.private_.JsonConfig.JsonKey;
import com.nornera.android.core.private_.PersistentConfig;
import com.nornera.android.core.private_.PrivacyConfigHolder;
import com.nornera.android.core.private_.TransmissionConfig;
import com.nornera.android.core.private_.UpdateTimingConfig;

/**
 * Persistent, JSON-mapped form of the location sdk configuration.
 */
public class LocationSdkJsonConfig extends PersistentConfig
{
    public static final String TAG = Logger.getTag(LocationSdkConfig.class);

    /**
     * The annotation binds each section to its JSON key; the JSON uses the key strings, not the
     * field names.
     */
    @JsonKey(key = "ua")
    private UploadConfig userApplicationsConfig;

    @JsonKey(key = "serv")
    private ServiceJsonConfig serviceSettings;

    @JsonKey(key = "scan")
    private ScanJsonConfig scanSettings;

    @JsonKey(key = "vm")
    private VisitManagerJsonConfig visitManagerConfig;

    @JsonKey(key = "vd")
    private VisitDetectionJsonConfig visitDetectionConfig;

    @JsonKey(key = "vp")
    private VisitPredictionJsonConfig visitPredictionConfig;

    @JsonKey(key = "vmm")
    private VisitsModeManagerJsonConfig visitsModeManagerConfig;

    /**
     * The analytics and critical error sections use the same TransmissionConfig holder type under
     * different keys.
     */
    @JsonKey(key = "analytics")
    private TransmissionConfig analyticsSettings;

    @JsonKey(key = "en")
    private TransmissionConfig criticalErrorConfig;

    @JsonKey(key = "ed")
    private WifiApConfig environmentDetectorConfig;

    @JsonKey(key = "us")
    private SessionConfig sessionSettings;

    public LocationSdkJsonConfig(Context context)
    {
        super(context, 1);
    }

    public LocationSdkConfig toLocationConfig()
    {
        // Starts from the stored timestamp. Each section below is set only when its holder is
        // non-null, so a missing section stays unset on the LocationSdkConfig builder.
        LocationSdkConfig.Builder builder = (LocationSdkConfig.Builder) new LocationSdkConfig
                .Builder()
                .setTimestamp(timestamp);

        if (userApplicationsConfig != null)
        {
            builder.setUserApplicationsConfig(userApplicationsConfig.toUploadSettings());
        }
        if (serviceSettings != null)
        {
            builder.setServiceConfig(serviceSettings.toServiceSettings());
        }
        if (scanSettings != null)
        {
            builder.setScanConfig(scanSettings.toScanSettings());
        }
        if (analyticsSettings != null)
        {
            builder.setLocationAnalyticsConfig(analyticsSettings.toConfig());
        }
        if (visitManagerConfig != null)
        {
            builder.setVisitManagerConfig(visitManagerConfig.toSettings());
        }
        if (visitDetectionConfig != null)
        {
            builder.setVisitDetectionConfig(visitDetectionConfig.toSettings());
        }
        if (visitPredictionConfig != null)
        {
            builder.setVisitPredictionConfig(visitPredictionConfig.toSettings());
        }
        if (visitsModeManagerConfig != null)
        {
            builder.setVisitsModeManagerConfig(visitsModeManagerConfig.toSettings());
        }
        if (environmentDetectorConfig != null)
        {
            builder.setEnvironmentDetectorConfig(environmentDetectorConfig.toSettings());
        }
        // privacyConfig, coreConfig and timing are inherited fields, converted in the same way.
        if (privacyConfig != null)
        {
            builder.setPrivacyConfig(privacyConfig.toPrivacyConfig());
        }
        if (sessionSettings != null)
        {
            builder.setUserSessionConfig(sessionSettings.toSessionSettings());
        }
        if (coreConfig != null)
        {
            builder.setCoreConfig(coreConfig.toCoreConfig());
        }
        if (timing != null)
        {
            builder.setUpdateTiming(timing.toUpdateTiming());
        }
        if (criticalErrorConfig != null)
        {
            builder.setCriticalErrorConfig(criticalErrorConfig.toConfig());
        }

        return builder.build();
    }

    /**
     * Replaces every holder, including the inherited privacy, core and timing ones, with a new
     * holder built from config, keeping nothing from the old holders. The timestamp is not changed
     * here.
     */
    public void fromLocationConfig(@NonNull LocationSdkConfig config)
    {
        userApplicationsConfig = new UploadConfig(config.getUserApplicationsConfig());
        serviceSettings = new ServiceJsonConfig(config.getServiceConfig());
        scanSettings = new ScanJsonConfig(config.getScanConfig());
        analyticsSettings = new TransmissionConfig(config.getLocationAnalyticsConfig());
        visitManagerConfig = new VisitManagerJsonConfig(config.getVisitManagerConfig());
        visitDetectionConfig = new VisitDetectionJsonConfig(config.getVisitDetectionConfig());
        visitPredictionConfig = new VisitPredictionJsonConfig(config.getVisitPredictionConfig());
        visitsModeManagerConfig = new VisitsModeManagerJsonConfig(config.getVisitsModeManagerConfig());
        environmentDetectorConfig = new WifiApConfig(config.getEnvironmentDetectorConfig());
        privacyConfig = new PrivacyConfigHolder(config.getPrivacyConfig());
        sessionSettings = new SessionConfig(config.getUserSessionConfig());
        coreConfig = new CoreConfigHolder(config.getCoreConfig());
        timing = new UpdateTimingConfig(config.getUpdateTiming());
        criticalErrorConfig = new TransmissionConfig(config.getCriticalErrorConfig());
    }

    @Override
    public void resetValues()
    {
        // The base reset runs first. Each section here is then cleared in place or, if null,
        // created empty, so afterwards none of these holders is null and toLocationConfig sets
        // every one of their sections.
        super.resetValues();

        if (userApplicationsConfig != null)
        {
            userApplicationsConfig.clearFields();
        }
        else
        {
            userApplicationsConfig = new UploadConfig();
        }
        if (serviceSettings != null)
        {
            serviceSettings.clearFields();
        }
        else
        {
            serviceSettings = new ServiceJsonConfig();
        }
        if (scanSettings != null)
        {
            scanSettings.clearFields();
        }
        else
        {
            scanSettings = new ScanJsonConfig();
        }
        if (visitManagerConfig != null)
        {
            visitManagerConfig.clear();
        }
        else
        {
            visitManagerConfig = new VisitManagerJsonConfig();
        }
        if (visitDetectionConfig != null)
        {
            visitDetectionConfig.clear();
        }
        else
        {
            visitDetectionConfig = new VisitDetectionJsonConfig();
        }
        if (visitPredictionConfig != null)
        {
            visitPredictionConfig.clear();
        }
        else
        {
            visitPredictionConfig = new VisitPredictionJsonConfig();
        }
        if (visitsModeManagerConfig != null)
        {
            visitsModeManagerConfig.clear();
        }
        else
        {
            visitsModeManagerConfig = new VisitsModeManagerJsonConfig();
        }
        if (analyticsSettings != null)
        {
            analyticsSettings.reset();
        }
        else
        {
            analyticsSettings = new TransmissionConfig();
        }
        if (environmentDetectorConfig != null)
        {
            environmentDetectorConfig.clearFields();
        }
        else
        {
            environmentDetectorConfig = new WifiApConfig();
        }
        if (sessionSettings != null)
        {
            sessionSettings.clearFields();
        }
        else
        {
            sessionSettings = new SessionConfig();
        }
        if (criticalErrorConfig != null)
        {
            criticalErrorConfig.reset();
        }
        else
        {
            criticalErrorConfig = new TransmissionConfig();
        }
    }

    @Override
    public synchronized boolean save(Context context)
    {
        return super.save(context);
    }

    @Override
    public String getUniqueName()
    {
        // A fixed name, not derived from the class, so it does not follow a rename of the class.
        return "LocationSdkConfig";
    }

}
