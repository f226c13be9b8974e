/*
 * Immutable pair of millisecond durations, a self-update time and a backoff time. Null or omitted
 * values take the defaults of one day (86,400,000) and two hours (7,200,000). TransmissionLimits
 * checks and clamps these values, and UpdateTimingConfig maps them to JSON.
 */
package com.nornera.android.core.private_;

import java.util.concurrent.TimeUnit;

public class UpdateTiming {

    public static long DEFAULT_SELF_UPDATE_TIME = TimeUnit.DAYS.toMillis(1);
    public static final long DEFAULT_BACKOFF_TIME = TimeUnit.HOURS.toMillis(2);

    private long selfUpdateTime;

    private long backoffTime;

    /**
     * Each null argument falls back on its own, so new UpdateTiming(null, 600000L) keeps the
     * one-day self-update time.
     */
    public UpdateTiming(Long selfUpdateTime, Long backoffTime) {
        this.selfUpdateTime = selfUpdateTime != null ? selfUpdateTime : DEFAULT_SELF_UPDATE_TIME;
        this.backoffTime = backoffTime != null ? backoffTime : DEFAULT_BACKOFF_TIME;
    }

    public UpdateTiming() {
        this.selfUpdateTime = DEFAULT_SELF_UPDATE_TIME;
        this.backoffTime = DEFAULT_BACKOFF_TIME;
    }


    public long getSelfUpdateTime() {
        return selfUpdateTime;
    }


    public long getBackoffTime() {
        return backoffTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UpdateTiming)) return false;

        UpdateTiming that = (UpdateTiming) o;

        if (selfUpdateTime != that.selfUpdateTime) return false;
        return backoffTime == that.backoffTime;

    }

    @Override
    public int hashCode() {
        // Folds each long into its high 32 bits XOR its low 32 bits, covering the two fields that
        // equals compares.
        int result = (int) (selfUpdateTime ^ (selfUpdateTime >>> 32));
        result = 31 * result + (int) (backoffTime ^ (backoffTime >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "UpdateTiming{" +
                "selfUpdateTime=" + selfUpdateTime +
                ", backoffTime=" + backoffTime +
                '}';
    }
}
