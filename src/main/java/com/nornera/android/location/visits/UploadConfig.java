/*
 * Maps the user applications upload settings to four nullable JSON fields. The constructor copies
 * them from a UserApplicationsConfig, and toUploadSettings rebuilds one through its builder.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

public class UploadConfig extends JsonConfig
{
    /**
     * The interval and the three switches are boxed so clearFields can null them. The JSON key
     * names differ from the getter names; for example, "inter_upload" holds
     * getIntervalBetweenEachUpload.
     */
    @JsonKey(key = "inter_upload")
    private Long uploadInterval;

    @JsonKey(key = "inst_pkgs_enabled")
    private Boolean installedPackagesEnabled;

    @JsonKey(key = "filter_sys_apps")
    private Boolean filterSystemApps;

    @JsonKey(key = "fallback_method_enabled")
    private Boolean fallbackMethodEnabled;

    public UploadConfig()
    {

    }

    public UploadConfig(@NonNull UserApplicationsConfig uploadSettings)
    {
        this.uploadInterval = uploadSettings.getIntervalBetweenEachUpload();
        this.installedPackagesEnabled = uploadSettings.isInstalledAppsUploadEnabled();
        this.filterSystemApps = uploadSettings.isSystemAppsFilterEnabled();
        this.fallbackMethodEnabled = uploadSettings.isFallbackMethodEnabled();
    }

    public UserApplicationsConfig toUploadSettings()
    {
        // Fields left null by clearFields are passed to the builder unchanged.
        return new UserApplicationsConfig.UserApplicationsConfigBuilder()
                .setIntervalBetweenEachUpload(uploadInterval)
                .setInstalledAppsUploadEnabled(installedPackagesEnabled)
                .setSystemAppsFilterEnabled(filterSystemApps)
                .setFallbackMethodEnabled(fallbackMethodEnabled)
                .build();
    }

    public void clearFields()
    {
        this.uploadInterval = null;
        this.installedPackagesEnabled = null;
        this.filterSystemApps = null;
        this.fallbackMethodEnabled = null;
    }

}
