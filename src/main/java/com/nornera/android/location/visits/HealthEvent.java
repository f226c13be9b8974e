/*
 * Holds one snapshot of engine health: seven last-seen timestamps; flags for sensors, permissions,
 * device regularity, RTT support, privacy consent and tracking; three free-text info strings; and
 * a list of missing permission names. Every field is a nullable wrapper or reference, so null
 * means the value was never given to the Builder. The private constructor copies each builder
 * field once. There are two equality checks: equals and hashCode cover all nineteen fields, while
 * equalsIgnoringTimestamps skips the timestamps so callers can tell whether the reported state
 * itself changed. toString lists every field and quotes the three text fields.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Descriptor of the current health state of the location engine.
 */
public class HealthEvent {

    /**
     * Each timestamp is stored exactly as it was handed to the builder. This class applies no unit
     * or clock conversion, so what a value means depends on whoever produced it.
     */
    private Long lastErrorTimestamp;
    private Long lastAlarmTimestamp;
    private Long lastLocalizationTimestamp;
    private Long lastVisitTimestamp;
    private Long lastGpsScanTimestamp;
    private Long lastWifiScanTimestamp;
    private Long lastBluetoothScanTimestamp;
    /**
     * The Boolean wrappers allow a third state, null, for checks that have not run yet. Both
     * equality checks treat null as equal only to null.
     */
    private Boolean locationSensorsOk;
    private Boolean wifiSensorsOk;
    private Boolean staticPermissionsOk;
    private Boolean runtimePermissionsOk;
    private Boolean regularDevice;
    /**
     * Free-text companion to regularDevice. HealthEventTracker sets regularDevice to true only
     * when this text is exactly "regular".
     */
    private String irregularityInfo;
    /**
     * Permission names in the order the producer added them. List.equals is order-sensitive, so
     * the same names in a different order make two events unequal.
     */
    private List<String> missingPermissions;
    private Boolean deviceToApRttSupported;
    private Boolean hasPrivacyConsent;
    /**
     * Free text carried alongside hasPrivacyConsent. Both equality checks compare it.
     */
    private String privacyConsentInfo;
    private Boolean locationTrackingEnabled;
    private String locationTrackingInfo;

    /**
     * Reads the builder's fields at the moment build is called. The missing-permissions list is
     * kept by reference, so later changes to that list show through this event.
     */
    private HealthEvent(Builder builder) {
        lastErrorTimestamp = builder.lastErrorTimestamp;
        lastAlarmTimestamp = builder.lastAlarmTimestamp;
        lastLocalizationTimestamp = builder.lastLocalizationTimestamp;
        lastVisitTimestamp = builder.lastVisitTimestamp;
        lastGpsScanTimestamp = builder.lastGpsScanTimestamp;
        lastWifiScanTimestamp = builder.lastWifiScanTimestamp;
        lastBluetoothScanTimestamp = builder.lastBluetoothScanTimestamp;
        locationSensorsOk = builder.locationSensorsOk;
        wifiSensorsOk = builder.wifiSensorsOk;
        staticPermissionsOk = builder.staticPermissionsOk;
        runtimePermissionsOk = builder.runtimePermissionsOk;
        regularDevice = builder.regularDevice;
        irregularityInfo = builder.irregularityInfo;
        missingPermissions = builder.missingPermissions;
        deviceToApRttSupported = builder.deviceToApRttSupported;
        hasPrivacyConsent = builder.hasPrivacyConsent;
        privacyConsentInfo = builder.privacyConsentInfo;
        locationTrackingEnabled = builder.locationTrackingEnabled;
        locationTrackingInfo = builder.locationTrackingInfo;
    }

    /**
     * Every getter returns the stored reference unchanged, null included. Unboxing any of these
     * wrappers into a primitive throws NullPointerException when the value is null.
     */
    public Long getLastErrorTimestamp() {
        return lastErrorTimestamp;
    }

    public Long getLastAlarmTimestamp() {
        return lastAlarmTimestamp;
    }

    public Long getLastLocalizationTimestamp() {
        return lastLocalizationTimestamp;
    }

