/*
 * Event holding a collection of BleDevice results and the time they were gathered.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

import java.util.Collection;

public class WifiScanData implements Event
{
  /**
   * The collection is stored as given, with no copy and no null check.
   */
  private Collection<BleDevice> scanResults;
  private long timestamp;

  public Collection<BleDevice> getScanResults()
  {
    return this.scanResults;
  }

  public long getTimestamp()
  {
    return this.timestamp;
  }


  /**
   * Both values are fixed at construction, since there are no setters.
   */
  public WifiScanData(Collection<BleDevice> scanResults, long timestamp)
  {
    this.scanResults = scanResults;
    this.timestamp = timestamp;
  }
}
