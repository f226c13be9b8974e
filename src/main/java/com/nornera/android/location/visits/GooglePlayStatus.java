package com.nornera.android.location.visits;

/**
 * Play services status of the device, as reported with visit uploads.
 */
public class GooglePlayStatus {

    /**
     * Stored as given, with no check. A version of 0 or below is accepted like any other.
     */
    private final int playServicesVersion;
    private final boolean playServicesAvailable;
    private final boolean advertisingAvailable;
    private final boolean locationServiceAvailable;

    public GooglePlayStatus(int playServicesVersion, boolean playServicesAvailable, boolean advertisingAvailable,
                            boolean locationServiceAvailable) {
        this.playServicesVersion = playServicesVersion;
        this.playServicesAvailable = playServicesAvailable;
        this.advertisingAvailable = advertisingAvailable;
        this.locationServiceAvailable = locationServiceAvailable;
    }
}
