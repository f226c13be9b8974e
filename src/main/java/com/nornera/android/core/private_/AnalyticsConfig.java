/*
 * Holds the analytics transmission settings: a WWAN limit, a transmission interval, limits for
 * free space, memory, file size, database rows and request size, two enable flags, and a map of
 * per-event settings keyed by event name. Instances come from three places: the no-argument
 * constructor, which uses all defaults; AnalyticsConfigBuilder, where each unset field falls back
 * to its default; or toBuilder on an existing config. The per-name queries fall back to
 * EventConfig defaults for unknown names. getEventNamesByPriority groups names into buckets
 * ordered by ascending priority. equals and hashCode cover every field, including the map.
 */
package com.nornera.android.core.private_;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class AnalyticsConfig {
    /**
     * 30 * 1024 = 30,720.
     */
    private static final int DEFAULT_WWAN_LIMIT = 30 * 1024;

    /**
     * One day, which is 86,400,000 milliseconds.
     */
    private static final long DEFAULT_TRANSMISSION_INTERVAL = TimeUnit.DAYS.toMillis(1);

    /**
     * 10 * 1024 * 1024 = 10,485,760; the product is computed as an int and then widened, and it
     * fits.
     */
    private static final long DEFAULT_MIN_FREE_SPACE = 10 * 1024 * 1024;

    private static final int DEFAULT_MAX_MEMORY_SIZE = 10;

    /**
     * 1024 * 1024 = 1,048,576.
     */
    private static final long DEFAULT_MAX_FILE_SIZE = 1024 * 1024;

    private static final int DEFAULT_MAX_DB_ROWS = 500;

    private static final boolean DEFAULT_ENABLED = true;

    private static final boolean DEFAULT_V2_ENABLED = true;

    /**
     * 300 * 1024 = 307,200.
     */
    private static final long DEFAULT_MAX_REQUEST_SIZE = 300 * 1024;

    private int wwanLimit;
    private long transmissionInterval;
    private long minFreeSpace;
    private int maxMemorySize;
    private long maxFileSize;
    private int maxDatabaseRows;

    @VisibleForTesting
    public boolean enabled;
    @VisibleForTesting
    private boolean v2Enabled;

    private long maxRequestSize;

    /**
     * Per-event settings keyed by event name. The builder's map is stored by reference, so changes
     * made through it or through getEventConfigs show up in this config, its equals and its
     * hashCode.
     */
    private Map<String, EventConfig> eventConfigs;

    public AnalyticsConfig() {
        reset();
    }

    /**
     * Each boxed builder field left null takes its DEFAULT_ value, so new
     * AnalyticsConfigBuilder().build() equals new AnalyticsConfig().
     */
    public AnalyticsConfig(AnalyticsConfigBuilder builder) {
        wwanLimit = builder.wwanLimit != null ? builder.wwanLimit : DEFAULT_WWAN_LIMIT;
        transmissionInterval = builder.transmissionInterval != null ? builder.transmissionInterval : DEFAULT_TRANSMISSION_INTERVAL;
        minFreeSpace = builder.minFreeSpace != null ? builder.minFreeSpace : DEFAULT_MIN_FREE_SPACE;
        maxMemorySize = builder.maxMemorySize != null ? builder.maxMemorySize : DEFAULT_MAX_MEMORY_SIZE;
        maxFileSize = builder.maxFileSize != null ? builder.maxFileSize : DEFAULT_MAX_FILE_SIZE;
        maxDatabaseRows = builder.maxDatabaseRows != null ? builder.maxDatabaseRows : DEFAULT_MAX_DB_ROWS;
        enabled = builder.enabled != null ? builder.enabled : DEFAULT_ENABLED;
        v2Enabled = builder.v2Enabled != null ? builder.v2Enabled : DEFAULT_V2_ENABLED;
        maxRequestSize = builder.maxRequestSize != null ? builder.maxRequestSize : DEFAULT_MAX_REQUEST_SIZE;
        // A null map is replaced by a new empty map of this instance, so eventConfigs is never null
        // after construction unless setEventConfigs passes null.
        eventConfigs = builder.eventConfigs != null ? builder.eventConfigs : new HashMap<String, EventConfig>();
    }

    /**
     * Passes every current value, so calling build() on the result gives an equal config. The
     * event map is handed over as the same instance, so both configs share it.
     */
    public AnalyticsConfigBuilder toBuilder() {
        return new AnalyticsConfigBuilder()
                .withWwanLimit(wwanLimit)
                .withTransmissionInterval(transmissionInterval)
                .withMinFreeSpace(minFreeSpace)
                .withMaxMemorySize(maxMemorySize)
                .withMaxFileSize(maxFileSize)
                .withMaxDatabaseRows(maxDatabaseRows)
                .withEnabled(enabled)
                .withV2Enabled(v2Enabled)
                .withMaxRequestSize(maxRequestSize)
                .withEventConfigs(eventConfigs);
    }

    /**
     * Restores every default and puts in a new empty event map; a map obtained earlier from
     * getEventConfigs is no longer attached to this config afterwards.
     */
    public void reset() {
        wwanLimit = DEFAULT_WWAN_LIMIT;
        transmissionInterval = DEFAULT_TRANSMISSION_INTERVAL;
        minFreeSpace = DEFAULT_MIN_FREE_SPACE;
        maxMemorySize = DEFAULT_MAX_MEMORY_SIZE;
        maxFileSize = DEFAULT_MAX_FILE_SIZE;
        maxDatabaseRows = DEFAULT_MAX_DB_ROWS;
        enabled = DEFAULT_ENABLED;
        v2Enabled = DEFAULT_V2_ENABLED;
        maxRequestSize = DEFAULT_MAX_REQUEST_SIZE;
        eventConfigs = new HashMap<>();
    }

    public int getWwanLimit() {
        return wwanLimit;
    }

    public long getTransmissionInterval() {
        return transmissionInterval;
    }

    public long getMinFreeSpace() {
        return minFreeSpace;
    }

    public int getMaxMemorySize() {
        return maxMemorySize;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public int getMaxDatabaseRows() {
        return maxDatabaseRows;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getMaxRequestSize() {
        return maxRequestSize;
    }

    public boolean isV2Enabled() {
        return v2Enabled;
    }

    public Map<String, EventConfig> getEventConfigs() {
        return eventConfigs;
    }

    @VisibleForTesting
    public void setEventConfigs(Map<String, EventConfig> eventConfigs) {
        this.eventConfigs = eventConfigs;
    }

    /**
     * Collects the names whose EventConfig reports forced, in the map's iteration order; an empty
     * map gives an empty list.
     */
    public List<String> getForcedEventNames() {
        List<String> forcedEvents = new ArrayList<>();
        for (Map.Entry<String, EventConfig> entry : eventConfigs.entrySet()) {
            if (entry.getValue().isForced()) {
                forcedEvents.add(entry.getKey());
            }
        }

        return forcedEvents;
    }

    /**
     * Groups event names by priority, and the buckets come out in ascending priority because
     * TreeMap sorts its keys; a null entry counts as EventConfig.DEFAULT_PRIORITY. Example: a with
     * priority 2, b with 0 and c with 2 gives [[b], [a, c]], where a and c keep the map's
     * iteration order.
     */
    public List<List<String>> getEventNamesByPriority() {
        SortedMap<Integer, List<String>> eventNamesByPriority = new TreeMap<>();
        for (String eventName : eventConfigs.keySet()) {
            EventConfig config = eventConfigs.get(eventName);
            int priority = config != null ? config.getPriority() : EventConfig.DEFAULT_PRIORITY;
            // The bucket is created on the first name seen at that priority, so every returned
            // list holds at least one name.
            if (!eventNamesByPriority.containsKey(priority)) {
                eventNamesByPriority.put(priority, new ArrayList<String>());
            }
            List<String> eventList = eventNamesByPriority.get(priority);
            if (eventList != null) {
                eventList.add(eventName);
            }
        }

        // Copies the buckets into a new list, so changes to the returned list do not touch the
        // TreeMap.
        return new ArrayList<List<String>>(eventNamesByPriority.values());
    }


    /**
     * A null map, an unknown name or a null entry all give EventConfig.DEFAULT_REAL_TIME;
     * isEventEnabled and isForcedEvent use the same fallback pattern.
     */
    public boolean isRealTimeEvent(String eventName) {
        if (eventConfigs != null) {
            EventConfig config = eventConfigs.get(eventName);
            if (config != null) return config.isRealTime();
        }

        return EventConfig.DEFAULT_REAL_TIME;
    }

    /**
     * Unknown names count as enabled, since EventConfig.DEFAULT_ENABLED is declared true.
     */
    public boolean isEventEnabled(String eventName) {
        if (eventConfigs != null) {
            EventConfig config = eventConfigs.get(eventName);
            if (config != null) return config.isEnabled();
        }

        return EventConfig.DEFAULT_ENABLED;
    }

    /**
     * Unknown names count as not forced, since EventConfig.DEFAULT_FORCED is declared false.
     */
    public boolean isForcedEvent(String eventName) {
        if (eventConfigs != null) {
            EventConfig config = eventConfigs.get(eventName);
            if (config != null) return config.isForced();
        }

        return EventConfig.DEFAULT_FORCED;
    }

    @Override
    @NonNull
    public String toString() {
        // The labels differ from the field names: wwanLimit is printed as limitWWANSize,
        // transmissionInterval as tentativeTransmissionsInterval and minFreeSpace as
        // minimumFreeSpaceRequired.
        return "AnalyticsConfig{" +
                "limitWWANSize=" + wwanLimit +
                ", tentativeTransmissionsInterval=" + transmissionInterval +
                ", minimumFreeSpaceRequired=" + minFreeSpace +
                ", maxMemorySize=" + maxMemorySize +
                ", maxFileSize=" + maxFileSize +
                ", maxDatabaseRows=" + maxDatabaseRows +
                ", enabled=" + enabled +
                ", v2Enabled=" + v2Enabled +
                ", eventConfigs=" + eventConfigs +
                ", maxRequestSize=" + maxRequestSize +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals a plain
        // AnalyticsConfig.
        if (o == null || getClass() != o.getClass()) return false;

        AnalyticsConfig that = (AnalyticsConfig) o;

        if (wwanLimit != that.wwanLimit) return false;
        if (transmissionInterval != that.transmissionInterval) return false;
        if (minFreeSpace != that.minFreeSpace) return false;
        if (maxMemorySize != that.maxMemorySize) return false;
        if (maxFileSize != that.maxFileSize) return false;
        if (maxDatabaseRows != that.maxDatabaseRows) return false;
        if (enabled != that.enabled) return false;
        if (v2Enabled != that.v2Enabled) return false;
        if (maxRequestSize != that.maxRequestSize) return false;

        // Map equality compares entries with EventConfig.equals, so two configs whose event
        // settings were built separately but are equal still count as equal.
        return eventConfigs != null ? eventConfigs.equals(that.eventConfigs) : that.eventConfigs == null;
    }

    @Override
    public int hashCode() {
        // Folds each long into its high 32 bits XOR its low 32 bits, and mixes in every field that
        // equals compares, so equal configs get the same hash.
        int result = wwanLimit;
        result = 31 * result + (int) (transmissionInterval ^ (transmissionInterval >>> 32));
        result = 31 * result + (int) (minFreeSpace ^ (minFreeSpace >>> 32));
        result = 31 * result + maxMemorySize;
        result = 31 * result + (int) (maxFileSize ^ (maxFileSize >>> 32));
        result = 31 * result + maxDatabaseRows;
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (v2Enabled ? 1 : 0);
        result = 31 * result + (eventConfigs != null ? eventConfigs.hashCode() : 0);
        result = 31 * result + (int) (maxRequestSize ^ (maxRequestSize >>> 32));
        return result;
    }

    /**
     * Each field is boxed so that null can mean unset; build() replaces every null with the
     * matching default, and passing null to a with method clears a value set earlier.
     */
    public static class AnalyticsConfigBuilder {

        private Integer wwanLimit;

        private Long transmissionInterval;

        private Long minFreeSpace;

        private Integer maxMemorySize;

        private Long maxFileSize;

        private Integer maxDatabaseRows;

        private Boolean enabled;

        private Boolean v2Enabled;

        private Long maxRequestSize;

        private Map<String, EventConfig> eventConfigs;

        public AnalyticsConfigBuilder withWwanLimit(Integer wwanLimit) {
            this.wwanLimit = wwanLimit;
            return this;
        }

        public AnalyticsConfigBuilder withTransmissionInterval(Long transmissionInterval) {
            this.transmissionInterval = transmissionInterval;
            return this;
        }

        public AnalyticsConfigBuilder withMinFreeSpace(Long minFreeSpace) {
            this.minFreeSpace = minFreeSpace;
            return this;
        }

        public AnalyticsConfigBuilder withMaxMemorySize(Integer maxMemorySize) {
            this.maxMemorySize = maxMemorySize;
            return this;
        }

        public AnalyticsConfigBuilder withMaxFileSize(Long maxFileSize) {
            this.maxFileSize = maxFileSize;
            return this;
        }

        public AnalyticsConfigBuilder withMaxDatabaseRows(Integer maxDatabaseRows) {
            this.maxDatabaseRows = maxDatabaseRows;
            return this;
        }

        public AnalyticsConfigBuilder withEnabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public AnalyticsConfigBuilder withV2Enabled(Boolean enabled) {
            this.v2Enabled = enabled;
            return this;
        }

        public AnalyticsConfigBuilder withMaxRequestSize(Long maxRequestSize) {
            this.maxRequestSize = maxRequestSize;
            return this;
        }

        public AnalyticsConfigBuilder withEventConfigs(Map<String, EventConfig> eventConfigs) {
            this.eventConfigs = eventConfigs;
            return this;
        }

        /**
         * Hands this builder to the AnalyticsConfig constructor. The builder can be reused, and
         * every config built from it shares its event map instance.
         */
        public AnalyticsConfig build() {
            return new AnalyticsConfig(this);
        }
    }


}
