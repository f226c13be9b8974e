/*
 * Mutable JSON-mapped form of EventConfig using the keys priority, enabled, forced and real_time.
 * It is filled either by JsonConfig from a JSONObject or from an EventConfig. toEventConfig turns
 * it back into an EventConfig, and any field still null takes the EventConfig default.
 */
package com.nornera.android.core.private_;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class EventConfigHolder extends JsonConfig {

    @JsonKey(key = "priority")
    private Integer priority;

    @JsonKey(key = "enabled")
    private Boolean enabled;

    @JsonKey(key = "forced")
    private Boolean forced;

    @JsonKey(key = "real_time")
    private Boolean realTime;

    public EventConfigHolder() {

    }

    public EventConfigHolder(JSONObject json) throws ConfigParseException {
        super(json);
    }

    /**
     * Copies all four values, so toEventConfig gives back an equal EventConfig.
     */
    public EventConfigHolder(@NonNull EventConfig eventConfig) {
        this.priority = eventConfig.getPriority();
        this.realTime = eventConfig.isRealTime();
        this.forced = eventConfig.isForced();
        this.enabled = eventConfig.isEnabled();
    }

    public EventConfig toEventConfig() {
        return new EventConfig
                .EventConfigBuilder()
                .withEnabled(enabled)
                .withPriority(priority)
                .withRealTime(realTime)
                .withForced(forced)
                .build();
    }
}
