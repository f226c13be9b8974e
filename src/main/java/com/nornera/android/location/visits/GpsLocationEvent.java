/*
 * Wraps a GPS fix with two flags for delivery as an event, comparing by location and both flags.
 */
package com.nornera.android.location.visits;

import android.location.Location;

import com.nornera.android.core.private_.Event;

/**
 * Event carrying a GPS location and the requested and mock flags; the location may be null.
 */
public class GpsLocationEvent implements Event
{
  private Location location;
  private boolean requested;
  private boolean mock;

  public GpsLocationEvent (Location location, boolean requested, boolean mock)
  {
    this.location = location;
    this.requested = requested;
    this.mock = mock;
  }

  public Location getLocation()
  {
    return location;
  }

  public boolean isRequested()
  {
    return requested;
  }

  public boolean isMock() {
    return mock;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GpsLocationEvent that = (GpsLocationEvent) o;

    // The two cheap boolean checks run before the location comparison.
    if (requested != that.requested) return false;
    if (mock != that.mock) return false;
    // A null location equals only another null location; otherwise the decision falls to
    // Location.equals.
    return location != null ? location.equals(that.location) : that.location == null;

  }

  @Override
  public int hashCode() {
    // A null location hashes to 0, and each flag adds 1 or 0 before the next multiply by 31, so
    // equal events produce equal hashes.
    int result = location != null ? location.hashCode() : 0;
    result = 31 * result + (requested ? 1 : 0);
    result = 31 * result + (mock ? 1 : 0);
    return result;
  }
}
