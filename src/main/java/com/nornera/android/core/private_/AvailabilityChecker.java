package com.nornera.android.core.private_;

/**
 * Tells whether a feature may run now, e.g. whether location is switched on for the SDK.
 */
public interface AvailabilityChecker {

    boolean isAvailable();
}