    public Long getLastVisitTimestamp() {
        return lastVisitTimestamp;
    }

    public Long getLastGpsScanTimestamp() {
        return lastGpsScanTimestamp;
    }

    public Long getLastWifiScanTimestamp() {
        return lastWifiScanTimestamp;
    }

    public Long getLastBluetoothScanTimestamp() {
        return lastBluetoothScanTimestamp;
    }

    public Boolean getLocationSensorsOk() {
        return locationSensorsOk;
    }

    public Boolean getWifiSensorsOk() {
        return wifiSensorsOk;
    }

    public Boolean getStaticPermissionsOk() {
        return staticPermissionsOk;
    }

    public Boolean getRuntimePermissionsOk() {
        return runtimePermissionsOk;
    }

    public Boolean getRegularDevice() {
        return regularDevice;
    }

    public String getIrregularityInfo() {
        return irregularityInfo;
    }

    public List<String> getMissingPermissions() {
        return missingPermissions;
    }

    public Boolean getDeviceToApRttSupported() {
        return deviceToApRttSupported;
    }

    public Boolean getHasPrivacyConsent() {
        return hasPrivacyConsent;
    }

    public String getPrivacyConsentInfo() {
        return privacyConsentInfo;
    }

    public Boolean getLocationTrackingEnabled() {
        return locationTrackingEnabled;
    }

    public String getLocationTrackingInfo() {
        return locationTrackingInfo;
    }

    /**
     * Compares the eleven non-timestamp fields using the same null-safe pattern as equals. Besides
     * the seven timestamps, irregularityInfo is also not compared, so two events that differ only
     * in that text count as equal here. regularDevice is compared, so a switch between regular and
     * irregular still shows up. hashCode includes all the skipped fields, so events that pass this
     * check can still have different hash codes.
     */
    public boolean equalsIgnoringTimestamps(Object o) {
        if (this == o) {
            return true;
        }
        // Compares classes with getClass, so a subclass instance never matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HealthEvent that = (HealthEvent) o;

        // Each check works the same way: if this side is non-null it must equal the other side,
        // otherwise the other side must be null too. The first mismatch returns false.
        if (locationSensorsOk != null ? !locationSensorsOk.equals(that.locationSensorsOk) : that.locationSensorsOk != null) {
            return false;
        }
        if (wifiSensorsOk != null ? !wifiSensorsOk.equals(that.wifiSensorsOk) : that.wifiSensorsOk != null) {
            return false;
        }
        if (staticPermissionsOk != null ? !staticPermissionsOk.equals(that.staticPermissionsOk) : that.staticPermissionsOk != null) {
            return false;
        }
        if (runtimePermissionsOk != null ? !runtimePermissionsOk.equals(that.runtimePermissionsOk) : that.runtimePermissionsOk != null) {
            return false;
        }
        if (regularDevice != null ? !regularDevice.equals(that.regularDevice) : that.regularDevice != null) {
            return false;
        }
        if (missingPermissions != null ? !missingPermissions.equals(that.missingPermissions) : that.missingPermissions != null) {
            return false;
        }
        if (deviceToApRttSupported != null
                ? !deviceToApRttSupported.equals(that.deviceToApRttSupported)
                : that.deviceToApRttSupported != null) {
            return false;
        }
        if (hasPrivacyConsent != null ? !hasPrivacyConsent.equals(that.hasPrivacyConsent) : that.hasPrivacyConsent != null) {
            return false;
        }
        if (privacyConsentInfo != null ? !privacyConsentInfo.equals(that.privacyConsentInfo) : that.privacyConsentInfo != null) {
            return false;
        }
        if (locationTrackingEnabled != null
                ? !locationTrackingEnabled.equals(that.locationTrackingEnabled)
                : that.locationTrackingEnabled != null) {
            return false;
        }
        // Once every earlier field has matched, the last field decides the result directly.
        return locationTrackingInfo != null
                ? locationTrackingInfo.equals(that.locationTrackingInfo)
                : that.locationTrackingInfo == null;

    }

