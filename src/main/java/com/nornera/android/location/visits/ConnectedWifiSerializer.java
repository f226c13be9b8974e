/*
 * Turns a WifiConnection into a map of serializable values for storage or sending. The constructor
 * takes a snapshot of the connection's fields, and toMap writes them under fixed keys.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.util.MapUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ConnectedWifiSerializer
{
  private String bssid;
  private String ssid;
  private int level;
  private int frequency;
  private int linkSpeed;

  public ConnectedWifiSerializer(@NonNull WifiConnection wifiConnection)
  {
    this.bssid = wifiConnection.getBssid();
    this.ssid = wifiConnection.getSsid();
    // The connection's RSSI is stored as level and sent under the key "level".
    this.level = wifiConnection.getRssi();
    this.frequency = wifiConnection.getFrequency();
    this.linkSpeed = wifiConnection.getLinkSpeed();
  }

  public Map<String, Serializable> toMap()
  {
    // The raw Map type lets boxed Integers be put and the map returned as Map<String,
    // Serializable> with only an unchecked warning.
    Map map = new HashMap();
    MapUtils.put(map, "bssid", bssid);
    MapUtils.put(map, "ssid", ssid);
    // The three ints are autoboxed and put directly, so their keys appear in every map, while the
    // two strings go through MapUtils.put.
    map.put("level", level);
    map.put("frequency", frequency);
    map.put("link_speed", linkSpeed);

    return map;
  }
}
