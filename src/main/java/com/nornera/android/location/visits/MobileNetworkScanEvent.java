/*
 * Event holding a collection of mobile network records and the time they were gathered, with value
 * equality over both.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

import java.util.Collection;

public class MobileNetworkScanEvent implements Event
{
  /**
   * The collection reference is stored as given, with no copy, so later changes by the caller show
   * through the getter and change equals and hashCode.
   */
  private Collection<MobileNetworkInfo> mobileNetworkInfo;
  private long timestamp;

  public MobileNetworkScanEvent(Collection<MobileNetworkInfo> mobileNetworkInfo, long timestamp)
  {
    this.mobileNetworkInfo = mobileNetworkInfo;
    this.timestamp = timestamp;
  }

  public Collection<MobileNetworkInfo> getMobileNetworkInfo()
  {
    return mobileNetworkInfo;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MobileNetworkScanEvent that = (MobileNetworkScanEvent) o;

    if (timestamp != that.timestamp) return false;
    // Equality uses the collection's own equals, so for a List order matters and for a Set it does
    // not. A null collection equals only another null.
    return mobileNetworkInfo != null ? mobileNetworkInfo.equals(that.mobileNetworkInfo) : that.mobileNetworkInfo == null;

  }

  @Override
  public int hashCode()
  {
    int result = mobileNetworkInfo != null ? mobileNetworkInfo.hashCode() : 0;
    // Folds the 64-bit timestamp into an int by XORing its high and low halves.
    result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
    return result;
  }

  @Override
  public String toString()
  {
    return "MobileNetworkScanEvent{" +
        "mobileNetworkInfo=" + mobileNetworkInfo +
        ", timestamp=" + timestamp +
        '}';
  }
}
