/*
 * Mutable JSON-mapped form of CoreConfig; its fields carry the keys se, server_ts and
 * connectivity_check_enabled for JsonConfig. Any field left null becomes its CoreConfig default in
 * toCoreConfig.
 */
package com.nornera.android.core.private_;

import org.json.JSONObject;

public class CoreConfigHolder extends JsonConfig {

    @JsonKey(key = "se")
    private Boolean requestSigningEnabled;

    @JsonKey(key = "server_ts")
    private Long serverTimestamp;

    @JsonKey(key = "connectivity_check_enabled")
    private Boolean connectivityCheckEnabled;

    public CoreConfigHolder() {
    }

    /**
     * Copies all three values, so toCoreConfig returns a config equal to the one passed in.
     */
    public CoreConfigHolder(CoreConfig config) {
        requestSigningEnabled = config.isRequestSigningEnabled();
        serverTimestamp = config.getServerTimestamp();
        connectivityCheckEnabled = config.isConnectivityCheckEnabled();
    }

    public CoreConfigHolder(JSONObject json) throws ConfigParseException {
        super(json);
    }

    public CoreConfig toCoreConfig () {
        return new CoreConfig(serverTimestamp,requestSigningEnabled,connectivityCheckEnabled);
    }

    /**
     * Clears every field, after which toCoreConfig returns the defaults.
     */
    public void reset () {
        connectivityCheckEnabled = null;
        requestSigningEnabled = null;
        serverTimestamp = null;
    }
}
