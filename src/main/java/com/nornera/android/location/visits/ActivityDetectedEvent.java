/*
 * Carries one detected activity and the time it was detected as an event, with value equality so
 * two events with the same activity and timestamp compare and hash alike.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.Event;

public class ActivityDetectedEvent implements Event
{
  @NonNull
  private DetectedActivity detectedActivity;
  private long timestamp;

  public ActivityDetectedEvent(@NonNull DetectedActivity detectedActivity, long timestamp)
  {
    this.detectedActivity = detectedActivity;
    this.timestamp = timestamp;
  }

  @NonNull
  public DetectedActivity getDetectedActivity()
  {
    return detectedActivity;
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

    ActivityDetectedEvent that = (ActivityDetectedEvent) o;

    if (timestamp != that.timestamp) return false;
    // detectedActivity is declared non-null, so it is compared without a null check and the result
    // rests on DetectedActivity's own equals.
    return detectedActivity.equals(that.detectedActivity);

  }

  @Override
  public int hashCode()
  {
    int result = detectedActivity.hashCode();
    // XORs the high 32 bits of the timestamp onto the low 32 before the cast so both halves affect
    // the hash, then mixes in the activity hash with the usual multiplier 31.
    result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
    return result;
  }

  @Override
  public String toString()
  {
    return "ActivityDetectedEvent{" +
        "detectedActivity=" + detectedActivity +
        ", timestamp=" + timestamp +
        '}';
  }
}
