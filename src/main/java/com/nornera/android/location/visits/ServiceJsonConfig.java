package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

public class ServiceJsonConfig extends JsonConfig
{
    @JsonKey(key = "job_scheduler_enabled")
    private Boolean jobSchedulerEnabled;

    @JsonKey(key = "idle_serv_ls")
    private Long idleServiceLimit;

    @JsonKey(key = "fore_serv_en")
    private Boolean foregroundServiceEnabled;

    @JsonKey(key = "location_tracking_enabled")
    private Boolean locationTrackingEnabled;

    public ServiceJsonConfig()
    {

    }

    public ServiceJsonConfig(@NonNull ServiceConfig serviceSettings)
    {
        this.idleServiceLimit = serviceSettings.getIdleServiceLifespan();
        this.foregroundServiceEnabled = serviceSettings.isForegroundServiceEnabled();
        this.locationTrackingEnabled = serviceSettings.isLocationTrackingEnabled();
        this.jobSchedulerEnabled = serviceSettings.isJobSchedulerEnabled();
    }

    public ServiceConfig toServiceSettings()
    {
        return new ServiceConfig.ServiceConfigBuilder()
                .setIdleServiceLifespan(idleServiceLimit)
                .setForegroundServiceEnabled(foregroundServiceEnabled)
                .setJobSchedulerEnabled(jobSchedulerEnabled)
                .setLocationTrackingEnabled(locationTrackingEnabled)
                .build();
    }

    public void clearFields()
    {
        this.idleServiceLimit = null;
        this.foregroundServiceEnabled = null;
        this.locationTrackingEnabled = null;
        this.jobSchedulerEnabled = null;
    }
}
