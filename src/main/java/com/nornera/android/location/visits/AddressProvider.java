package com.nornera.android.location.visits;

import android.location.Location;

import com.nornera.android.location.models.SerializableAddress;

/**
 * The sink every service hands what it finds to, to be reported.
 */
public interface AddressProvider
{

    void onResult(GpsLocationEvent location);

    void onResult(WifiScanEvent scan);

    /**
     * This overload takes the Bluetooth scan. EventReporter records nothing for it because visit
     * events carry it.
     */
    void onResult(WifiScanData scan);

    /**
     * This is the fix of a geofence trigger, while onResult takes any other fix.
     */
    void onLocationReceived(GpsLocationEvent location);

    void onSnapshotChanged(CellSnapshot snapshot);

    void onCellsScanned(MobileNetworkScanEvent cells);

    void dispatch(DataCollectionEvent event);

    void reportHealthEvent(HealthEvent event);

    void reportIrregularity(String irregularity);

    void reportPrivacyEvent(PrivacyEvent event);

    void reportAddress(Location location, SerializableAddress address);

    /**
     * Implementations may record nothing here; EventReporter does not.
     */
    void requestAddress(ActivityDetectedEvent activity);
}
