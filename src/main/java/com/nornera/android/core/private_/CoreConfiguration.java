package com.nornera.android.core.private_;

import android.content.Context;

import com.nornera.android.core.SdkModule;
import com.nornera.android.core.log.LogConfig;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What the SDK that starts the core hands it: its context, logs, analytics limits, the
 * properties sent with every report, and its modules. Nothing reads them back, so the builder
 * keeps none.
 */
public class CoreConfiguration {

    public static class Builder {

        /**
         * Each setter returns the builder unchanged, so calls chain in any order and can be
         * repeated without effect.
         */
        public Builder setContext(Context context) {
            return this;
        }

        public Builder setCriticalErrorLogConfig(LogConfig criticalErrorLogConfig) {
            return this;
        }

        public Builder setCriticalErrorConfig(AnalyticsConfig criticalErrorConfig) {
            return this;
        }

        public Builder setAnalyticsConfig(AnalyticsConfig analyticsConfig) {
            return this;
        }

        public Builder setProperties(Map<String, Serializable> properties) {
            return this;
        }

        public Builder setDependencies(com.nornera.android.location.visits.CoreDependencies dependencies) {
            return this;
        }

        public Builder setPrivacyConsentGiven(boolean privacyConsentGiven) {
            return this;
        }

        public Builder setModules(List<SdkModule> modules) {
            return this;
        }

        /**
         * A new, empty configuration on every call; nothing set above reaches it.
         */
        public CoreConfiguration build() {
            return new CoreConfiguration();
        }
    }
}
