/*
 * Event holding one Wi-Fi scan: the access point entries, the scan time, the current connection
 * and whether 5 GHz is supported. It is built only through its Builder, whose build method runs
 * the Validator checks before the private constructor copies the values. Equality and hashing
 * cover all four fields.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.Event;
import com.nornera.android.core.util.Validator;

import java.util.Collection;

public class WifiScanEvent implements Event
{
  /**
   * Kept non-null by the notNull check in build.
   */
  @NonNull
  private Collection<WifiScanEntry> scanResults;
  private long timestamp;
  /**
   * May be null, for example when the builder never set it; equals and hashCode handle null.
   */
  private WifiConnection connectedInfo;
  /**
   * A boxed Boolean, so it can be true, false or null, and the three compare as distinct values.
   */
  private Boolean fiveGHzBandSupported;

  private WifiScanEvent(Builder builder)
  {
    this.scanResults = builder.scanResults;
    this.timestamp = builder.timestamp;
    this.connectedInfo = builder.connectedInfo;
    this.fiveGHzBandSupported = builder.fiveGHzBandSupported;
  }

  @NonNull
  public Collection<WifiScanEntry> getScanResults()
  {
    return scanResults;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public WifiConnection getConnectedInfo()
  {
    return connectedInfo;
  }

  public Boolean getFiveGHzBandSupported()
  {
    return fiveGHzBandSupported;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    WifiScanEvent that = (WifiScanEvent) o;

    if (timestamp != that.timestamp) return false;
    // Compared without a null check, relying on build having rejected a null collection.
    if (!scanResults.equals(that.scanResults)) return false;
    if (connectedInfo != null ? !connectedInfo.equals(that.connectedInfo) : that.connectedInfo != null) return false;
    return fiveGHzBandSupported != null ? fiveGHzBandSupported.equals(that.fiveGHzBandSupported) : that.fiveGHzBandSupported == null;

  }

  @Override
  public int hashCode()
  {
    // scanResults is hashed without a null check for the same reason as in equals.
    int result = scanResults.hashCode();
    result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
    result = 31 * result + (connectedInfo != null ? connectedInfo.hashCode() : 0);
    result = 31 * result + (fiveGHzBandSupported != null ? fiveGHzBandSupported.hashCode() : 0);
    return result;
  }

  @Override
  public String toString()
  {
    return "WifiScanEvent{" +
        "scanResults=" + scanResults +
        ", timestamp=" + timestamp +
        ", connectedInfo=" + connectedInfo +
        ", fiveGHzBandSupported=" + fiveGHzBandSupported +
        '}';
  }

  /**
   * Mutable builder. Each setter returns this, and build can be called again to produce another
   * event from the current values.
   */
  public static class Builder
  {
    private Collection<WifiScanEntry> scanResults;
    private long timestamp;
    private WifiConnection connectedInfo;
    private Boolean fiveGHzBandSupported;

    public Builder setScanResults(Collection<WifiScanEntry> scanResults)
    {
      this.scanResults = scanResults;
      return this;
    }

    public Builder setTimestamp(long timestamp)
    {
      this.timestamp = timestamp;
      return this;
    }

    public Builder setConnectedInfo(WifiConnection connectedInfo)
    {
      this.connectedInfo = connectedInfo;
      return this;
    }

    public Builder setFiveGHzBandSupported(Boolean fiveGHzBandSupported)
    {
      this.fiveGHzBandSupported = fiveGHzBandSupported;
      return this;
    }

    public WifiScanEvent build()
    {
      // The collection is checked first, so a builder missing both values fails on the collection.
      // What a failure does is up to Validator.
      Validator.notNull(scanResults, "Scan Results");
      // An unset timestamp stays 0, so it goes through this check too.
      Validator.isPositive(timestamp, "Timestamp");

      return new WifiScanEvent(this);
    }
  }
}
