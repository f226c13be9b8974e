package com.nornera.android.location.visits;

/**
 * Provides the countries where limited mode applies.
 */

public interface LimitedModeRules {

    /**
     * Returns the countries in which limited mode applies for the given sensor states.
     */
    CountryCodeSet getCountryCodes(boolean locationEnabled, boolean wifiEnabled);

    boolean isExpired(long referenceDate);

    boolean isLimited(boolean locationEnabled, boolean wifiEnabled);

}
