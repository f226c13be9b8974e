/*
 * Turns one BleDevice into a map holding its address and signal strength.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.util.MapUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ScanResultSerializer
{
  private String address;
  private int rssi;

  /**
   * The constructor is package-private and reads both values at once, so later changes to the
   * device do not reach the map.
   */
  ScanResultSerializer(@NonNull BleDevice bleDevice)
  {
    this.address = bleDevice.getAddress();
    this.rssi = bleDevice.getRssi();
  }

  public Map<String, Serializable> toMap()
  {
    Map map = new HashMap();
    MapUtils.put(map, "address", address);
    // The rssi int is autoboxed and put directly, so "rssi" is in every map, while the address
    // goes through MapUtils.put.
    map.put("rssi", rssi);

    return map;
  }
}
