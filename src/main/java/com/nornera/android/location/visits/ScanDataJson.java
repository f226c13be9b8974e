/*
 * Bundles one location sample's optional WiFi, GPS and mobile-network scans with its elapsed and
 * current timestamps for JSON storage. A sample enters this form through the LocationSample
 * constructor or is read back through the JSONObject one, and toModel rebuilds a LocationSample
 * from either.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

/**
 * Returns objects used to (de)serialize scan results
 * to/from json objects stored during WiFi/GPS/Mobile network scans.
 *
 * */
public class ScanDataJson extends JsonConfig
{
    public ScanDataJson() {
    }

    /**
     * Runs the empty constructor first, then fills the fields from the given object; a parse
     * failure surfaces as ConfigParseException.
     */
    public ScanDataJson(@NonNull JSONObject json) throws ConfigParseException {
        this();
        this.parseFromJSON(json);
    }

    public ScanDataJson(@NonNull LocationSample sample) {
        // Each scan is wrapped only if the sample has it; a missing one stays null here.
        wifiScan = sample.getWifiScan() != null ? new WifiScanJson(sample.getWifiScan()) : null;
        gpsScan = sample.getLocationData() != null ? new GpsScanJson(sample.getLocationData()) : null;
        mobileNetworkScan = sample.getMobileNetworkScan() != null ? new MobileNetworkScanJson(sample.getMobileNetworkScan()) : null;
        elapsedTs = sample.getElapsedTs();
        currentTs = sample.getTimestamp();
    }

    public LocationSample toModel() {
        LocationSample.Builder builder = new LocationSample.Builder()
                .setElapsedTs(elapsedTs)
                .setCurrentTs(currentTs);

        // Only scans that are present reach the builder, so a null field leaves that scan unset on
        // the rebuilt sample.
        if (wifiScan != null) {
            builder.setWifiScan(wifiScan.toModel());
        }
        if (gpsScan != null) {
            builder.setGpsScan(gpsScan.toModel());
        }
        if (mobileNetworkScan != null) {
            builder.setMobileNetworkScan(mobileNetworkScan.toModel());
        }
        return builder.build();
    }

    @JsonKey(key = "wifi_scan")
    private WifiScanJson wifiScan;

    @JsonKey(key = "gps_scan")
    private GpsScanJson gpsScan;

    @JsonKey(key = "mobile_network_scan")
    private MobileNetworkScanJson mobileNetworkScan;

    @JsonKey(key = "elapsed_ts")
    private long elapsedTs;

    @JsonKey(key = "current_ts")
    private long currentTs;
}
