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

    @JsonKey(key = "ua")
    private UploadConfig uploadSettings;

    @JsonKey(key = "serv")
    private ServiceJsonConfig serviceSettings;

    @JsonKey(key = "scan")
    private ScanJsonConfig scanSettings;

    @JsonKey(key = "vm")
    private VisitManagerJsonConfig motionSettings;

    @JsonKey(key = "vd")
    private VisitDetectionJsonConfig vehicleSettings;

    @JsonKey(key = "vp")
    private VisitPredictionJsonConfig placesSettings;

    @JsonKey(key = "vmm")
    private VisitsModeManagerJsonConfig visitSettings;

    @JsonKey(key = "analytics")
    private TransmissionConfig analyticsSettings;

    @JsonKey(key = "en")
    private TransmissionConfig enableSettings;

    @JsonKey(key = "ed")
    private WifiApConfig wifiApSettings;

    @JsonKey(key = "us")
    private SessionConfig sessionSettings;

    public LocationSdkJsonConfig(Context context)
    {
        super(context, 1);
    }

    public LocationSdkConfig toLocationConfig()
    {
        LocationSdkConfig.Builder builder = (LocationSdkConfig.Builder) new LocationSdkConfig
                .Builder()
                .setTimestamp(timestamp);

        if (uploadSettings != null)
        {
            builder.setUserApplicationsConfig(uploadSettings.toUploadSettings());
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
        if (motionSettings != null)
        {
            builder.setVisitManagerConfig(motionSettings.toSettings());
        }
        if (vehicleSettings != null)
        {
            builder.setVisitDetectionConfig(vehicleSettings.toSettings());
        }
        if (placesSettings != null)
        {
            builder.setVisitPredictionConfig(placesSettings.toSettings());
        }
        if (visitSettings != null)
        {
            builder.setVisitsModeManagerConfig(visitSettings.toSettings());
        }
        if (wifiApSettings != null)
        {
            builder.setEnvironmentDetectorConfig(wifiApSettings.toSettings());
        }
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
        if (enableSettings != null)
        {
            builder.setCriticalErrorConfig(enableSettings.toConfig());
        }

        return builder.build();
    }

    public void fromLocationConfig(@NonNull LocationSdkConfig config)
    {
        uploadSettings = new UploadConfig(config.getUserApplicationsConfig());
        serviceSettings = new ServiceJsonConfig(config.getServiceConfig());
        scanSettings = new ScanJsonConfig(config.getScanConfig());
        analyticsSettings = new TransmissionConfig(config.getLocationAnalyticsConfig());
        motionSettings = new VisitManagerJsonConfig(config.getVisitManagerConfig());
        vehicleSettings = new VisitDetectionJsonConfig(config.getVisitDetectionConfig());
        placesSettings = new VisitPredictionJsonConfig(config.getVisitPredictionConfig());
        visitSettings = new VisitsModeManagerJsonConfig(config.getVisitsModeManagerConfig());
        wifiApSettings = new WifiApConfig(config.getEnvironmentDetectorConfig());
        privacyConfig = new PrivacyConfigHolder(config.getPrivacyConfig());
        sessionSettings = new SessionConfig(config.getUserSessionConfig());
        coreConfig = new CoreConfigHolder(config.getCoreConfig());
        timing = new UpdateTimingConfig(config.getUpdateTiming());
        enableSettings = new TransmissionConfig(config.getCriticalErrorConfig());
    }

    @Override
    public void resetValues()
    {
        super.resetValues();

        if (uploadSettings != null)
        {
            uploadSettings.clearFields();
        }
        else
        {
            uploadSettings = new UploadConfig();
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
        if (motionSettings != null)
        {
            motionSettings.clear();
        }
        else
        {
            motionSettings = new VisitManagerJsonConfig();
        }
        if (vehicleSettings != null)
        {
            vehicleSettings.clear();
        }
        else
        {
            vehicleSettings = new VisitDetectionJsonConfig();
        }
        if (placesSettings != null)
        {
            placesSettings.clear();
        }
        else
        {
            placesSettings = new VisitPredictionJsonConfig();
        }
        if (visitSettings != null)
        {
            visitSettings.clear();
        }
        else
        {
            visitSettings = new VisitsModeManagerJsonConfig();
        }
        if (analyticsSettings != null)
        {
            analyticsSettings.reset();
        }
        else
        {
            analyticsSettings = new TransmissionConfig();
        }
        if (wifiApSettings != null)
        {
            wifiApSettings.clearFields();
        }
        else
        {
            wifiApSettings = new WifiApConfig();
        }
        if (sessionSettings != null)
        {
            sessionSettings.clearFields();
        }
        else
        {
            sessionSettings = new SessionConfig();
        }
        if (enableSettings != null)
        {
            enableSettings.reset();
        }
        else
        {
            enableSettings = new TransmissionConfig();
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
        return "LocationSdkConfig";
    }

}
