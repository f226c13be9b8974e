package com.nornera.android.location.visits;

import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

/**
 * JSON of one Bluetooth LE device, under the keys of ScanResultSerializer.
 */
public class BleDeviceJson extends JsonConfig {

    @JsonKey(key = "address")
    private String address;

    @JsonKey(key = "rssi")
    private int rssi;

    public BleDeviceJson() {
    }

    /**
     * bleDevice must not be null.
     */
    public BleDeviceJson(BleDevice bleDevice) {
        address = bleDevice.getAddress();
        rssi = bleDevice.getRssi();
    }

    /**
     * Fields not filled from JSON keep their Java defaults, so the device gets a null address and
     * rssi 0.
     */
    public BleDevice toModel() {
        return new BleDevice(address, rssi);
    }
}
