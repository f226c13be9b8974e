/*
 * Holds settings for uploading installed applications: the interval between uploads in
 * milliseconds (default seven days) and switches for the upload itself, the system-app filter and
 * a fallback method. Defaults come either from resetToDefaults via the no-argument constructor or
 * from the builder constructor's null fallbacks, which use the same values. Unlike the sibling
 * configs, resetToDefaults is public, so any holder of an instance can revert it in place.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class UserApplicationsConfig {

    /**
     * Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
     */
    public static final long DEFAULT_INTERVAL_BETWEEN_UPLOADS = TimeUnit.DAYS.toMillis(7);

    private long intervalBetweenEachUpload;
    private boolean installedAppsUploadEnabled;
    private boolean systemAppsFilterEnabled;
    private boolean fallbackMethodEnabled;

    public UserApplicationsConfig() {
        resetToDefaults();
    }

    /**
     * Public, so it can be called directly with a builder as well as through build. When a field
     * is null, uploads default to off, the system-app filter to on and the fallback to off.
     */
    public UserApplicationsConfig(UserApplicationsConfigBuilder builder) {
        this.intervalBetweenEachUpload = builder.intervalBetweenEachUpload != null ? builder.intervalBetweenEachUpload : DEFAULT_INTERVAL_BETWEEN_UPLOADS;
        this.installedAppsUploadEnabled = builder.installedAppsUploadEnabled != null ? builder.installedAppsUploadEnabled : false;
        this.systemAppsFilterEnabled = builder.systemAppsFilterEnabled != null ? builder.systemAppsFilterEnabled : true;
        this.fallbackMethodEnabled = builder.fallbackMethodEnabled != null ? builder.fallbackMethodEnabled : false;
    }

    public long getIntervalBetweenEachUpload() {
        return intervalBetweenEachUpload;
    }

    public boolean isInstalledAppsUploadEnabled() {
        return installedAppsUploadEnabled;
    }

    public boolean isSystemAppsFilterEnabled() {
        return systemAppsFilterEnabled;
    }

    public boolean isFallbackMethodEnabled() {
        return fallbackMethodEnabled;
    }

    /**
     * Changes this instance in place. Because hashCode depends on these fields, do not reset an
     * instance while it is a key in a hash-based set or map, since its hash would change under it.
     */
    public void resetToDefaults() {
        this.intervalBetweenEachUpload = DEFAULT_INTERVAL_BETWEEN_UPLOADS;
        this.installedAppsUploadEnabled = false;
        this.systemAppsFilterEnabled = true;
        this.fallbackMethodEnabled = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance never compares equal to this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UserApplicationsConfig that = (UserApplicationsConfig) o;

        if (intervalBetweenEachUpload != that.intervalBetweenEachUpload) {
            return false;
        }
        if (installedAppsUploadEnabled != that.installedAppsUploadEnabled) {
            return false;
        }
        if (systemAppsFilterEnabled != that.systemAppsFilterEnabled) {
            return false;
        }
        return fallbackMethodEnabled == that.fallbackMethodEnabled;
    }

    @Override
    public int hashCode() {
        // The seven-day default, 604,800,000, is below 2,147,483,648, so its high half is zero and
        // the fold yields 604,800,000 unchanged.
        int result = (int) (intervalBetweenEachUpload ^ (intervalBetweenEachUpload >>> 32));
        result = 31 * result + (installedAppsUploadEnabled ? 1 : 0);
        result = 31 * result + (systemAppsFilterEnabled ? 1 : 0);
        result = 31 * result + (fallbackMethodEnabled ? 1 : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "UserApplicationsConfig{" +
                "intervalBetweenEachUpload=" + intervalBetweenEachUpload +
                ", installedAppsUploadEnabled=" + installedAppsUploadEnabled +
                ", systemAppsFilterEnabled=" + systemAppsFilterEnabled +
                ", fallbackMethodEnabled=" + fallbackMethodEnabled +
                '}';
    }

    /**
     * Boxed fields start null, meaning use the default; setters chain, and build may be called
     * more than once.
     */
    public static class UserApplicationsConfigBuilder {

        private Long intervalBetweenEachUpload;
        private Boolean installedAppsUploadEnabled;
        private Boolean systemAppsFilterEnabled;
        private Boolean fallbackMethodEnabled;

        public UserApplicationsConfigBuilder setIntervalBetweenEachUpload(Long intervalBetweenEachUpload) {
            this.intervalBetweenEachUpload = intervalBetweenEachUpload;
            return this;
        }

        public UserApplicationsConfigBuilder setInstalledAppsUploadEnabled(Boolean installedAppsUploadEnabled) {
            this.installedAppsUploadEnabled = installedAppsUploadEnabled;
            return this;
        }

        public UserApplicationsConfigBuilder setSystemAppsFilterEnabled(Boolean systemAppsFilterEnabled) {
            this.systemAppsFilterEnabled = systemAppsFilterEnabled;
            return this;
        }

        public UserApplicationsConfigBuilder setFallbackMethodEnabled(Boolean fallbackMethodEnabled) {
            this.fallbackMethodEnabled = fallbackMethodEnabled;
            return this;
        }

        public UserApplicationsConfig build() {
            return new UserApplicationsConfig(this);
        }
    }
}