    /**
     * Full field-by-field equality, including the seven timestamps and irregularityInfo. It stays
     * consistent with hashCode, which folds in the same nineteen fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HealthEvent that = (HealthEvent) o;

        // Timestamps are compared as Long values, so two snapshots taken at different moments are
        // unequal even when every state field matches.
        if (lastErrorTimestamp != null ? !lastErrorTimestamp.equals(that.lastErrorTimestamp) : that.lastErrorTimestamp != null) {
            return false;
        }
        if (lastAlarmTimestamp != null ? !lastAlarmTimestamp.equals(that.lastAlarmTimestamp) : that.lastAlarmTimestamp != null) {
            return false;
        }
        if (lastLocalizationTimestamp != null
                ? !lastLocalizationTimestamp.equals(that.lastLocalizationTimestamp)
                : that.lastLocalizationTimestamp != null) {
            return false;
        }
        if (lastVisitTimestamp != null ? !lastVisitTimestamp.equals(that.lastVisitTimestamp) : that.lastVisitTimestamp != null) {
            return false;
        }
        if (lastGpsScanTimestamp != null ? !lastGpsScanTimestamp.equals(that.lastGpsScanTimestamp) : that.lastGpsScanTimestamp != null) {
            return false;
        }
        if (lastWifiScanTimestamp != null
                ? !lastWifiScanTimestamp.equals(that.lastWifiScanTimestamp)
                : that.lastWifiScanTimestamp != null) {
            return false;
        }
        if (lastBluetoothScanTimestamp != null
                ? !lastBluetoothScanTimestamp.equals(that.lastBluetoothScanTimestamp)
                : that.lastBluetoothScanTimestamp != null) {
            return false;
        }
        if (locationSensorsOk != null ? !locationSensorsOk.equals(that.locationSensorsOk) : that.locationSensorsOk != null) {
            return false;
        }
        if (wifiSensorsOk != null ? !wifiSensorsOk.equals(that.wifiSensorsOk) : that.wifiSensorsOk != null) {
            return false;
        }
        if (staticPermissionsOk != null ? !staticPermissionsOk.equals(that.staticPermissionsOk) : that.staticPermissionsOk != null) {
            return false;
        }
        if (runtimePermissionsOk != null ? !runtimePermissionsOk.equals(that.runtimePermissionsOk) : that.runtimePermissionsOk != null) {
            return false;
        }
        if (regularDevice != null ? !regularDevice.equals(that.regularDevice) : that.regularDevice != null) {
            return false;
        }
        if (irregularityInfo != null ? !irregularityInfo.equals(that.irregularityInfo) : that.irregularityInfo != null) {
            return false;
        }
        // This list comparison is order-sensitive.
        if (missingPermissions != null ? !missingPermissions.equals(that.missingPermissions) : that.missingPermissions != null) {
            return false;
        }
        if (deviceToApRttSupported != null
                ? !deviceToApRttSupported.equals(that.deviceToApRttSupported)
                : that.deviceToApRttSupported != null) {
            return false;
        }
        if (hasPrivacyConsent != null ? !hasPrivacyConsent.equals(that.hasPrivacyConsent) : that.hasPrivacyConsent != null) {
            return false;
        }
        if (privacyConsentInfo != null ? !privacyConsentInfo.equals(that.privacyConsentInfo) : that.privacyConsentInfo != null) {
            return false;
        }
        if (locationTrackingEnabled != null
                ? !locationTrackingEnabled.equals(that.locationTrackingEnabled)
                : that.locationTrackingEnabled != null) {
            return false;
        }
        return locationTrackingInfo != null
                ? locationTrackingInfo.equals(that.locationTrackingInfo)
                : that.locationTrackingInfo == null;

    }

    /**
     * A 31-multiplier fold over the fields in declaration order, using 0 for null. If every field
     * is null the result is 0. If only lastErrorTimestamp is set, to 5, the result is 5 multiplied
     * by 31 eighteen times, wrapping around in int arithmetic.
     */
    @Override
    public int hashCode() {
        int result = lastErrorTimestamp != null ? lastErrorTimestamp.hashCode() : 0;
        result = 31 * result + (lastAlarmTimestamp != null ? lastAlarmTimestamp.hashCode() : 0);
        result = 31 * result + (lastLocalizationTimestamp != null ? lastLocalizationTimestamp.hashCode() : 0);
        result = 31 * result + (lastVisitTimestamp != null ? lastVisitTimestamp.hashCode() : 0);
        result = 31 * result + (lastGpsScanTimestamp != null ? lastGpsScanTimestamp.hashCode() : 0);
        result = 31 * result + (lastWifiScanTimestamp != null ? lastWifiScanTimestamp.hashCode() : 0);
        result = 31 * result + (lastBluetoothScanTimestamp != null ? lastBluetoothScanTimestamp.hashCode() : 0);
        result = 31 * result + (locationSensorsOk != null ? locationSensorsOk.hashCode() : 0);
        result = 31 * result + (wifiSensorsOk != null ? wifiSensorsOk.hashCode() : 0);
        result = 31 * result + (staticPermissionsOk != null ? staticPermissionsOk.hashCode() : 0);
        result = 31 * result + (runtimePermissionsOk != null ? runtimePermissionsOk.hashCode() : 0);
        result = 31 * result + (regularDevice != null ? regularDevice.hashCode() : 0);
        result = 31 * result + (irregularityInfo != null ? irregularityInfo.hashCode() : 0);
        result = 31 * result + (missingPermissions != null ? missingPermissions.hashCode() : 0);
        result = 31 * result + (deviceToApRttSupported != null ? deviceToApRttSupported.hashCode() : 0);
        result = 31 * result + (hasPrivacyConsent != null ? hasPrivacyConsent.hashCode() : 0);
        result = 31 * result + (privacyConsentInfo != null ? privacyConsentInfo.hashCode() : 0);
        result = 31 * result + (locationTrackingEnabled != null ? locationTrackingEnabled.hashCode() : 0);
        result = 31 * result + (locationTrackingInfo != null ? locationTrackingInfo.hashCode() : 0);
        return result;
    }

