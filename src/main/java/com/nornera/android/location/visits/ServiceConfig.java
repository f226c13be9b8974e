/*
 * Holds service settings: how long an idle service lives, in milliseconds (default three minutes,
 * 180,000), and switches for foreground service, location tracking and job scheduling. The
 * no-argument constructor applies resetToDefaults, and the builder resolves unset fields to the
 * same defaults. The builder's copy constructor lets a caller start from an existing config and
 * change a few fields before build. equals and hashCode compare all four values.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class ServiceConfig {

    public static final long DEFAULT_IDLE_SERVICE_LIFESPAN = TimeUnit.MINUTES.toMillis(3);
    private long idleServiceLifespan;
    private boolean foregroundServiceEnabled;
    private boolean locationTrackingEnabled;
    private boolean jobSchedulerEnabled;

    public ServiceConfig() {
        resetToDefaults();
    }

    /**
     * Null means not set: lifespan falls back to 180,000 ms, foreground service to false, and
     * location tracking and job scheduling to true, matching resetToDefaults.
     */
    private ServiceConfig(ServiceConfigBuilder builder) {
        this.idleServiceLifespan = builder.idleServiceLifespan != null ? builder.idleServiceLifespan : DEFAULT_IDLE_SERVICE_LIFESPAN;
        this.foregroundServiceEnabled = builder.foregroundServiceEnabled != null ? builder.foregroundServiceEnabled : false;
        this.locationTrackingEnabled = builder.locationTrackingEnabled != null ? builder.locationTrackingEnabled : true;
        this.jobSchedulerEnabled = builder.jobSchedulerEnabled != null ? builder.jobSchedulerEnabled : true;
    }

    public long getIdleServiceLifespan() {
        return idleServiceLifespan;
    }

    public boolean isForegroundServiceEnabled() {
        return foregroundServiceEnabled;
    }

    public boolean isLocationTrackingEnabled() {
        return locationTrackingEnabled;
    }

    public boolean isJobSchedulerEnabled() {
        return jobSchedulerEnabled;
    }

    /**
     * Keep these values in step with the fallbacks in the private constructor so both creation
     * routes produce equal defaults.
     */
    protected void resetToDefaults() {
        this.idleServiceLifespan = DEFAULT_IDLE_SERVICE_LIFESPAN;
        this.foregroundServiceEnabled = false;
        this.locationTrackingEnabled = true;
        this.jobSchedulerEnabled = true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so a subclass instance never equals a plain
        // ServiceConfig even when every value matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ServiceConfig that = (ServiceConfig) o;

        if (idleServiceLifespan != that.idleServiceLifespan) {
            return false;
        }
        if (foregroundServiceEnabled != that.foregroundServiceEnabled) {
            return false;
        }
        if (jobSchedulerEnabled != that.jobSchedulerEnabled) {
            return false;
        }
        return locationTrackingEnabled == that.locationTrackingEnabled;
    }

    @Override
    public int hashCode() {
        // Same fold as the other configs: 180,000 fits in the low 32 bits, so the first term is
        // 180,000. Each boolean then adds 1 or 0 after the total is multiplied by 31.
        int result = (int) (idleServiceLifespan ^ (idleServiceLifespan >>> 32));
        result = 31 * result + (foregroundServiceEnabled ? 1 : 0);
        result = 31 * result + (locationTrackingEnabled ? 1 : 0);
        result = 31 * result + (jobSchedulerEnabled ? 1 : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "ServiceConfig{" +
                "idleServiceLifespan=" + idleServiceLifespan +
                ", foregroundServiceEnabled=" + foregroundServiceEnabled +
                ", jobSchedulerEnabled=" + jobSchedulerEnabled +
                ", locationTrackingEnabled=" + locationTrackingEnabled +
                '}';
    }

    public static class ServiceConfigBuilder {

        private Long idleServiceLifespan;
        private Boolean foregroundServiceEnabled;
        private Boolean locationTrackingEnabled;
        private Boolean jobSchedulerEnabled;

        public ServiceConfigBuilder() {
        }

        /**
         * Boxes every value from the given config, so calling build with no changes reproduces an
         * equal config. A null argument throws NullPointerException on the first field read.
         */
        public ServiceConfigBuilder(ServiceConfig serviceConfig) {
            this.idleServiceLifespan = serviceConfig.idleServiceLifespan;
            this.foregroundServiceEnabled = serviceConfig.foregroundServiceEnabled;
            this.locationTrackingEnabled = serviceConfig.locationTrackingEnabled;
            this.jobSchedulerEnabled = serviceConfig.jobSchedulerEnabled;
        }

        public ServiceConfigBuilder setIdleServiceLifespan(Long idleServiceLifespan) {
            this.idleServiceLifespan = idleServiceLifespan;
            return this;
        }

        public ServiceConfigBuilder setForegroundServiceEnabled(Boolean foregroundServiceEnabled) {
            this.foregroundServiceEnabled = foregroundServiceEnabled;
            return this;
        }

        public ServiceConfigBuilder setLocationTrackingEnabled(Boolean locationTrackingEnabled) {
            this.locationTrackingEnabled = locationTrackingEnabled;
            return this;
        }

        public ServiceConfigBuilder setJobSchedulerEnabled(Boolean jobSchedulerEnabled){
            this.jobSchedulerEnabled = jobSchedulerEnabled;
            return this;
        }

        /**
         * Each call creates a new config from the builder's current fields.
         */
        public ServiceConfig build() {
            return new ServiceConfig(this);
        }
    }
}
