package com.nornera.android.location.visits;

/**
 * One sample of where the device is: its location and the scans taken with it, and when it was
 * taken (wall clock and elapsed realtime, in ms). Any scan may be missing.
 */
public class LocationSample {

    private final LocationData locationData;
    private final WifiScanEvent wifiScan;
    private final MobileNetworkScanEvent mobileNetworkScan;
    /**
     * There are two clocks here. elapsedTs is for intervals between samples and does not move when
     * the wall clock is changed; currentTs is the wall-clock time.
     */
    private final long elapsedTs;
    private final long currentTs;

    private LocationSample(Builder builder) {
        this.locationData = builder.locationData;
        this.wifiScan = builder.wifiScan;
        this.mobileNetworkScan = builder.mobileNetworkScan;
        this.elapsedTs = builder.elapsedTs;
        this.currentTs = builder.currentTs;
    }

    /**
     * The GPS fix of the sample, or null when it has none.
     */
    public LocationData getLocationData() {
        return locationData;
    }

    /**
     * This is null when the sample was built without a Wi-Fi scan.
     */
    public WifiScanEvent getWifiScan() {
        return wifiScan;
    }

    /**
     * This is null when the sample was built without a mobile network scan.
     */
    public MobileNetworkScanEvent getMobileNetworkScan() {
        return mobileNetworkScan;
    }

    /**
     * Elapsed realtime in ms. It stays 0 when the builder never set it.
     */
    public long getElapsedTs() {
        return elapsedTs;
    }

    /**
     * The wall-clock time of the sample.
     */
    public long getTimestamp() {
        return currentTs;
    }

    public static class Builder {

        private LocationData locationData;
        private WifiScanEvent wifiScan;
        private MobileNetworkScanEvent mobileNetworkScan;
        private long elapsedTs;
        /**
         * Times left unset stay 0, and build() checks nothing, so a sample may have no scans and
         * no times at all.
         */
        private long currentTs;

        /**
         * Despite its name, this sets the LocationData that getLocationData() returns.
         */
        public Builder setGpsScan(LocationData locationData) {
            this.locationData = locationData;
            return this;
        }

        public Builder setWifiScan(WifiScanEvent wifiScan) {
            this.wifiScan = wifiScan;
            return this;
        }

        public Builder setMobileNetworkScan(MobileNetworkScanEvent mobileNetworkScan) {
            this.mobileNetworkScan = mobileNetworkScan;
            return this;
        }

        public Builder setElapsedTs(long elapsedTs) {
            this.elapsedTs = elapsedTs;
            return this;
        }

        public Builder setCurrentTs(long currentTs) {
            this.currentTs = currentTs;
            return this;
        }

        public LocationSample build() {
            return new LocationSample(this);
        }
    }
}