    /**
     * The three text fields are wrapped in single quotes, so a null one prints as 'null' while a
     * null flag or timestamp prints as a bare null.
     */
    @NonNull
    @Override
    public String toString() {
        return "HealthEvent{" +
                "lastErrorTimestamp=" + lastErrorTimestamp +
                ", lastAlarmTimestamp=" + lastAlarmTimestamp +
                ", lastLocalizationTimestamp=" + lastLocalizationTimestamp +
                ", lastVisitTimestamp=" + lastVisitTimestamp +
                ", lastGpsScanTimestamp=" + lastGpsScanTimestamp +
                ", lastWifiScanTimestamp=" + lastWifiScanTimestamp +
                ", lastBluetoothScanTimestamp=" + lastBluetoothScanTimestamp +
                ", locationSensorsOk=" + locationSensorsOk +
                ", wifiSensorsOk=" + wifiSensorsOk +
                ", staticPermissionsOk=" + staticPermissionsOk +
                ", runtimePermissionsOk=" + runtimePermissionsOk +
                ", regularDevice=" + regularDevice +
                ", irregularityInfo='" + irregularityInfo + '\'' +
                ", missingPermissions=" + missingPermissions +
                ", deviceToApRttSupported=" + deviceToApRttSupported +
                ", hasPrivacyConsent=" + hasPrivacyConsent +
                ", privacyConsentInfo='" + privacyConsentInfo + '\'' +
                ", locationTrackingEnabled=" + locationTrackingEnabled +
                ", locationTrackingInfo='" + locationTrackingInfo + '\'' +
                '}';
    }

