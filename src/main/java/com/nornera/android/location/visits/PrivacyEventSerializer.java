/*
 * Converts a PrivacyEvent to and from its stored JSON form. One constructor copies an event's five
 * values into the annotated fields; the other passes a JSONObject to JsonConfig. toPrivacyEvent
 * rebuilds an event from the fields, and toMap returns them under the same keys. The key strings
 * in the annotations and in toMap must stay identical, or stored events will not read back equal.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.util.MapUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PrivacyEventSerializer extends JsonConfig {

    @JsonConfig.JsonKey(key = "privacy_consent_status")
    private String consentStatus;

    @JsonConfig.JsonKey(key = "privacy_consent_required")
    private Boolean privacyConsentRequired;

    @JsonConfig.JsonKey(key = "local_opt_out")
    private Boolean localOptOut;

    @JsonConfig.JsonKey(key = "remote_opt_out")
    private Boolean remoteOptOut;

    @JsonConfig.JsonKey(key = "sdk_opt_out")
    private Boolean sdkOptOut;

    public PrivacyEventSerializer(PrivacyEvent privacyEvent) {
        consentStatus = privacyEvent.getConsentStatus();
        privacyConsentRequired = privacyEvent.getPrivacyConsentRequired();
        localOptOut = privacyEvent.getLocalOptOut();
        remoteOptOut = privacyEvent.getRemoteOptOut();
        sdkOptOut = privacyEvent.getSdkOptOut();
    }

    public PrivacyEventSerializer(JSONObject jsonObject) throws ConfigParseException {
        // In this path the fields are set only by the JsonConfig constructor; nothing in this
        // class assigns them.
        super(jsonObject);
    }

    public PrivacyEvent toPrivacyEvent() {
        return new PrivacyEvent.PrivacyEventBuilder()
            .setConsentStatus(consentStatus)
            .setPrivacyConsentRequired(privacyConsentRequired)
            .setLocalOptOut(localOptOut)
            .setRemoteOptOut(remoteOptOut)
            .setSdkOptOut(sdkOptOut)
            .build();
    }

    /**
     * A new map is built on each call, using the same five keys as the JSON annotations.
     */
    public Map<String, Serializable> toMap() {
        Map<String, Serializable> map = new HashMap<>();
        MapUtils.put(map, "privacy_consent_status", consentStatus);
        MapUtils.put(map, "privacy_consent_required", privacyConsentRequired);
        MapUtils.put(map, "local_opt_out", localOptOut);
        MapUtils.put(map, "remote_opt_out", remoteOptOut);
        MapUtils.put(map, "sdk_opt_out", sdkOptOut);
        return map;
    }
}
