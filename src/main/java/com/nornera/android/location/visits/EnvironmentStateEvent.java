/*
 * Carries an environment state code and a millisecond timestamp from the detector's TimeProvider.
 * Equality and hashing use both fields, and toString prints the code through describeState.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

public class EnvironmentStateEvent implements Event
{

  private int environmentState;
  private long timestamp;

  public EnvironmentStateEvent(int environmentState, long timestamp)
  {
    this.environmentState = environmentState;
    this.timestamp = timestamp;
  }

  public int getEnvironmentState()
  {
    return environmentState;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    EnvironmentStateEvent that = (EnvironmentStateEvent) o;

    // Two events with the same state at different times are not equal.
    if (environmentState != that.environmentState) return false;
    return timestamp == that.timestamp;

  }

  @Override
  public int hashCode()
  {
    int result = environmentState;
    result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
    return result;
  }

  @Override
  public String toString()
  {
    return "EnvironmentStateEvent{" +
        "environmentState=" + describeState(environmentState) +
        ", timestamp=" + timestamp +
        '}';
  }

  /**
   * Code 2 reads as outdoor and 1 as indoor; 0 and every other value read as unknown.
   */
  public static String describeState(int state)
  {
    switch (state)
    {
      case 2:
        return "[OUTDOOR]";
      case 1:
        return "[INDOOR]";
      default:
        return "[UNKNOWN]";
    }
  }
}
