package com.nornera.android.ads.models;

import androidx.annotation.NonNull;

/**
 * An ad as tracked for viewability: its id and whether it is a video. Equal ads share one tracker.
 */
public class Ad
{

  @NonNull
  private final String id;
  private final boolean video;

  public Ad(@NonNull String id, boolean video)
  {
    this.id = id;
    this.video = video;
  }

  public boolean isVideo()
  {
    return video;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // Compares classes rather than using instanceof, so a subclass instance never equals an Ad.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    Ad that = (Ad) o;
    return video == that.video && id.equals(that.id);
  }

  @Override
  public int hashCode()
  {
    // Uses both fields, as equals does, so one id as video and as non-video makes two distinct
    // ads.
    return 31 * id.hashCode() + (video ? 1 : 0);
  }

  @Override
  @NonNull
  public String toString()
  {
    return "Ad{id=" + id + ", video=" + video + '}';
  }
}
