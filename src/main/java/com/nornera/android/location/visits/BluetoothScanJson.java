/*
 * Converts a scan's device list and timestamp to and from JSON under "bt_results" and "bt_ts",
 * wrapping each device in a BleDeviceJson.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;

import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

/**
 * Retrieves the details of a Bluetooth Scan
 * containing information about a visit to a place
 */
public class BluetoothScanJson extends JsonConfig{

    @JsonKey(key = "bt_results")
    private Collection<BleDeviceJson> btResults;

    @JsonKey(key = "bt_ts")
    private long btTimestamp;

    public BluetoothScanJson() {
    }

    public BluetoothScanJson(@NonNull WifiScanData scan) {
        btResults = new ArrayList<>();
        // Null entries in the scan results are dropped, so the stored list can be shorter than the
        // input.
        for (BleDevice bleDevice : scan.getScanResults()) {
            if (bleDevice != null) {
                btResults.add(new BleDeviceJson(bleDevice));
            }
        }
        btTimestamp = scan.getTimestamp();
    }

    public WifiScanData toModel() {
        // A payload without "bt_results" leaves the field null; it becomes an empty list so
        // toModel returns a scan with no devices instead of failing.
        if (btResults == null) {
            btResults = new ArrayList<>();
        }

        Collection<BleDevice> devices = new ArrayList<>();
        for (BleDeviceJson device : btResults) {
            devices.add(device.toModel());
        }

        return new WifiScanData(devices, btTimestamp);
    }
}
