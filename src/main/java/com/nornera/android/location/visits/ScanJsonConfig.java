/*
 * Maps scan settings to flat JSON keys. The constructor copies each value from a ScanConfig, and
 * toScanSettings rebuilds one through ScanConfigBuilder. clearFields, which
 * LocationSdkJsonConfig.resetValues calls, sets every field to null.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

public class ScanJsonConfig extends JsonConfig
{
    /**
     * Every field is boxed so it can hold null, the state clearFields leaves: timeouts are Long
     * and switches are Boolean.
     */
    @JsonKey(key = "gps_scan_timeout")
    private Long gpsScanTimeout;

    @JsonKey(key = "gps_prov_enabled")
    private Boolean gpsProviderEnabled;

    @JsonKey(key = "net_prov_enabled")
    private Boolean networkProviderEnabled;

    @JsonKey(key = "wifi_scan_timeout")
    private Long wifiScanTimeout;

    @JsonKey(key = "bluetooth_scan_timeout")
    private Long bluetoothScanTimeout;

    @JsonKey(key = "bluetooth_enabled")
    private Boolean bluetoothEnabled;

    @JsonKey(key = "wifi_loc_enabled")
    private Boolean wifiLocationEnabled;

    @JsonKey(key = "act_recog_enabled")
    private Boolean activityRecognitionEnabled;

    @JsonKey(key = "act_recog_scan_timeout")
    private Long activityRecognitionTimeout;

    @JsonKey(key = "fused_loc_enabled")
    private Boolean fusedLocationEnabled;

    @JsonKey(key = "foreground_scan_enabled")
    private Boolean foregroundScanEnabled;

    public ScanJsonConfig()
    {
    }

    /**
     * Copies all eleven values one to one. A new ScanConfig value therefore needs a field, a line
     * here, a builder call in toScanSettings and a null assignment in clearFields.
     */
    public ScanJsonConfig(@NonNull ScanConfig scanSettings)
    {
        this.gpsScanTimeout = scanSettings.getGpsScanTimeout();
        this.gpsProviderEnabled = scanSettings.isGpsProviderEnabled();
        this.networkProviderEnabled = scanSettings.isNetworkProviderEnabled();
        this.wifiScanTimeout = scanSettings.getWifiScanTimeout();
        this.bluetoothScanTimeout = scanSettings.getBluetoothScanTimeout();
        this.bluetoothEnabled = scanSettings.isBluetoothEnabled();
        this.wifiLocationEnabled = scanSettings.isWifiLocationEnabled();
        this.activityRecognitionEnabled = scanSettings.isActivityRecognitionEnabled();
        this.activityRecognitionTimeout = scanSettings.getActivityRecognitionScanTimeout();
        this.fusedLocationEnabled = scanSettings.isFusedLocationEnabled();
        this.foregroundScanEnabled = scanSettings.isForegroundScanEnabled();
    }

    public ScanConfig toScanSettings()
    {
        // All eleven values are passed to the builder as they are, nulls included, so the
        // builder's handling of null decides the result after clearFields.
        return new ScanConfig.ScanConfigBuilder()
                .setGpsScanTimeout(gpsScanTimeout)
                .setGpsProviderEnabled(gpsProviderEnabled)
                .setNetworkProviderEnabled(networkProviderEnabled)
                .setWifiScanTimeout(wifiScanTimeout)
                .setBluetoothEnabled(bluetoothEnabled)
                .setBluetoothScanTimeout(bluetoothScanTimeout)
                .setWifiLocationEnabled(wifiLocationEnabled)
                .setActivityRecognitionEnabled(activityRecognitionEnabled)
                .setActivityRecognitionScanTimeout(activityRecognitionTimeout)
                .setFusedLocationEnabled(fusedLocationEnabled)
                .setForegroundScanEnabled(foregroundScanEnabled)
                .build();
    }

    public void clearFields()
    {
        this.gpsScanTimeout = null;
        this.gpsProviderEnabled = null;
        this.networkProviderEnabled = null;
        this.wifiScanTimeout = null;
        this.bluetoothEnabled = null;
        this.bluetoothScanTimeout = null;
        this.wifiLocationEnabled = null;
        this.activityRecognitionEnabled = null;
        this.activityRecognitionTimeout = null;
        this.fusedLocationEnabled = null;
        this.foregroundScanEnabled = null;
    }
}
