/*
 * Abstract stored configuration that keeps a timestamp, update timing, core settings and privacy
 * settings under the JSON keys ts, ch, core and privacy. The TimedConfig constructor runs
 * resetValues and then restores the stored data. onUpgrade moves the opt-out flag out of the
 * version-0 layout into a privacy holder.
 */
package com.nornera.android.core.private_;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PersistentConfig extends TimedConfig {

    private static String optOutKey = "opt_out";

    @JsonConfig.JsonKey(key = "ts")
    protected Long timestamp;

    @JsonConfig.JsonKey(key = "ch")
    protected UpdateTimingConfig timing;

    @JsonConfig.JsonKey(key = "core")
    protected CoreConfigHolder coreConfig;

    @JsonConfig.JsonKey(key = "privacy")
    protected PrivacyConfigHolder privacyConfig;

    public PersistentConfig(Context context, int version) {
        super(context, version);
    }

    @VisibleForTesting
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * For version 0, the previous JSON's top-level opt_out value becomes the opt-out of a new
     * PrivacyConfigHolder. If the text is not JSON, or getBoolean finds no boolean there, the
     * JSONException is swallowed and privacyConfig stays as it was.
     */
    @Override
    protected void onUpgrade(int oldVersion, String previousValue) {
        if (oldVersion == 0) {
            try {
                JSONObject oldJson = new JSONObject(previousValue);
                Boolean optOut = oldJson.getBoolean(optOutKey);
                privacyConfig = new PrivacyConfigHolder();
                privacyConfig.setOptOut(optOut);
            } catch (JSONException e) {

            }
        }
    }

    @Override
    protected void onDowngrade(int oldVersion, String previousValue) {

    }

    /**
     * Existing holders are cleared in place and missing ones are created, so afterwards all three
     * holders are non-null with every field null.
     */
    @Override
    public void resetValues() {
        timestamp = null;
        if (this.coreConfig != null) {
            this.coreConfig.reset();
        } else {
            this.coreConfig = new CoreConfigHolder();
        }
        if (this.timing != null) {
            this.timing.reset();
        } else {
            this.timing = new UpdateTimingConfig();
        }
        if (this.privacyConfig != null) {
            this.privacyConfig.reset();
        } else {
            this.privacyConfig = new PrivacyConfigHolder();
        }
    }
}
