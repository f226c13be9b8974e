/*
 * Turns one WifiScanEntry into a map of serializable values under short fixed keys, for use as one
 * access point entry in a scan payload.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.util.MapUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Package-private, used within this package to serialize each entry.
 */
class WifiApSerializer
{
  private String ssid;
  private String bssid;
  /**
   * Boxed types let each value pass through MapUtils.put in the same way as the strings.
   */
  private Integer level;
  private Integer frequency;
  private Long apTimestamp;
  private Boolean connected;
  private Boolean auth;
  private String venueName;
  private String channelWidth;
  private Boolean wifiRttResponder;

  /**
   * Takes all ten values at construction, so the map shows the entry as it was at that moment.
   */
  WifiApSerializer(WifiScanEntry wifiScanEntry)
  {
    this.ssid = wifiScanEntry.getSsid();
    this.bssid = wifiScanEntry.getBssid();
    this.level = wifiScanEntry.getLevel();
    this.frequency = wifiScanEntry.getFrequency();
    this.apTimestamp = wifiScanEntry.getTimestamp();
    this.connected = wifiScanEntry.isConnected();
    this.auth = wifiScanEntry.isAuthenticated();
    this.venueName = wifiScanEntry.getVenueName();
    this.channelWidth = wifiScanEntry.getChannelWidth();
    this.wifiRttResponder = wifiScanEntry.isWifiRttResponder();
  }

  /**
   * Every key goes through MapUtils.put, unlike ConnectedWifiSerializer, which puts its numbers
   * directly.
   */
  Map<String, Serializable> toMap()
  {
    Map<String, Serializable> result = new HashMap<>();
    MapUtils.put(result, "ssid", ssid);
    MapUtils.put(result, "bssid", bssid);
    MapUtils.put(result, "level", level);
    MapUtils.put(result, "frequency", frequency);
    // Timestamp and connected state use the short keys "ap_ts" and "con", which readers of the map
    // must match exactly.
    MapUtils.put(result, "ap_ts", apTimestamp);
    MapUtils.put(result, "con", connected);
    MapUtils.put(result, "auth", auth);
    MapUtils.put(result, "venue_name", venueName);
    MapUtils.put(result, "channel_width", channelWidth);
    MapUtils.put(result, "wifi_rtt_responder", wifiRttResponder);
    return result;
  }
}
