/*
 * Serializes the BleDevice results of a WifiScanData into a map with one key that holds a list of
 * per-device maps.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class WifiScanResultsSerializer
{
  private Collection<BleDevice> scanResults;

  public WifiScanResultsSerializer(@NonNull WifiScanData wifiScanData)
  {
    // Only the collection is kept; the timestamp is dropped and does not appear in the output.
    this.scanResults = wifiScanData.getScanResults();
  }

  public Map<String, Serializable> toMap()
  {
    Map<String, Serializable> result = new HashMap<>();
    // Sized to the input count, which is an upper bound because null entries are skipped.
    ArrayList resultsAsMap = new ArrayList(scanResults.size());
    for(BleDevice s : scanResults)
    {
      // Null devices are skipped, so for input [a, null, b] the list holds two maps.
      if(s != null)
      {
        resultsAsMap.add(new ScanResultSerializer(s).toMap());
      }
    }

    // The list is an ArrayList, which is Serializable, so it fits the map's value type.
    result.put("scan_results", resultsAsMap);
    return result;
  }
}
