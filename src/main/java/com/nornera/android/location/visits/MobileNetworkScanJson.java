package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.nornera.android.core.private_.JsonConfig;

/**
 * JSON mirror of a mobile network scan: its cells, each as network type, cell id, area code, mcc,
 * mnc and signal strength, and its time.
 */
public class MobileNetworkScanJson extends JsonConfig {

    /**
     * Each map uses the six keys that the constructor writes and toModel reads; all three must use
     * the same names.
     */
    @JsonKey(key = "cells")
    private List<Map<String, Integer>> cells;

    @JsonKey(key = "mobile_ts")
    private long mobileTimestamp;

    public MobileNetworkScanJson() {
    }

    public MobileNetworkScanJson(@NonNull MobileNetworkScanEvent scan) {
        // After this constructor cells is never null; a scan without a cell list gives an empty
        // list.
        cells = new ArrayList<>();
        if (scan.getMobileNetworkInfo() != null) {
            for (MobileNetworkInfo cell : scan.getMobileNetworkInfo()) {
                Map<String, Integer> map = new HashMap<>();
                map.put("network_type", cell.getNetworkType());
                map.put("cell_id", cell.getCellId());
                map.put("area_code", cell.getAreaCode());
                map.put("mcc", cell.getMcc());
                map.put("mnc", cell.getMnc());
                map.put("signal_strength", cell.getSignalStrength());
                cells.add(map);
            }
        }
        mobileTimestamp = scan.getTimestamp();
    }

    public MobileNetworkScanEvent toModel() {
        List<MobileNetworkInfo> models = new ArrayList<>();
        // A null cells list yields a scan with no cells.
        if (cells != null) {
            for (Map<String, Integer> cell : cells) {
                // Each map must hold all six keys, since a missing one unboxes null and throws
                // NullPointerException.
                models.add(new MobileNetworkInfo(cell.get("network_type"), cell.get("cell_id"), cell.get("area_code"),
                        cell.get("mcc"), cell.get("mnc"), cell.get("signal_strength")));
            }
        }
        return new MobileNetworkScanEvent(models, mobileTimestamp);
    }
}
