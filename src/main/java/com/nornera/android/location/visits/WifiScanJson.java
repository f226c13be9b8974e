package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;

import com.nornera.android.core.private_.JsonConfig;

/**
 * JSON mirror of a Wi-Fi scan: its access points and its time.
 */
public class WifiScanJson extends JsonConfig {

    /**
     * These key names are the JSON field names; renaming them changes what is read and written.
     */
    @JsonKey(key = "wifi_results")
    private Collection<WifiApJson> wifiResults;

    @JsonKey(key = "wifi_ts")
    private long wifiTimestamp;

    /**
     * Leaves both fields unset; toModel() copes with a null result list.
     */
    public WifiScanJson() {
    }

    public WifiScanJson(@NonNull WifiScanEvent scan) {
        wifiResults = new ArrayList<>();
        // Keeps the scan's order of access points.
        for (WifiScanEntry accessPoint : scan.getScanResults()) {
            wifiResults.add(new WifiApJson(accessPoint));
        }
        wifiTimestamp = scan.getTimestamp();
    }

    public WifiScanEvent toModel() {
        Collection<WifiScanEntry> accessPoints = new ArrayList<>();
        // A missing list gives a scan with no access points instead of failing.
        if (wifiResults != null) {
            for (WifiApJson accessPoint : wifiResults) {
                accessPoints.add(accessPoint.toModel());
            }
        }
        return new WifiScanEvent.Builder().setScanResults(accessPoints).setTimestamp(wifiTimestamp).build();
    }
}
