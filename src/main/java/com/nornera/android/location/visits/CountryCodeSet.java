/*
 * Holds a caller-supplied set of country codes by reference; the getter returns that same set
 * object, so changes made to it show through.
 */
package com.nornera.android.location.visits;

import java.util.Set;

/**
 * Wraps a set of country codes.
 */

public final class CountryCodeSet {

    private Set<String> countryCodes;

    public CountryCodeSet(Set<String> countryCodes) {
        this.countryCodes = countryCodes;
    }

    public Set<String> getCountryCodes() {
        return countryCodes;
    }
}
