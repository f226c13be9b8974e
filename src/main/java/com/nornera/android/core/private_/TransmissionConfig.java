/*
 * Mutable JSON-mapped form of AnalyticsConfig, holding the transmission limits, the two enable
 * flags and per-event settings stored as EventConfigHolder values under the key events. It
 * converts both ways. The AnalyticsConfig constructor and apply copy every value in. toConfig
 * builds an AnalyticsConfig in which each null field takes the AnalyticsConfig default. reset
 * clears all fields, so toConfig afterwards gives a config equal to new AnalyticsConfig().
 */
package com.nornera.android.core.private_;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TransmissionConfig extends JsonConfig {

    private static final long serialId = -4114341608229322411L;

    @JsonKey(key = "enabled")
    public Boolean enabled;

    @JsonKey(key = "v2_enabled")
    private Boolean v2Enabled;

    @JsonKey(key = "max_mem_size")
    private Integer maxMemorySize;

    /**
     * Maps to AnalyticsConfig's wwanLimit; in the same way minSpaceRequired maps to minFreeSpace
     * and maxDbRows to maxDatabaseRows.
     */
    @JsonKey(key = "max_transf_3g")
    private Integer maxTransferOn3g;

    @JsonKey(key = "max_request_size")
    private Long maxRequestSize;

    @JsonKey(key = "max_file_size")
    private Long maxFileSize;

    @JsonKey(key = "max_db_rows")
    private Integer maxDbRows;

    @JsonKey(key = "tt_interval")
    private Long transmissionInterval;

    @JsonKey(key = "min_space_req")
    private Long minSpaceRequired;

    @JsonKey(key = "events")
    private HashMap<String,EventConfigHolder> eventConfigs;

    public TransmissionConfig() {
    }

    /**
     * Fills the fields from the JSON through parseFromJSON.
     */
    public TransmissionConfig(JSONObject json) throws ConfigParseException {
        parseFromJSON(json);
    }

    /**
     * Copies every value, wrapping each EventConfig in a new EventConfigHolder inside a new
     * HashMap, so later changes to the source map do not reach this object. A null source map
     * leaves eventConfigs null.
     */
    public TransmissionConfig(AnalyticsConfig config) {
        maxTransferOn3g = config.getWwanLimit();
        transmissionInterval = config.getTransmissionInterval();
        minSpaceRequired = config.getMinFreeSpace();
        maxMemorySize = config.getMaxMemorySize();
        maxFileSize = config.getMaxFileSize();
        maxDbRows = config.getMaxDatabaseRows();
        enabled = config.isEnabled();
        v2Enabled = config.isV2Enabled();
        maxRequestSize = config.getMaxRequestSize();
        Map<String, EventConfig> eventConfigs = config.getEventConfigs();
        if(eventConfigs != null) {
            this.eventConfigs = new HashMap<>();
            for(Map.Entry<String, EventConfig> entry : eventConfigs.entrySet()) {
                this.eventConfigs.put(entry.getKey(), new EventConfigHolder(entry.getValue()));
            }
        }
    }


    /**
     * Each holder is turned into a new EventConfig in a new map; when no events are stored, the
     * builder receives null and the result gets an empty map. Example: with only enabled set to
     * false, the result is disabled and every other value is at its default.
     */
    public AnalyticsConfig toConfig() {
        Map<String, EventConfig> eventConfigs = null;
        if (this.eventConfigs != null) {
            eventConfigs = new HashMap<>();
            for (Map.Entry<String, EventConfigHolder> entry : this.eventConfigs.entrySet()) {
                eventConfigs.put(entry.getKey(), entry.getValue().toEventConfig());
            }
        }

        return new AnalyticsConfig.AnalyticsConfigBuilder()
                .withWwanLimit(maxTransferOn3g)
                .withTransmissionInterval(transmissionInterval)
                .withMinFreeSpace(minSpaceRequired)
                .withMaxMemorySize(maxMemorySize)
                .withMaxFileSize(maxFileSize)
                .withMaxDatabaseRows(maxDbRows)
                .withEnabled(enabled)
                .withV2Enabled(v2Enabled)
                .withMaxRequestSize(maxRequestSize)
                .withEventConfigs(eventConfigs)
                .build();
    }

    /**
     * Copies the same way as the AnalyticsConfig constructor, except that a null event map from
     * the source leaves the events stored here unchanged instead of clearing them.
     */
    public void apply(AnalyticsConfig config) {
        maxTransferOn3g = config.getWwanLimit();
        transmissionInterval = config.getTransmissionInterval();
        minSpaceRequired = config.getMinFreeSpace();
        maxMemorySize = config.getMaxMemorySize();
        maxFileSize = config.getMaxFileSize();
        maxDbRows = config.getMaxDatabaseRows();
        enabled = config.isEnabled();
        v2Enabled = config.isV2Enabled();
        maxRequestSize = config.getMaxRequestSize();

        Map<String, EventConfig> eventConfigs = config.getEventConfigs();
        if(eventConfigs != null) {
            this.eventConfigs = new HashMap<>();
            for(Map.Entry<String, EventConfig> entry : eventConfigs.entrySet()) {
                this.eventConfigs.put(entry.getKey(), new EventConfigHolder(entry.getValue()));
            }
        }
    }

    public void reset() {
        maxTransferOn3g = null;
        transmissionInterval = null;
        minSpaceRequired = null;
        maxMemorySize = null;
        maxFileSize = null;
        maxDbRows = null;
        enabled = null;
        v2Enabled = null;
        maxRequestSize = null;
        eventConfigs = null;
    }
}
