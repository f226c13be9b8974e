package com.nornera.android.location.visits;

import android.location.Location;

import androidx.annotation.Nullable;

/**
 * Remembers the last location so that a repeated one can be spotted.
 */
public class LocationCache
{
  @Nullable
  private Location location;

  public void setLocation (@Nullable Location location)
  {
    this.location = location;
  }

  /**
   * Two locations match when latitude, longitude, accuracy, time and provider are all equal; other
   * fields are not compared.
   */
  public boolean isSameLocation (@Nullable Location location)
  {
    // If the cache is null but the provided location is not, then it's not a duplicate
    if (this.location == null && location != null)
    {
      return false;
    }

    // If the location is null, but the cache is not, then it's not a duplicate
    if (location == null && this.location != null)
    {
      return false;
    }

    // Both are null (or the same instance), so they are "equal"
    if (this.location == location)
    {
      return true;
    }

    // Both are non-null here, since every case with a null was handled above.
    if (this.location.getLatitude() != location.getLatitude())
    {
      return false;
    }

    if (this.location.getLongitude() != location.getLongitude())
    {
      return false;
    }

    if (this.location.getAccuracy() != location.getAccuracy())
    {
      return false;
    }

    if (this.location.getTime() != location.getTime())
    {
      return false;
    }

    // A null provider only matches another null provider.
    if (this.location.getProvider() != null)
    {
      return this.location.getProvider().equals(location.getProvider());
    }
    else
    {
      return location.getProvider() == null;
    }
  }
}
