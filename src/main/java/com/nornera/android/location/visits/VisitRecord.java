package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.nornera.android.core.private_.JsonConfig;

/**
 * JSON mirror of a {@link VisitEvent}, as the visits are uploaded.
 */
public class VisitRecord extends JsonConfig {

    @JsonKey(key = "visit_id")
    private String visitId;

    @JsonKey(key = "event_type")
    private String eventType;

    @JsonKey(key = "event_ts")
    private long eventTimestamp;

    @JsonKey(key = "detection_ts")
    private long detectionTimestamp;

    @JsonKey(key = "event_tz")
    private String eventTimeZone;

    @JsonKey(key = "current_gps")
    private boolean currentGps;

    @JsonKey(key = "gps_scans")
    private List<GpsScanJson> gpsScans = new ArrayList<>();

    @JsonKey(key = "wifi_scans")
    private List<WifiScanJson> wifiScans = new ArrayList<>();

    @JsonKey(key = "mobile_network_scans")
    private List<MobileNetworkScanJson> mobileNetworkScans = new ArrayList<>();

    @JsonKey(key = "bluetooth_scans")
    private List<BluetoothScanJson> bluetoothScans = new ArrayList<>();

    @JsonKey(key = "metadata")
    private List<Serializable> metadata = new ArrayList<>();

    public VisitRecord(@NonNull VisitEvent visitEvent) {
        visitId = visitEvent.getVisitId();
        eventType = visitEvent.getEventType();
        eventTimestamp = visitEvent.getEventTimestamp();
        detectionTimestamp = visitEvent.getDetectionTimestamp();
        eventTimeZone = visitEvent.getEventTimeZone();
        currentGps = visitEvent.isCurrentGps();
        for (LocationData gpsScan : visitEvent.getGpsScanList()) {
            gpsScans.add(new GpsScanJson(gpsScan));
        }
        for (WifiScanEvent wifiScan : visitEvent.getWifiScanList()) {
            wifiScans.add(new WifiScanJson(wifiScan));
        }
        for (MobileNetworkScanEvent mobileNetworkScan : visitEvent.getMobileNetworkScanList()) {
            mobileNetworkScans.add(new MobileNetworkScanJson(mobileNetworkScan));
        }
        for (WifiScanData bluetoothScan : visitEvent.getBluetoothScanList()) {
            bluetoothScans.add(new BluetoothScanJson(bluetoothScan));
        }
        for (MatchAttribute attribute : visitEvent.getMetadataEntrySet()) {
            metadata.add(MatchAttributeJson.serialize(attribute));
        }
    }
}
