/*
 * Checks and clamps the update timing carried by a ConfigWrapper. The self-update time must lie
 * between 1 hour and 7 days, and the backoff time between 15 minutes and 7 days, with both ends
 * included. isValid reports whether a config already fits. normalize returns a builder of the
 * config, with the timing clamped only when it does not fit.
 */
package com.nornera.android.core.private_;

import java.util.concurrent.TimeUnit;

public class TransmissionLimits {

    // Max self-update time
    private static long maxTimeInterval = TimeUnit.DAYS.toMillis(7);

    // Min self-update time
    private static long minTimeInterval = TimeUnit.HOURS.toMillis(1);

    // Max backoff time
    private static long maxBackoffTime = TimeUnit.DAYS.toMillis(7);

    // Min backoff time
    private static long minBackoffTime = TimeUnit.MINUTES.toMillis(15);

    protected boolean isValid(ConfigWrapper config) {
        return config != null && withinLimits(config.getUpdateTiming());
    }

    /**
     * Returns null for a null config. Otherwise it returns a builder from toBuilder, calling
     * setUpdateTiming only when a time lies outside its range.
     */
    protected ConfigWrapper.ConfigWrapperBuilder normalize(ConfigWrapper config) {
        if (config != null) {
            ConfigWrapper.ConfigWrapperBuilder builder = config.toBuilder();
            UpdateTiming updateTiming = config.getUpdateTiming();
            if (!withinLimits(updateTiming)) {
                builder.setUpdateTiming(clamp(updateTiming));
            }
            return builder;
        }
        return null;
    }

    /**
     * Clamps both times together, and a time already in range comes back unchanged. Example: a
     * self-update time of 30 minutes becomes 3,600,000 (1 hour), and a backoff of 10 days becomes
     * 604,800,000 (7 days).
     */
    private UpdateTiming clamp(UpdateTiming updateTiming) {
        long suTime = clampUpdateTime(updateTiming.getSelfUpdateTime());
        long boTime = clampBackoffTime(updateTiming.getBackoffTime());
        return new UpdateTiming(suTime, boTime);
    }

    private boolean withinLimits(UpdateTiming updateTiming) {
        return isUpdateTimeValid(updateTiming.getSelfUpdateTime()) && isBackoffTimeValid(updateTiming.getBackoffTime());
    }

    private long clampUpdateTime(long time) {
        return (time < minTimeInterval) ? minTimeInterval : ((time > maxTimeInterval) ? maxTimeInterval : time);
    }

    private long clampBackoffTime(long time) {
        return (time < minBackoffTime) ? minBackoffTime : ((time > maxBackoffTime) ? maxBackoffTime : time);
    }

    private boolean isUpdateTimeValid(long time) {
        return time <= maxTimeInterval && time >= minTimeInterval;
    }

    private boolean isBackoffTimeValid(long time) {
        return time <= maxBackoffTime && time >= minBackoffTime;
    }
}
