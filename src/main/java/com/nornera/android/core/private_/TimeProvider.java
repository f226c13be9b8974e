package com.nornera.android.core.private_;

/**
 * Source of the current wall-clock time, replaceable in tests.
 */
public interface TimeProvider {

    /**
     * Wall-clock time, which moves when the device clock is changed.
     */
    TimeProvider SYSTEM = new TimeProvider() {
        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    };

    long currentTimeMillis();
}
