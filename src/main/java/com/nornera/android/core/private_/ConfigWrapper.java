package com.nornera.android.core.private_;

/**
 * Base of the SDK configs: the server timestamp, the core config, the update timing and the privacy
 * config. Parts left null in the builder take their defaults, except the timestamp.
 */
public abstract class ConfigWrapper {

    protected Long timestamp;

    protected CoreConfig coreConfig;

    protected UpdateTiming updateTiming;

    protected PrivacyConfig privacyConfig;

    protected ConfigWrapper(ConfigWrapperBuilder builder) {
        // The timestamp has no default and stays null when unset.
        timestamp = builder.timestamp;
        // Defaults keep these three parts non-null, which equals and hashCode rely on.
        coreConfig = builder.coreConfig != null ? builder.coreConfig : new CoreConfig();
        updateTiming = builder.updateTiming != null ? builder.updateTiming : new UpdateTiming();
        privacyConfig = builder.privacyConfig != null ? builder.privacyConfig : new PrivacyConfig(null, null);
    }

    /**
     * A builder holding this config's values.
     */
    public abstract ConfigWrapperBuilder toBuilder();

    public CoreConfig getCoreConfig() {
        return coreConfig;
    }

    public UpdateTiming getUpdateTiming() {
        return updateTiming;
    }

    public PrivacyConfig getPrivacyConfig() {
        return privacyConfig;
    }

    /**
     * How long one download of the config may take, in milliseconds.
     */
    public long getFetchTimeout() {
        // Fixed at 30 seconds; a subclass may override it.
        return 30000;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof, so configs of two different subclasses with equal parts compare equal;
        // subclass fields are not compared here.
        if (!(o instanceof ConfigWrapper)) return false;

        ConfigWrapper that = (ConfigWrapper) o;

        // Two null timestamps count as equal.
        if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null) return false;
        if (!coreConfig.equals(that.coreConfig)) return false;
        if (!updateTiming.equals(that.updateTiming)) return false;
        return privacyConfig.equals(that.privacyConfig);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; a null timestamp hashes to 0.
        int result = timestamp != null ? timestamp.hashCode() : 0;
        result = 31 * result + coreConfig.hashCode();
        result = 31 * result + updateTiming.hashCode();
        result = 31 * result + privacyConfig.hashCode();
        return result;
    }

    /**
     * Setters return getThis, the concrete builder, but the chain's static type is the base
     * builder.
     */
    public abstract static class ConfigWrapperBuilder {

        private Long timestamp;

        private CoreConfig coreConfig;

        private UpdateTiming updateTiming;

        private PrivacyConfig privacyConfig;

        /**
         * The concrete builder itself.
         */
        public abstract ConfigWrapperBuilder getThis();

        public ConfigWrapperBuilder setTimestamp(Long timestamp) {
            this.timestamp = timestamp;
            return getThis();
        }

        public ConfigWrapperBuilder setCoreConfig(CoreConfig coreConfig) {
            this.coreConfig = coreConfig;
            return getThis();
        }

        public ConfigWrapperBuilder setUpdateTiming(UpdateTiming updateTiming) {
            this.updateTiming = updateTiming;
            return getThis();
        }

        public ConfigWrapperBuilder setPrivacyConfig(PrivacyConfig privacyConfig) {
            this.privacyConfig = privacyConfig;
            return getThis();
        }
    }
}
