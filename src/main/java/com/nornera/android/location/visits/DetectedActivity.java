package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

/**
 * An activity that Google Play services detected: its type (a Play services DetectedActivity
 * type) and the confidence, 0 to 100.
 */
public class DetectedActivity
{
  private final int type;
  private final int confidence;

  public DetectedActivity(int type, int confidence)
  {
    this.type = type;
    this.confidence = confidence;
  }

  public int getType()
  {
    return type;
  }

  public int getConfidence()
  {
    return confidence;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DetectedActivity that = (DetectedActivity) o;
    // Confidence is part of equality, so the same activity type at another confidence is a
    // different value.
    return type == that.type && confidence == that.confidence;
  }

  @Override
  public int hashCode()
  {
    // Confidence runs from 0 to 100, so types one apart can collide. For example, (0, 31) and (1,
    // 0) both hash to 31.
    return 31 * type + confidence;
  }

  @NonNull
  @Override
  public String toString()
  {
    return "DetectedActivity{" + type + ", confidence=" + confidence + '}';
  }
}
