/*
 * Mutable JSON-mapped privacy settings with the keys opt_out and disabled_country_isos,
 * convertible to and from PrivacyConfig; fields left null are passed to PrivacyConfig as null.
 */
package com.nornera.android.core.private_;

import androidx.annotation.NonNull;

import java.util.Set;

import org.json.JSONObject;

public class PrivacyConfigHolder extends JsonConfig {

    @JsonKey(key = "opt_out")
    private Boolean optOut;

    @JsonKey(key = "disabled_country_isos")
    private Set<String> disabledCountryIsos;

    public PrivacyConfigHolder() {
    }

    public PrivacyConfigHolder(JSONObject json) throws ConfigParseException {
        super(json);
    }

    /**
     * Stores the set returned by getLimitedCountries as the disabled-country set.
     */
    public PrivacyConfigHolder(@NonNull PrivacyConfig privacyConfig) {
        optOut = privacyConfig.getOptOut();
        disabledCountryIsos = privacyConfig.getLimitedCountries();
    }

    public void setOptOut(Boolean optOut) {
        this.optOut = optOut;
    }

    public PrivacyConfig toPrivacyConfig() {
        return new PrivacyConfig(optOut, disabledCountryIsos);
    }

    /**
     * Clears both fields, which leaves the holder in the state PersistentConfig.resetValues relies
     * on.
     */
    public void reset() {
        optOut = null;
        disabledCountryIsos = null;
    }
}
