/*
 * Event asking for a GPS scan, carrying the listener to notify, a scan mode and a forced flag. The
 * constructor is private, so every request comes from one of the three factories, which fix the
 * mode and flag.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.Event;

public class GpsScanRequest implements Event
{
  private ListenerAdapter<GpsLocationEvent> listenerAttributes;

  private int scanMode;
  private boolean forcedScan;

  /**
   * scanMode is an int whose values come from the factories: 1 from create, 0 from the other two.
   */
  private GpsScanRequest(ListenerAdapter<GpsLocationEvent> listenerAttributes, int scanMode, boolean forcedScan)
  {
    this.listenerAttributes = listenerAttributes;
    this.scanMode = scanMode;
    this.forcedScan = forcedScan;
  }

  public static GpsScanRequest create(ListenerAdapter<GpsLocationEvent> listenerAttributes)
  {
    // Sets mode 1 and never forced.
    return new GpsScanRequest(listenerAttributes, 1, false);
  }

  public static GpsScanRequest createPassive(ListenerAdapter<GpsLocationEvent> listenerAttributes)
  {
    // Sets mode 0 and never forced.
    return new GpsScanRequest(listenerAttributes, 0, false);
  }

  public static GpsScanRequest createForced(ListenerAdapter<GpsLocationEvent> listenerAttributes, boolean forcedScan)
  {
    // Sets mode 0 like createPassive and takes the flag from the caller. With false it builds a
    // request equal to createPassive for the same listener: both have mode 0, forced false and the
    // same listener, so equals returns true.
    return new GpsScanRequest(listenerAttributes, 0, forcedScan);
  }

  public ListenerAdapter<GpsLocationEvent> getListenerAttributes()
  {
    return listenerAttributes;
  }

  public int getScanMode()
  {
    return scanMode;
  }

  public boolean isForcedScan() {
    return forcedScan;
  }

  @NonNull
  @Override
  public String toString()
  {
    return "GpsScanRequest{" +
        "listenerAttributes=" + listenerAttributes +
        ", scanMode=" + scanMode +
        ", forcedScan=" + forcedScan +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GpsScanRequest that = (GpsScanRequest) o;

    // Mode and flag are compared before the listener, so requests that differ only in mode or flag
    // never reach ListenerAdapter.equals.
    if (scanMode != that.scanMode) return false;
    if (forcedScan != that.forcedScan) return false;
    return listenerAttributes != null ? listenerAttributes.equals(that.listenerAttributes) : that.listenerAttributes == null;

  }

  @Override
  public int hashCode() {
    // A null listener hashes to 0. For example, createPassive(null) gives (0*31 + 0)*31 + 0 = 0,
    // while create(null) gives (0*31 + 1)*31 + 0 = 31.
    int result = listenerAttributes != null ? listenerAttributes.hashCode() : 0;
    result = 31 * result + scanMode;
    result = 31 * result + (forcedScan ? 1 : 0);
    return result;
  }
}