    /**
     * Mutable collector with one chained setter per field. Nothing is validated, so build accepts
     * any combination of values, including an event where every field is null.
     */
    public static class Builder {
        private Long lastErrorTimestamp;
        private Long lastAlarmTimestamp;
        private Long lastLocalizationTimestamp;
        private Long lastVisitTimestamp;
        private Long lastGpsScanTimestamp;
        private Long lastWifiScanTimestamp;
        private Long lastBluetoothScanTimestamp;
        private Boolean locationSensorsOk;
        private Boolean wifiSensorsOk;
        private Boolean staticPermissionsOk;
        private Boolean runtimePermissionsOk;
        private Boolean regularDevice;
        private String irregularityInfo;
        private List<String> missingPermissions;
        private Boolean deviceToApRttSupported;
        private Boolean hasPrivacyConsent;
        private String privacyConsentInfo;
        private Boolean locationTrackingEnabled;
        private String locationTrackingInfo;

        /**
         * Each setter overwrites the previous value and accepts null, which puts the field back to
         * unset.
         */
        public Builder setLastErrorTimestamp(Long lastErrorTimestamp) {
            this.lastErrorTimestamp = lastErrorTimestamp;
            return this;
        }

        public Builder setLastAlarmTimestamp(Long lastAlarmTimestamp) {
            this.lastAlarmTimestamp = lastAlarmTimestamp;
            return this;
        }

        public Builder setLastLocalizationTimestamp(Long lastLocalizationTimestamp) {
            this.lastLocalizationTimestamp = lastLocalizationTimestamp;
            return this;
        }

        public Builder setLastVisitTimestamp(Long lastVisitTimestamp) {
            this.lastVisitTimestamp = lastVisitTimestamp;
            return this;
        }

        public Builder setLastGpsScanTimestamp(Long lastGpsScanTimestamp) {
            this.lastGpsScanTimestamp = lastGpsScanTimestamp;
            return this;
        }

        public Builder setLastWifiScanTimestamp(Long lastWifiScanTimestamp) {
            this.lastWifiScanTimestamp = lastWifiScanTimestamp;
            return this;
        }

        public Builder setLastBluetoothScanTimestamp(Long lastBluetoothScanTimestamp) {
            this.lastBluetoothScanTimestamp = lastBluetoothScanTimestamp;
            return this;
        }

        public Builder setLocationSensorsOk(Boolean locationSensorsOk) {
            this.locationSensorsOk = locationSensorsOk;
            return this;
        }

        public Builder setWifiSensorsOk(Boolean wifiSensorsOk) {
            this.wifiSensorsOk = wifiSensorsOk;
            return this;
        }

        public Builder setStaticPermissionsOk(Boolean staticPermissionsOk) {
            this.staticPermissionsOk = staticPermissionsOk;
            return this;
        }

        public Builder setRuntimePermissionsOk(Boolean runtimePermissionsOk) {
            this.runtimePermissionsOk = runtimePermissionsOk;
            return this;
        }

        public Builder setRegularDevice(Boolean regularDevice) {
            this.regularDevice = regularDevice;
            return this;
        }

        public Builder setIrregularityInfo(String irregularityInfo) {
            this.irregularityInfo = irregularityInfo;
            return this;
        }

        public Builder setMissingPermissions(List<String> missingPermissions) {
            this.missingPermissions = missingPermissions;
            return this;
        }

        public Builder setDeviceToApRttSupported(Boolean deviceToApRttSupported) {
            this.deviceToApRttSupported = deviceToApRttSupported;
            return this;
        }

        public Builder setHasPrivacyConsent(Boolean hasPrivacyConsent) {
            this.hasPrivacyConsent = hasPrivacyConsent;
            return this;
        }

        public Builder setPrivacyConsentInfo(String privacyConsentInfo) {
            this.privacyConsentInfo = privacyConsentInfo;
            return this;
        }

        public Builder setLocationTrackingEnabled(Boolean locationTrackingEnabled) {
            this.locationTrackingEnabled = locationTrackingEnabled;
            return this;
        }

        public Builder setLocationTrackingInfo(String locationTrackingInfo) {
            this.locationTrackingInfo = locationTrackingInfo;
            return this;
        }

        /**
         * Each call makes a new event from the current values, so one builder can produce several
         * snapshots as its fields change.
         */
        public HealthEvent build() {
            return new HealthEvent(this);
        }
    }
}
