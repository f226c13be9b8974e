/*
 * Serializes a collection of access point entries and a timestamp into one map, using
 * WifiApSerializer for each entry.
 */
package com.nornera.android.location.visits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WifiScanSerializer
{
  private long timestamp;
  private Collection<WifiScanEntry> aps;

  public WifiScanSerializer(Collection<WifiScanEntry> aps, long timestamp)
  {
    this.timestamp = timestamp;
    // The collection must be non-null, because toMap calls size on it without a check.
    this.aps = aps;
  }

  public Map<String, Serializable> toMap()
  {
    Map<String, Serializable> result = new HashMap<>();
    ArrayList resultsAsMap = new ArrayList(aps.size());
    for(WifiScanEntry s : aps)
    {
      // Null entries are left out, so the "aps" list can be shorter than the input.
      if(s != null)
      {
        resultsAsMap.add(new WifiApSerializer(s).toMap());
      }
    }

    // The long timestamp is autoboxed to Long under "ts", next to the list under "aps".
    result.put("ts", timestamp);
    result.put("aps", resultsAsMap);
    return result;
  }
}
