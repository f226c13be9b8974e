package com.nornera.android.core.private_;

/**
 * The gate the wake-up services check, with their config, permission and background-wakeup gates,
 * before they arm anything.
 */
public interface AvailabilityChecker {

    /**
     * Checked before arming; false leaves nothing armed.
     */
    boolean isAvailable();
}
