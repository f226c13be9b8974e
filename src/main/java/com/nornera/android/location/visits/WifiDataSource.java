package com.nornera.android.location.visits;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * Wi-Fi connection, scan results and capabilities of the device.
 */
public interface WifiDataSource
{

    WifiConnection getConnectionInfo();

    boolean isAvailable();

    boolean isWifiEnabled();

    boolean isScanAlwaysAvailable();

    List<ScanResult> getScanResults();

    boolean requestScan();

    boolean startScan();

    boolean isWifiSupported();

    boolean isLocationServiceEnabled();

    /**
     * The boxed return allows null, so callers should check before unboxing.
     */
    Boolean is5GHzBandSupported();

    /**
     * Same as above: a null answer is possible, so unbox with care.
     */
    Boolean isDeviceToApRttSupported();

    void setScanMode(int scanMode);
}
