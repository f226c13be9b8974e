package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Visit prediction settings: the dwell geofence (sized from speed between a min and a max radius),
 * the predictor geofence, the prediction alarms and their back-off, and the activity transitions
 * to track. Times in milliseconds, radii in metres. Builder fields left null take the defaults.
 * JSON keys (VisitPredictionJsonConfig): tg_enabled is the dwell mode, sg_enabled the predictor
 * mode, pa_enabled the tracking switch, dwell_time the loitering delay, transit_radius and
 * transit_max_radius the dwell radii, radius and max_radius the predictor radii, latency and
 * max_latency the alarm intervals, max_runs the alarm count, exp_threshold and transit_backoff the
 * back-off, meaningful_times the schedule.
 */
public class AccuracySettings {

    /**
     * Every field is final and is always set. The constructor replaces any null left in the
     * Builder with a default.
     */
    private final boolean enabled;
    private final boolean dwellModeEnabled;
    private final boolean predictorModeEnabled;
    private final boolean trackingEnabled;
    private final boolean activityTransitionEnabled;
    private final boolean alarmWakeupEnabled;
    private final long loiteringDelay;
    private final double minDwellRadius;
    private final double maxDwellRadius;
    private final int predictorRadius;
    private final int maxPredictorRadius;
    private final long minAlarmInterval;
    private final long maxAlarmInterval;
    private final int maxAlarmCount;
    private final int backOffThreshold;
    private final int backOffMode;
    private final int responsivenessDelay;
    private final long geofenceExpiration;
    /**
     * These sets are compared with equals, so ScheduleEntry and ActivityTransition equality
     * decides whether two settings match.
     */
    private final Set<ScheduleEntry> scheduleSettings;
    private final Set<ActivityTransition> stillActivityTypes;
    private final Set<ActivityTransition> movingActivityTypes;

    /**
     * Every field takes its default.
     */
    public AccuracySettings() {
        this(new Builder());
    }

    /**
     * Sets passed to the builder are kept, not copied. Changing one after build also changes these
     * settings, their equals and their hashCode.
     */
    private AccuracySettings(Builder b) {
        // Each switch defaults to true, so an unset switch means on.
        enabled = b.enabled != null ? b.enabled : true;
        dwellModeEnabled = b.dwellModeEnabled != null ? b.dwellModeEnabled : true;
        predictorModeEnabled = b.predictorModeEnabled != null ? b.predictorModeEnabled : true;
        trackingEnabled = b.trackingEnabled != null ? b.trackingEnabled : true;
        activityTransitionEnabled = b.activityTransitionEnabled != null ? b.activityTransitionEnabled : true;
        alarmWakeupEnabled = b.alarmWakeupEnabled != null ? b.alarmWakeupEnabled : true;
        // 5 minutes = 300000 ms.
        loiteringDelay = b.loiteringDelay != null ? b.loiteringDelay : TimeUnit.MINUTES.toMillis(5);
        minDwellRadius = b.minDwellRadius != null ? b.minDwellRadius : 100.0;
        maxDwellRadius = b.maxDwellRadius != null ? b.maxDwellRadius : 1000.0;
        predictorRadius = b.predictorRadius != null ? b.predictorRadius : 150;
        maxPredictorRadius = b.maxPredictorRadius != null ? b.maxPredictorRadius : 500;
        // Alarm intervals default to 5 min = 300000 ms and 2 h = 7200000 ms.
        minAlarmInterval = b.minAlarmInterval != null ? b.minAlarmInterval : TimeUnit.MINUTES.toMillis(5);
        maxAlarmInterval = b.maxAlarmInterval != null ? b.maxAlarmInterval : TimeUnit.HOURS.toMillis(2);
        // Defaults: 10 alarms, back-off threshold 3, linear back-off (mode 1).
        maxAlarmCount = b.maxAlarmCount != null ? b.maxAlarmCount : 10;
        backOffThreshold = b.backOffThreshold != null ? b.backOffThreshold : 3;
        backOffMode = b.backOffMode != null ? b.backOffMode : 1;
        responsivenessDelay = b.responsivenessDelay != null ? b.responsivenessDelay : 0;
        // 1 day = 86400000 ms.
        geofenceExpiration = b.geofenceExpiration != null ? b.geofenceExpiration : TimeUnit.DAYS.toMillis(1);
        // The empty default set is immutable.
        scheduleSettings = b.scheduleSettings != null ? b.scheduleSettings : Collections.<ScheduleEntry>emptySet();
        stillActivityTypes = b.stillActivityTypes != null ? b.stillActivityTypes
                : Collections.singleton(new ActivityTransition(3, 0));
        // The default moving set is a new HashSet on every construction, while the default still
        // set is an immutable singleton.
        movingActivityTypes = b.movingActivityTypes != null ? b.movingActivityTypes
                : new HashSet<>(Arrays.asList(new ActivityTransition(0, 0),
                        new ActivityTransition(1, 0), new ActivityTransition(2, 0)));
    }

