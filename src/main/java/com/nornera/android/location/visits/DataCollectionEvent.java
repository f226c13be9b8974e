/*
 * Holds one data-collection status string together with the elapsed-realtime instant it was
 * observed. DataCollectionStatusManager compares both the status and the age of the timestamp to
 * decide whether to save and dispatch a new event.
 */
package com.nornera.android.location.visits;

import android.os.SystemClock;

public class DataCollectionEvent
{

  private String status;
  private long elapsedTimestamp;

  public DataCollectionEvent(String status)
  {
    this.status = status;
    // Stamps the event with milliseconds since boot, so the value starts over after a reboot and
    // can only be compared with other elapsedRealtime readings.
    this.elapsedTimestamp = SystemClock.elapsedRealtime();
  }

  /**
   * Used when an event is restored from storage, so the event keeps its original timestamp.
   */
  public DataCollectionEvent(String status, long elapsedTimestamp)
  {
    this.status = status;
    this.elapsedTimestamp = elapsedTimestamp;
  }

  public String getStatus() {
    return status;
  }

  public long getElapsedTimestamp() {
    return elapsedTimestamp;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DataCollectionEvent that = (DataCollectionEvent) o;

    // Two events with the same status but different timestamps are not equal.
    if (elapsedTimestamp != that.elapsedTimestamp) return false;
    return status != null ? status.equals(that.status) : that.status == null;

  }

  @Override
  public int hashCode() {
    int result = status != null ? status.hashCode() : 0;
    result = 31 * result + (int) (elapsedTimestamp ^ (elapsedTimestamp >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "DataCollectionDisabledEvent{" +
        "dataCollectionStatus='" + status + '\'' +
        ", elapsedTimestamp=" + elapsedTimestamp +
        '}';
  }
}
