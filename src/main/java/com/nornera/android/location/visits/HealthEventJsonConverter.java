/*
 * Converts a HealthEvent to and from two other forms: a JSON-backed JsonConfig and a map from
 * String to Serializable. Values enter in one of two ways. The HealthEvent constructor copies each
 * getter into a matching field, while the JSONObject constructor hands the object to the
 * JsonConfig superclass. toMap and toHealthEvent then read the same nineteen fields back out. The
 * field set, the @JsonKey names and the keys written in toMap must stay in step whenever a health
 * attribute is added or renamed.
 */
package com.nornera.android.location.visits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;
import com.nornera.android.core.util.MapUtils;

public class HealthEventJsonConverter extends JsonConfig
{
    /**
     * Boxed types let each field hold null, and the HealthEvent constructor and toHealthEvent pass
     * such nulls through without substituting a default.
     */
    @JsonKey(key = "last_error_ts")
    private Long lastErrorTimestamp;

    @JsonKey(key = "last_alarm_ts")
    private Long lastAlarmTimestamp;

    @JsonKey(key = "last_localization_ts")
    private Long lastLocalizationTimestamp;

    @JsonKey(key = "last_visit_ts")
    private Long lastVisitTimestamp;

    @JsonKey(key = "last_gps_scan_ts")
    private Long lastGpsScanTimestamp;

    @JsonKey(key = "last_wifi_scan_ts")
    private Long lastWifiScanTimestamp;

    @JsonKey(key = "last_bluetooth_scan_ts")
    private Long lastBluetoothScanTimestamp;

    @JsonKey(key = "location_sensors_ok")
    private Boolean locationSensorsOk;

    @JsonKey(key = "wifi_sensors_ok")
    private Boolean wifiSensorsOk;

    @JsonKey(key = "static_permissions_ok")
    private Boolean staticPermissionsOk;

    @JsonKey(key = "runtime_permissions_ok")
    private Boolean runtimePermissionsOk;

    @JsonKey(key = "regular_device")
    private Boolean regularDevice;

    @JsonKey(key = "irregularity_info")
    private String irregularityInfo;

    /**
     * Declared as List, which is not itself typed Serializable, so toMap copies it into an
     * ArrayList before storing it.
     */
    @JsonKey(key = "missing_permissions")
    private List<String> missingPermissions;

    @JsonKey(key = "device_to_ap_rtt_supported")
    private Boolean deviceToApRttSupported;

    @JsonKey(key = "has_privacy_consent")
    private Boolean hasPrivacyConsent;

    @JsonKey(key = "privacy_consent_info")
    private String privacyConsentInfo;

    @JsonKey(key = "location_tracking_enabled")
    private Boolean locationTrackingEnabled;

    @JsonKey(key = "location_tracking_info")
    private String locationTrackingInfo;

    /**
     * Copies the HealthEvent field by field; healthEvent must be non-null, since the first getter
     * call dereferences it.
     */
    public HealthEventJsonConverter(HealthEvent healthEvent)
    {
        this.lastErrorTimestamp = healthEvent.getLastErrorTimestamp();
        this.lastAlarmTimestamp = healthEvent.getLastAlarmTimestamp();
        this.lastLocalizationTimestamp = healthEvent.getLastLocalizationTimestamp();
        this.lastVisitTimestamp = healthEvent.getLastVisitTimestamp();
        this.lastGpsScanTimestamp = healthEvent.getLastGpsScanTimestamp();
        this.lastWifiScanTimestamp = healthEvent.getLastWifiScanTimestamp();
        this.lastBluetoothScanTimestamp = healthEvent.getLastBluetoothScanTimestamp();
        this.locationSensorsOk = healthEvent.getLocationSensorsOk();
        this.wifiSensorsOk = healthEvent.getWifiSensorsOk();
        this.staticPermissionsOk = healthEvent.getStaticPermissionsOk();
        this.runtimePermissionsOk = healthEvent.getRuntimePermissionsOk();
        this.regularDevice = healthEvent.getRegularDevice();
        this.irregularityInfo = healthEvent.getIrregularityInfo();
        this.missingPermissions = healthEvent.getMissingPermissions();
        this.deviceToApRttSupported = healthEvent.getDeviceToApRttSupported();
        this.hasPrivacyConsent = healthEvent.getHasPrivacyConsent();
        this.privacyConsentInfo = healthEvent.getPrivacyConsentInfo();
        this.locationTrackingEnabled = healthEvent.getLocationTrackingEnabled();
        this.locationTrackingInfo = healthEvent.getLocationTrackingInfo();
    }

