/*
 * Holds a single refresh latency in milliseconds, defaulting to eight hours (28,800,000). It is
 * set only at construction or by resetToDefaults, and equals and hashCode are value-based.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class VisitManagerConfig {

    public static final long DEFAULT_REFRESH_LATENCY = TimeUnit.HOURS.toMillis(8);

    private long refreshLatency;

    public VisitManagerConfig() {
        resetToDefaults();
    }

    /**
     * A null argument falls back to the default, so new VisitManagerConfig(null) equals new
     * VisitManagerConfig().
     */
    public VisitManagerConfig(Long refreshLatency) {
        this.refreshLatency = refreshLatency != null
                ? refreshLatency : DEFAULT_REFRESH_LATENCY;
    }

    public long getRefreshLatency() {
        return refreshLatency;
    }

    public void resetToDefaults() {
        this.refreshLatency = DEFAULT_REFRESH_LATENCY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VisitManagerConfig that = (VisitManagerConfig) o;

        return refreshLatency == that.refreshLatency;
    }

    @Override
    public int hashCode() {
        // 28,800,000 fits in the low 32 bits, so the default hashes to 28,800,000.
        return (int) (refreshLatency ^ (refreshLatency >>> 32));
    }

    @NonNull
    @Override
    public String toString() {
        return "VisitManagerConfig{" +
                "refreshLatency=" + refreshLatency +
                '}';
    }
}
