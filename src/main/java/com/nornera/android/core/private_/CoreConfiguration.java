package com.nornera.android.core.private_;

import android.content.Context;

import com.nornera.android.core.SdkModule;
import com.nornera.android.core.log.LogConfig;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What the core needs from the SDK that starts it: its context, logs, analytics limits, the
 * properties sent with every report, and its modules.
 */
public class CoreConfiguration {

    public static class Builder {

        private Context context;

        private LogConfig criticalErrorLogConfig;

        private AnalyticsConfig criticalErrorConfig;

        private AnalyticsConfig analyticsConfig;

        private Map<String, Serializable> properties;

        private com.nornera.android.location.visits.CoreDependencies dependencies;

        private boolean privacyConsentGiven;

        private List<SdkModule> modules;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setCriticalErrorLogConfig(LogConfig criticalErrorLogConfig) {
            this.criticalErrorLogConfig = criticalErrorLogConfig;
            return this;
        }

        public Builder setCriticalErrorConfig(AnalyticsConfig criticalErrorConfig) {
            this.criticalErrorConfig = criticalErrorConfig;
            return this;
        }

        public Builder setAnalyticsConfig(AnalyticsConfig analyticsConfig) {
            this.analyticsConfig = analyticsConfig;
            return this;
        }

        public Builder setProperties(Map<String, Serializable> properties) {
            this.properties = properties;
            return this;
        }

        public Builder setDependencies(com.nornera.android.location.visits.CoreDependencies dependencies) {
            this.dependencies = dependencies;
            return this;
        }

        public Builder setPrivacyConsentGiven(boolean privacyConsentGiven) {
            this.privacyConsentGiven = privacyConsentGiven;
            return this;
        }

        public Builder setModules(List<SdkModule> modules) {
            this.modules = modules;
            return this;
        }

        public CoreConfiguration build() {
            return new CoreConfiguration();
        }
    }
}