    /**
     * Leaves the fields to the JsonConfig superclass, which receives the whole JSON object and may
     * throw ConfigParseException; nothing here reads attributes directly.
     */
    public HealthEventJsonConverter(JSONObject attributes) throws ConfigParseException
    {
        super(attributes);
    }

    public Map<String, Serializable> toMap()
    {
        HashMap<String, Serializable> result = new HashMap<String, Serializable>();

        // Scalar fields go through MapUtils.put; only missing_permissions below is stored with a
        // plain HashMap.put.
        MapUtils.put(result, "last_error_ts", lastErrorTimestamp);
        MapUtils.put(result, "last_alarm_ts", lastAlarmTimestamp);
        MapUtils.put(result, "last_localization_ts", lastLocalizationTimestamp);
        MapUtils.put(result, "last_visit_ts", lastVisitTimestamp);
        MapUtils.put(result, "last_gps_scan_ts", lastGpsScanTimestamp);
        MapUtils.put(result, "last_wifi_scan_ts", lastWifiScanTimestamp);
        MapUtils.put(result, "last_bluetooth_scan_ts", lastBluetoothScanTimestamp);
        MapUtils.put(result, "location_sensors_ok", locationSensorsOk);
        MapUtils.put(result, "wifi_sensors_ok", wifiSensorsOk);
        MapUtils.put(result, "static_permissions_ok", staticPermissionsOk);
        MapUtils.put(result, "runtime_permissions_ok", runtimePermissionsOk);
        MapUtils.put(result, "regular_device", regularDevice);
        MapUtils.put(result, "irregularity_info", irregularityInfo);

        // A null list becomes an empty ArrayList, so missing_permissions is always present in the
        // result. For example, null yields an empty list, and a two-entry list yields a new
        // ArrayList with the same two entries.
        ArrayList<String> missingPermissionsList = new ArrayList<String>();
        if (missingPermissions != null) {
            missingPermissionsList.addAll(missingPermissions);
        }

        result.put("missing_permissions", missingPermissionsList);
        MapUtils.put(result, "device_to_ap_rtt_supported", deviceToApRttSupported);
        MapUtils.put(result, "has_privacy_consent", hasPrivacyConsent);
        MapUtils.put(result, "privacy_consent_info", privacyConsentInfo);
        MapUtils.put(result, "location_tracking_enabled", locationTrackingEnabled);
        MapUtils.put(result, "location_tracking_info", locationTrackingInfo);

        return result;
    }

    /**
     * Rebuilds a HealthEvent through its Builder; unlike toMap, a null missingPermissions is
     * passed on as null rather than replaced by an empty list.
     */
    public HealthEvent toHealthEvent()
    {
        return new HealthEvent.Builder()
                .setLastErrorTimestamp(lastErrorTimestamp)
                .setLastAlarmTimestamp(lastAlarmTimestamp)
                .setLastLocalizationTimestamp(lastLocalizationTimestamp)
                .setLastVisitTimestamp(lastVisitTimestamp)
                .setLastGpsScanTimestamp(lastGpsScanTimestamp)
                .setLastWifiScanTimestamp(lastWifiScanTimestamp)
                .setLastBluetoothScanTimestamp(lastBluetoothScanTimestamp)
                .setLocationSensorsOk(locationSensorsOk)
                .setWifiSensorsOk(wifiSensorsOk)
                .setStaticPermissionsOk(staticPermissionsOk)
                .setRuntimePermissionsOk(runtimePermissionsOk)
                .setRegularDevice(regularDevice)
                .setIrregularityInfo(irregularityInfo)
                .setMissingPermissions(missingPermissions)
                .setDeviceToApRttSupported(deviceToApRttSupported)
                .setHasPrivacyConsent(hasPrivacyConsent)
                .setPrivacyConsentInfo(privacyConsentInfo)
                .setLocationTrackingEnabled(locationTrackingEnabled)
                .setLocationTrackingInfo(locationTrackingInfo)
                .build();
    }
}
