/*
 * An immutable snapshot of the device's consent status and its three opt-out flags, built only
 * through the nested builder. Each value may be null, and null counts as its own value in equals
 * and hashCode. That matters because the reporter detects a change by comparing a fresh snapshot
 * with the stored one.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

/**
 * Object containing the opt-out states and consent status of the device.
 */
public class PrivacyEvent {

    private String consentStatus;
    /**
     * The Boolean fields are boxed so that an unknown value (null) stays distinct from false when
     * snapshots are compared.
     */
    private Boolean localOptOut;
    private Boolean remoteOptOut;
    private Boolean sdkOptOut;
    private Boolean privacyConsentRequired;

    public PrivacyEvent(PrivacyEventBuilder privacyEventBuilder) {
        this.consentStatus = privacyEventBuilder.consentStatus;
        this.localOptOut = privacyEventBuilder.localOptOut;
        this.remoteOptOut = privacyEventBuilder.remoteOptOut;
        this.sdkOptOut = privacyEventBuilder.sdkOptOut;
        this.privacyConsentRequired = privacyEventBuilder.privacyConsentRequired;
    }

    public String getConsentStatus() {
        return consentStatus;
    }

    public Boolean getLocalOptOut() {
        return localOptOut;
    }

    public Boolean getRemoteOptOut() {
        return remoteOptOut;
    }

    public Boolean getSdkOptOut() {
        return sdkOptOut;
    }

    public Boolean getPrivacyConsentRequired() {
        return privacyConsentRequired;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PrivacyEvent that = (PrivacyEvent) o;

        // Each field is compared null-safely: two nulls match, while null against false or against
        // a string does not. Any single difference makes the snapshots unequal and so triggers a
        // report.
        if (consentStatus != null ? !consentStatus.equals(that.consentStatus)
            : that.consentStatus != null) {
            return false;
        }
        if (localOptOut != null ? !localOptOut.equals(that.localOptOut)
            : that.localOptOut != null) {
            return false;
        }
        if (remoteOptOut != null ? !remoteOptOut.equals(that.remoteOptOut)
            : that.remoteOptOut != null) {
            return false;
        }
        if (sdkOptOut != null ? !sdkOptOut.equals(that.sdkOptOut) : that.sdkOptOut != null) {
            return false;
        }
        return privacyConsentRequired != null ? privacyConsentRequired
            .equals(that.privacyConsentRequired) : that.privacyConsentRequired == null;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination over the same five fields as equals, with 0 for
        // null, so equal snapshots hash alike.
        int result = consentStatus != null ? consentStatus.hashCode() : 0;
        result = 31 * result + (localOptOut != null ? localOptOut.hashCode() : 0);
        result = 31 * result + (remoteOptOut != null ? remoteOptOut.hashCode() : 0);
        result = 31 * result + (sdkOptOut != null ? sdkOptOut.hashCode() : 0);
        result = 31 * result + (privacyConsentRequired != null ? privacyConsentRequired.hashCode() : 0);
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // The consent field is labelled privacyConsentStatus here, following the storage key
        // rather than the field name.
        return "PrivacyEvent{" +
            "privacyConsentStatus='" + consentStatus + '\'' +
            ", localOptOut=" + localOptOut +
            ", remoteOptOut=" + remoteOptOut +
            ", sdkOptOut=" + sdkOptOut +
            ", privacyConsentRequired=" + privacyConsentRequired +
            '}';
    }

    /**
     * Setters return the builder for chaining. Any value that is never set stays null in the built
     * event.
     */
    public static class PrivacyEventBuilder {

        private String consentStatus;
        private Boolean localOptOut;
        private Boolean remoteOptOut;
        private Boolean sdkOptOut;
        private Boolean privacyConsentRequired;

        public PrivacyEventBuilder setConsentStatus(String consentStatus) {
            this.consentStatus = consentStatus;
            return this;
        }

        public PrivacyEventBuilder setLocalOptOut(Boolean localOptOut) {
            this.localOptOut = localOptOut;
            return this;
        }

        public PrivacyEventBuilder setRemoteOptOut(Boolean remoteOptOut) {
            this.remoteOptOut = remoteOptOut;
            return this;
        }

        public PrivacyEventBuilder setSdkOptOut(Boolean sdkOptOut) {
            this.sdkOptOut = sdkOptOut;
            return this;
        }

        public PrivacyEventBuilder setPrivacyConsentRequired(Boolean privacyConsentRequired) {
            this.privacyConsentRequired = privacyConsentRequired;
            return this;
        }

        public PrivacyEvent build() {
            return new PrivacyEvent(this);
        }
    }
}
