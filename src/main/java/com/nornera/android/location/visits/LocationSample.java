package com.nornera.android.location.visits;

/**
 * One sample of where the device is: its location and the scans taken with it. The visit tracking
 * gives it its other members.
 */
public class LocationSample {

    private final LocationData locationData;

    private LocationSample(Builder builder) {
        this.locationData = builder.locationData;
    }

    /**
     * The GPS fix of the sample, or null when it has none.
     */
    public LocationData getLocationData() {
        return locationData;
    }

    public static class Builder {

        private LocationData locationData;

        public Builder setGpsScan(LocationData locationData) {
            this.locationData = locationData;
            return this;
        }

        public LocationSample build() {
            return new LocationSample(this);
        }
    }
}
