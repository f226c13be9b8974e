package com.nornera.android.core.log;

import com.nornera.android.core.private_.Endpoint;

/**
 * Where a log is kept on the device and where it is sent.
 */
public class LogConfig {

    /**
     * Name of the Preferences store the errors are kept in.
     */
    private final String storageName;

    private final Endpoint endpoint;

    /**
     * Copies the builder's values at build time; later builder changes do not reach this config.
     */
    private LogConfig(Builder builder) {
        this.storageName = builder.storageName;
        this.endpoint = builder.endpoint;
    }

    public String getStorageName() {
        return storageName;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public static class Builder {

        private String storageName;

        private String logName;

        private int level;

        private Endpoint endpoint;

        public Builder setStorageName(String storageName) {
            this.storageName = storageName;
            return this;
        }

        public Builder setLogName(String logName) {
            this.logName = logName;
            return this;
        }

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder setEndpoint(Endpoint endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * Nothing is checked; a storage name or endpoint never set is kept as null.
         */
        public LogConfig build() {
            return new LogConfig(this);
        }
    }
}
