package com.nornera.android.location.visits;

import android.location.Location;

import com.nornera.android.core.private_.Event;

/**
 * Event carrying a GPS location and the enabled and forced flags; the location may be null.
 */
public class GpsLocationEvent implements Event
{
  private Location location;
  private boolean enabled;
  private boolean forced;

  public GpsLocationEvent (Location location, boolean enabled, boolean forced)
  {
    this.location = location;
    this.enabled = enabled;
    this.forced = forced;
  }

  public Location getLocation()
  {
    return location;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public boolean isForced() {
    return forced;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    GpsLocationEvent that = (GpsLocationEvent) o;

    if (enabled != that.enabled) return false;
    if (forced != that.forced) return false;
    // Location is compared with its own equals, while hashCode uses the same three fields.
    return location != null ? location.equals(that.location) : that.location == null;

  }

  @Override
  public int hashCode() {
    int result = location != null ? location.hashCode() : 0;
    result = 31 * result + (enabled ? 1 : 0);
    result = 31 * result + (forced ? 1 : 0);
    return result;
  }
}
