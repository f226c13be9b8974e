/*
 * Collects the scans gathered for one visit: Wi-Fi, GPS, Bluetooth and mobile-network lists, along
 * with type, timestamps, time zone, id and metadata. When the Builder leaves lists or the metadata
 * set unset, the private constructor fills them with empty ones. It takes missing timestamps and
 * the time zone from SdkRegistry's config store, so those lists and the set are non-null. The copy
 * constructor shares every list and the metadata set of its source rather than copying them. The
 * add methods append to those lists in place, and compareTo orders events by eventTimestamp.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VisitEvent implements com.nornera.android.core.private_.Event, Comparable {

    /**
     * Non-null for any instance from the Builder; the copy constructor takes the source's list as
     * is.
     */
    @NonNull
    private List<WifiScanEvent> wifiScanList;

    @NonNull
    private List<LocationData> gpsScanList;

    @NonNull
    private List<WifiScanData> bluetoothScanList;

    @NonNull
    private List<MobileNetworkScanEvent> mobileNetworkScanList;

    @NonNull
    private String eventType;

    /**
     * Set from the config store's currentTimeMillis when the Builder leaves it at 0; compareTo
     * sorts on this value alone.
     */
    private long eventTimestamp;

    private long detectionTimestamp;

    private String eventTimeZone;

    private String visitId;

    /**
     * Set true by addGpsScan; no method in this class sets it back to false.
     */
    private boolean currentGps;

    private Set<MatchAttribute> metadataEntrySet;

    /**
     * Keeps the references the getters return, so both events share the same four lists and
     * metadata set: a scan added to one is seen in the other.
     */
    public VisitEvent(@NonNull VisitEvent visitEvent) {
        wifiScanList = visitEvent.getWifiScanList();
        gpsScanList = visitEvent.getGpsScanList();
        bluetoothScanList = visitEvent.getBluetoothScanList();
        mobileNetworkScanList = visitEvent.getMobileNetworkScanList();
        eventTimeZone = visitEvent.getEventTimeZone();
        eventType = visitEvent.getEventType();
        eventTimestamp = visitEvent.getEventTimestamp();
        detectionTimestamp = visitEvent.getDetectionTimestamp();
        visitId = visitEvent.getVisitId();
        metadataEntrySet = visitEvent.getMetadataEntrySet();
        currentGps = visitEvent.isCurrentGps();
    }

    private VisitEvent(Builder builder) {
        wifiScanList = builder.wifiScanList != null ? builder.wifiScanList : new ArrayList<WifiScanEvent>();
        gpsScanList = builder.gpsScanList != null ? builder.gpsScanList : new ArrayList<LocationData>();
        bluetoothScanList = builder.bluetoothScanList != null ? builder.bluetoothScanList : new ArrayList<WifiScanData>();
        mobileNetworkScanList = builder.mobileNetworkScanList != null ? builder.mobileNetworkScanList : new ArrayList<MobileNetworkScanEvent>();
        eventType = builder.eventType;
        // 0 marks the value as unset, so an explicit 0 cannot be kept: setEventTimestamp(0) builds
        // with the current time instead. The two timestamps read the clock separately, so they can
        // differ when both default.
        eventTimestamp = builder.eventTimestamp != 0L ? builder.eventTimestamp : SdkRegistry.getConfigStore().currentTimeMillis();
        detectionTimestamp = builder.detectionTimestamp != 0L ? builder.detectionTimestamp : SdkRegistry.getConfigStore().currentTimeMillis();
        // A null zone falls back to the config store's time zone id.
        eventTimeZone = builder.eventTimeZone != null ? builder.eventTimeZone : SdkRegistry.getConfigStore().getTimeZoneId();
        visitId = builder.visitId;
        currentGps = builder.currentGps;
        // Like the four lists, a missing set becomes a new empty one, keeping getMetadataEntrySet
        // non-null.
        metadataEntrySet = builder.metadataEntrySet != null ? builder.metadataEntrySet : new HashSet<MatchAttribute>();
    }

    @NonNull
    public List<WifiScanEvent> getWifiScanList() {
        return wifiScanList;
    }

    @NonNull
    public List<LocationData> getGpsScanList() {
        return gpsScanList;
    }

    @NonNull
    public List<WifiScanData> getBluetoothScanList() {
        return bluetoothScanList;
    }

    @NonNull
    public List<MobileNetworkScanEvent> getMobileNetworkScanList() {
        return mobileNetworkScanList;
    }

    public String getEventTimeZone() {
        return eventTimeZone;
    }

    @NonNull
    public String getEventType() {
        return eventType;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    public long getDetectionTimestamp() {
        return detectionTimestamp;
    }

    public String getVisitId() {
        return visitId;
    }

    public boolean isCurrentGps() {
        return currentGps;
    }

    @Nullable
    public LocationData getLastGpsScan() {
        // Returns null for an empty list, otherwise the element at size - 1, e.g. index 2 when
        // three scans are held.
        if (gpsScanList.isEmpty()) {
            return null;
        }
        int lastPosition = gpsScanList.size() - 1;

        return gpsScanList.get(lastPosition);
    }

    public void addWifiScan(WifiScanEvent wifiScan) {
        wifiScanList.add(wifiScan);
    }

    public void addGpsScan(LocationData locationData) {
        gpsScanList.add(locationData);
        // Marks the event as holding GPS data once a fix has been appended.
        currentGps = true;
    }

    public void addMobileNetworkScan(MobileNetworkScanEvent mobileNetworkScan) {
        mobileNetworkScanList.add(mobileNetworkScan);
    }

    public void addBluetoothScan(WifiScanData bluetoothScan) {
        bluetoothScanList.add(bluetoothScan);
    }

    @NonNull
    public Set<MatchAttribute> getMetadataEntrySet() {
        return metadataEntrySet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VisitEvent that = (VisitEvent) o;

        // Primitive fields are compared first. The lists follow, element by element through
        // List.equals, and then the nullable strings and the metadata set with null-safe checks.
        if (eventTimestamp != that.eventTimestamp) {
            return false;
        }
        if (detectionTimestamp != that.detectionTimestamp) {
            return false;
        }
        if (currentGps != that.currentGps) {
            return false;
        }
        if (!wifiScanList.equals(that.wifiScanList)) {
            return false;
        }
        if (!gpsScanList.equals(that.gpsScanList)) {
            return false;
        }
        if (!bluetoothScanList.equals(that.bluetoothScanList)) {
            return false;
        }
        if (!mobileNetworkScanList.equals(that.mobileNetworkScanList)) {
            return false;
        }
        if (eventTimeZone != null ? !eventTimeZone.equals(that.eventTimeZone) : that.eventTimeZone != null) {
            return false;
        }
        if (!eventType.equals(that.eventType)) {
            return false;
        }
        if (visitId != null ? !visitId.equals(that.visitId) : that.visitId != null) {
            return false;
        }
        return metadataEntrySet != null ? metadataEntrySet.equals(that.metadataEntrySet) : that.metadataEntrySet == null;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the 31 multiplier; the long timestamps are
        // folded to int by XOR-ing their high and low halves.
        int result = wifiScanList.hashCode();
        result = 31 * result + gpsScanList.hashCode();
        result = 31 * result + bluetoothScanList.hashCode();
        result = 31 * result + mobileNetworkScanList.hashCode();
        result = 31 * result + (eventTimeZone != null ? eventTimeZone.hashCode() : 0);
        result = 31 * result + eventType.hashCode();
        result = 31 * result + (int) (eventTimestamp ^ (eventTimestamp >>> 32));
        result = 31 * result + (int) (detectionTimestamp ^ (detectionTimestamp >>> 32));
        result = 31 * result + (visitId != null ? visitId.hashCode() : 0);
        result = 31 * result + (currentGps ? 1 : 0);
        result = 31 * result + (metadataEntrySet != null ? metadataEntrySet.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VisitEvent{" +
                "wifiScanList=" + wifiScanList +
                ", gpsScanList=" + gpsScanList +
                ", bluetoothScanList=" + bluetoothScanList +
                ", mobileNetworkScanList=" + mobileNetworkScanList +
                ", eventTimeZone='" + eventTimeZone + '\'' +
                ", eventType='" + eventType + '\'' +
                ", eventTimestamp=" + eventTimestamp +
                ", detectionTimestamp=" + detectionTimestamp +
                ", visitId='" + visitId + '\'' +
                ", currentGps=" + currentGps +
                ", metadataEntrySet=" + metadataEntrySet +
                '}';
    }

    @Override
    public int compareTo(@NonNull Object other) {
        // Orders by eventTimestamp only: events with equal timestamps compare as 0 even when other
        // fields differ, and any argument that is not a VisitEvent also yields 0.
        if (other instanceof VisitEvent) {
            return Long.compare(this.eventTimestamp, ((VisitEvent) other).eventTimestamp);
        }
        return 0;
    }

    public static class Builder {

        private List<WifiScanEvent> wifiScanList;
        private List<LocationData> gpsScanList;
        private List<WifiScanData> bluetoothScanList;
        private List<MobileNetworkScanEvent> mobileNetworkScanList;
        private String eventTimeZone;
        @NonNull
        private String eventType;
        private long eventTimestamp;
        private long detectionTimestamp;
        private String visitId;
        private boolean currentGps;
        private Set<MatchAttribute> metadataEntrySet;

        public Builder() {
            // Event type used when setEventType is never called.
            this.eventType = "localization";
        }

        /**
         * The list setters keep the given list itself; the built event's add methods then append
         * to that same list.
         */
        public Builder setWifiScanList(List<WifiScanEvent> wifiScanList) {
            this.wifiScanList = wifiScanList;
            return this;
        }

        public Builder setGpsScanList(List<LocationData> gpsScanList) {
            this.gpsScanList = gpsScanList;
            return this;
        }

        public Builder setBluetoothScanList(List<WifiScanData> bluetoothScanList) {
            this.bluetoothScanList = bluetoothScanList;
            return this;
        }

        public Builder setMobileNetworkScanList(List<MobileNetworkScanEvent> mobileNetworkScanList) {
            this.mobileNetworkScanList = mobileNetworkScanList;
            return this;
        }

        public Builder setEventTimeZone(String eventTimeZone) {
            this.eventTimeZone = eventTimeZone;
            return this;
        }

        public Builder setEventType(@NonNull String eventType) {
            this.eventType = eventType;
            return this;
        }

        /**
         * Leave at 0 to have the constructor take the current time.
         */
        public Builder setEventTimestamp(long eventTimestamp) {
            this.eventTimestamp = eventTimestamp;
            return this;
        }

        public Builder setDetectionTimestamp(long detectionTimestamp) {
            this.detectionTimestamp = detectionTimestamp;
            return this;
        }

        public Builder setVisitId(String visitId) {
            this.visitId = visitId;
            return this;
        }

        public Builder setCurrentGps(boolean currentGps) {
            this.currentGps = currentGps;
            return this;
        }

        public Builder setMetadataEntrySet(Set<MatchAttribute> metadataEntrySet) {
            this.metadataEntrySet = metadataEntrySet;
            return this;
        }

        /**
         * Defaults are resolved on each call, so two builds from one Builder with unset timestamps
         * can get different times and each gets its own default lists.
         */
        public VisitEvent build() {
            return new VisitEvent(this);
        }
    }
}
