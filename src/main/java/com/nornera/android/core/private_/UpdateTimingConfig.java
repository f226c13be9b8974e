/*
 * Mutable JSON-mapped form of UpdateTiming with the keys su_time and bo_time. toUpdateTiming turns
 * null fields into the UpdateTiming defaults, and reset clears both fields so that call then gives
 * the defaults.
 */
package com.nornera.android.core.private_;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class UpdateTimingConfig extends JsonConfig {

    @JsonKey(key = "su_time")
    private Long selfUpdateTime;

    @JsonKey(key = "bo_time")
    private Long backoffTime;

    public UpdateTimingConfig() {
    }

    public UpdateTimingConfig(@NonNull UpdateTiming timing) {
        this.selfUpdateTime = timing.getSelfUpdateTime();
        this.backoffTime = timing.getBackoffTime();
    }

    public UpdateTimingConfig(JSONObject json) throws ConfigParseException {
        super(json);
    }

    public UpdateTiming toUpdateTiming() {
        return new UpdateTiming(selfUpdateTime, backoffTime);
    }

    public void reset() {
        selfUpdateTime = null;
        backoffTime = null;
    }
}
