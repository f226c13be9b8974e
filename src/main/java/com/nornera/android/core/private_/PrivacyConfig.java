package com.nornera.android.core.private_;

import java.util.Collections;
import java.util.Set;

/**
 * Remote opt-out and the countries where the SDK runs in limited mode. A null opt-out means not
 * opted out.
 */
public class PrivacyConfig {

    /**
     * Immutable: adding to it throws UnsupportedOperationException.
     */
    public static final Set<String> DEFAULT_LIMITED_COUNTRIES = Collections.emptySet();

    private Boolean optOut;

    private Set<String> limitedCountries;

    public PrivacyConfig(Boolean optOut, Set<String> limitedCountries) {
        this.optOut = optOut;
        // Kept as given, not copied; null is allowed, and equals and hashCode handle it.
        this.limitedCountries = limitedCountries;
    }

    public Boolean getOptOut() {
        return optOut;
    }

    public Set<String> getLimitedCountries() {
        return limitedCountries;
    }

    public boolean isEnabled() {
        // Null and false both mean enabled; only true disables.
        return optOut == null || !optOut;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PrivacyConfig that = (PrivacyConfig) o;

        // Null-safe: two null optOut values are equal.
        if (optOut != null ? !optOut.equals(that.optOut) : that.optOut != null) return false;
        return limitedCountries != null ? limitedCountries.equals(that.limitedCountries) : that.limitedCountries == null;
    }

    @Override
    public int hashCode() {
        int result = optOut != null ? optOut.hashCode() : 0;
        result = 31 * result + (limitedCountries != null ? limitedCountries.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PrivacyConfig{" +
                "optOut=" + optOut +
                ", limitedCountries=" + limitedCountries +
                '}';
    }
}
