/*
 * Converts a WiFi access point between WifiScanEntry and JSON, with ten keyed fields including the
 * short keys "con" and "auth" for the connected and authenticated flags. One constructor copies
 * from a WifiScanEntry, another hands a JSONObject to JsonConfig, and toModel rebuilds an entry
 * through its Builder, which is how VisitsModeStorage keeps home and work access points as text.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

/**
 * Retrieves the details of a WiFi access point
 * found during a scan
 */
public class WifiApJson extends JsonConfig
{
    @JsonKey(key = "bssid")
    private String bssid;

    @JsonKey(key = "ssid")
    private String ssid;

    @JsonKey(key = "level")
    private int level;

    @JsonKey(key = "frequency")
    private int frequency;

    /**
     * Boxed, like wifiRttResponder below, so it can hold null, whereas level, frequency and the
     * two flags are primitives.
     */
    @JsonKey(key = "ap_ts")
    private Long apTs;

    @JsonKey(key = "venue_name")
    private String venueName;

    @JsonKey(key = "con")
    private boolean connected;

    @JsonKey(key = "auth")
    private boolean authenticated;

    @JsonKey(key = "channel_width")
    private String channelWidth;

    @JsonKey(key = "wifi_rtt_responder")
    private Boolean wifiRttResponder;

    public WifiApJson() {
    }

    /**
     * The object is passed to the JsonConfig constructor, which may throw ConfigParseException.
     */
    public WifiApJson(JSONObject json) throws ConfigParseException
    {
        super(json);
    }

    public WifiApJson(@NonNull WifiScanEntry wifiAp)
    {
        bssid = wifiAp.getBssid();
        ssid = wifiAp.getSsid();
        level = wifiAp.getLevel();
        frequency = wifiAp.getFrequency();
        connected = wifiAp.isConnected();
        authenticated = wifiAp.isAuthenticated();
        apTs = wifiAp.getTimestamp();
        venueName = wifiAp.getVenueName();
        channelWidth = wifiAp.getChannelWidth();
        wifiRttResponder = wifiAp.isWifiRttResponder();
    }

    public WifiScanEntry toModel()
    {
        // Every field goes to the builder, the reverse of the WifiScanEntry constructor above.
        return new WifiScanEntry.Builder()
                .setBssid(bssid)
                .setSsid(ssid)
                .setLevel(level)
                .setFrequency(frequency)
                .setConnected(connected)
                .setAuthenticated(authenticated)
                .setTimestamp(apTs)
                .setVenueName(venueName)
                .setChannelWidth(channelWidth)
                .setWifiRttResponder(wifiRttResponder)
                .build();
    }
}