    /**
     * Sets every field, so build() on the result gives settings equal to these. Change single
     * fields on it to derive new settings.
     */
    public Builder toBuilder() {
        return new Builder().setEnabled(enabled).setDwellModeEnabled(dwellModeEnabled)
                .setPredictorModeEnabled(predictorModeEnabled).setTrackingEnabled(trackingEnabled)
                .setActivityTransitionEnabled(activityTransitionEnabled)
                .setAlarmWakeupEnabled(alarmWakeupEnabled).setLoiteringDelay(loiteringDelay)
                .setMinDwellRadius(minDwellRadius).setMaxDwellRadius(maxDwellRadius)
                .setPredictorRadius(predictorRadius).setMaxPredictorRadius(maxPredictorRadius)
                .setMinAlarmInterval(minAlarmInterval).setMaxAlarmInterval(maxAlarmInterval)
                .setMaxAlarmCount(maxAlarmCount).setBackOffThreshold(backOffThreshold)
                .setBackOffMode(backOffMode).setResponsivenessDelay(responsivenessDelay)
                .setGeofenceExpiration(geofenceExpiration).setScheduleSettings(scheduleSettings)
                .setStillActivityTypes(stillActivityTypes).setMovingActivityTypes(movingActivityTypes);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDwellModeEnabled() {
        return dwellModeEnabled;
    }

    public boolean isPredictorModeEnabled() {
        return predictorModeEnabled;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public boolean isActivityTransitionEnabled() {
        return activityTransitionEnabled;
    }

    public boolean isAlarmWakeupEnabled() {
        return alarmWakeupEnabled;
    }

    public long getLoiteringDelay() {
        return loiteringDelay;
    }

    public double getMinDwellRadius() {
        return minDwellRadius;
    }

    public double getMaxDwellRadius() {
        return maxDwellRadius;
    }

    public int getPredictorRadius() {
        return predictorRadius;
    }

    public int getMaxPredictorRadius() {
        return maxPredictorRadius;
    }

    public long getMinAlarmInterval() {
        return minAlarmInterval;
    }

    public long getMaxAlarmInterval() {
        return maxAlarmInterval;
    }

    public int getMaxAlarmCount() {
        return maxAlarmCount;
    }

    public int getBackOffThreshold() {
        return backOffThreshold;
    }

    /**
     * 0 constant, 1 linear.
     */
    public int getBackOffMode() {
        return backOffMode;
    }

    public int getResponsivenessDelay() {
        return responsivenessDelay;
    }

    public long getGeofenceExpiration() {
        return geofenceExpiration;
    }

    public Set<ScheduleEntry> getScheduleSettings() {
        return scheduleSettings;
    }

    public Set<ActivityTransition> getStillActivityTypes() {
        return stillActivityTypes;
    }

    public Set<ActivityTransition> getMovingActivityTypes() {
        return movingActivityTypes;
    }

    /**
     * The field order here fixes equals, hashCode and toString. A new field must be added here
     * too, or two settings that differ only in it compare equal.
     */
    private List<Object> values() {
        return Arrays.<Object>asList(enabled, dwellModeEnabled, predictorModeEnabled,
                trackingEnabled, activityTransitionEnabled, alarmWakeupEnabled, loiteringDelay,
                minDwellRadius, maxDwellRadius, predictorRadius, maxPredictorRadius,
                minAlarmInterval, maxAlarmInterval, maxAlarmCount, backOffThreshold, backOffMode,
                responsivenessDelay, geofenceExpiration, scheduleSettings, stillActivityTypes,
                movingActivityTypes);
    }

    @Override
    public boolean equals(Object o) {
        // getClass rather than instanceof, so a subclass never equals a plain AccuracySettings.
        return this == o || o != null && getClass() == o.getClass()
                && values().equals(((AccuracySettings) o).values());
    }

    @Override
    public int hashCode() {
        // The list hash of the same values, so it stays consistent with equals.
        return values().hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        // For example "AccuracySettings[true, true, ...]", in values() order.
        return "AccuracySettings" + values();
    }

    /**
     * Every field starts null, which means default. Passing null to a setter restores the default.
     */
    public static class Builder {

        private Boolean enabled;
        private Boolean dwellModeEnabled;
        private Boolean predictorModeEnabled;
        private Boolean trackingEnabled;
        private Boolean activityTransitionEnabled;
        private Boolean alarmWakeupEnabled;
        private Long loiteringDelay;
        private Double minDwellRadius;
        private Double maxDwellRadius;
        private Integer predictorRadius;
        private Integer maxPredictorRadius;
        private Long minAlarmInterval;
        private Long maxAlarmInterval;
        private Integer maxAlarmCount;
        private Integer backOffThreshold;
        private Integer backOffMode;
        private Integer responsivenessDelay;
        private Long geofenceExpiration;
        private Set<ScheduleEntry> scheduleSettings;
        private Set<ActivityTransition> stillActivityTypes;
        private Set<ActivityTransition> movingActivityTypes;

        public Builder setEnabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setDwellModeEnabled(Boolean dwellModeEnabled) {
            this.dwellModeEnabled = dwellModeEnabled;
            return this;
        }

        public Builder setPredictorModeEnabled(Boolean predictorModeEnabled) {
            this.predictorModeEnabled = predictorModeEnabled;
            return this;
        }

        public Builder setTrackingEnabled(Boolean trackingEnabled) {
            this.trackingEnabled = trackingEnabled;
            return this;
        }

        public Builder setActivityTransitionEnabled(Boolean activityTransitionEnabled) {
            this.activityTransitionEnabled = activityTransitionEnabled;
            return this;
        }

        public Builder setAlarmWakeupEnabled(Boolean alarmWakeupEnabled) {
            this.alarmWakeupEnabled = alarmWakeupEnabled;
            return this;
        }

        public Builder setLoiteringDelay(Long loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setMinDwellRadius(Double minDwellRadius) {
            this.minDwellRadius = minDwellRadius;
            return this;
        }

        public Builder setMaxDwellRadius(Double maxDwellRadius) {
            this.maxDwellRadius = maxDwellRadius;
            return this;
        }

        public Builder setPredictorRadius(Integer predictorRadius) {
            this.predictorRadius = predictorRadius;
            return this;
        }

        public Builder setMaxPredictorRadius(Integer maxPredictorRadius) {
            this.maxPredictorRadius = maxPredictorRadius;
            return this;
        }

        public Builder setMinAlarmInterval(Long minAlarmInterval) {
            this.minAlarmInterval = minAlarmInterval;
            return this;
        }

        public Builder setMaxAlarmInterval(Long maxAlarmInterval) {
            this.maxAlarmInterval = maxAlarmInterval;
            return this;
        }

        public Builder setMaxAlarmCount(Integer maxAlarmCount) {
            this.maxAlarmCount = maxAlarmCount;
            return this;
        }

        public Builder setBackOffThreshold(Integer backOffThreshold) {
            this.backOffThreshold = backOffThreshold;
            return this;
        }

        public Builder setBackOffMode(Integer backOffMode) {
            this.backOffMode = backOffMode;
            return this;
        }

        public Builder setResponsivenessDelay(Integer responsivenessDelay) {
            this.responsivenessDelay = responsivenessDelay;
            return this;
        }

        public Builder setGeofenceExpiration(Long geofenceExpiration) {
            this.geofenceExpiration = geofenceExpiration;
            return this;
        }

        public Builder setScheduleSettings(Set<ScheduleEntry> scheduleSettings) {
            this.scheduleSettings = scheduleSettings;
            return this;
        }

        public Builder setStillActivityTypes(Set<ActivityTransition> stillActivityTypes) {
            this.stillActivityTypes = stillActivityTypes;
            return this;
        }

        public Builder setMovingActivityTypes(Set<ActivityTransition> movingActivityTypes) {
            this.movingActivityTypes = movingActivityTypes;
            return this;
        }

        /**
         * Can be called repeatedly. Each call makes new settings from the current fields, sharing
         * the same sets.
         */
        public AccuracySettings build() {
            return new AccuracySettings(this);
        }
    }
}
