/*
 * Immutable settings for one event: a priority, whether it is enabled, whether it is forced and
 * whether it is sent in real time. The constructor is private, so instances come only from
 * EventConfigBuilder. There each unset value takes its default: priority 0, enabled true, forced
 * false and real-time false. AnalyticsConfig uses these same defaults when an event name has no
 * entry.
 */
package com.nornera.android.core.private_;

public class EventConfig {
    public static int DEFAULT_PRIORITY = 0;

    public static boolean DEFAULT_ENABLED = true;

    public static boolean DEFAULT_FORCED = false;

    public static boolean DEFAULT_REAL_TIME = false;

    private int priority;

    private boolean enabled;

    private boolean forced;

    private boolean realTime;

    /**
     * Reads the static defaults at construction, so new EventConfigBuilder().build() has priority
     * 0, is enabled, is not forced and is not real-time.
     */
    private EventConfig(EventConfigBuilder builder) {
        this.priority = builder.priority != null ? builder.priority : DEFAULT_PRIORITY;
        this.enabled = builder.enabled != null ? builder.enabled : DEFAULT_ENABLED;
        this.forced = builder.forced != null ? builder.forced : DEFAULT_FORCED;
        this.realTime = builder.realTime != null ? builder.realTime : DEFAULT_REAL_TIME;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isForced() {
        return forced;
    }

    public boolean isRealTime() {
        return realTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, so no separate null check is needed before the cast.
        if (!(o instanceof EventConfig)) return false;

        EventConfig that = (EventConfig) o;

        if (priority != that.priority) return false;
        if (enabled != that.enabled) return false;
        if (forced != that.forced) return false;
        return realTime == that.realTime;
    }

    @Override
    public int hashCode() {
        // Mixes the priority and the three flags with the factor 31, covering the same fields that
        // equals compares.
        int result = priority;
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (forced ? 1 : 0);
        result = 31 * result + (realTime ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "EventConfig{" +
                "priority=" + priority +
                ", enabled=" + enabled +
                ", forced=" + forced +
                ", realTime=" + realTime +
                '}';
    }

    /**
     * The boxed fields let an unset value stay null until build() puts in the default; each with
     * method returns the builder so calls can be chained.
     */
    public static class EventConfigBuilder {
        private Integer priority;
        private Boolean forced;
        private Boolean realTime;
        private Boolean enabled;

        public EventConfigBuilder withPriority(Integer priority) {
            this.priority = priority;
            return this;
        }

        public EventConfigBuilder withForced(Boolean forced) {
            this.forced = forced;
            return this;
        }

        public EventConfigBuilder withRealTime(Boolean realTime) {
            this.realTime = realTime;
            return this;
        }

        public EventConfigBuilder withEnabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public EventConfig build() {
            return new EventConfig(this);
        }
    }
}
