/*
 * Turns a detected activity into an environment state: 2 when the activity's type is 0 or 1 and
 * its confidence reaches the threshold, otherwise 0. It never returns 1.
 */
package com.nornera.android.location.visits;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LocationAccuracyChecker
{

  private static final Set<Integer> validTypes = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList(0, 1))
  );

  private int threshold;

  public LocationAccuracyChecker(int threshold)
  {
    this.threshold = threshold;
  }

  public int evaluateActivity(@Nullable DetectedActivity activity)
  {
    if (activity != null)
    {
      int confidence = activity.getConfidence();
      int type = activity.getType();

      // With a threshold of 75, a confidence of 75 passes and 74 does not; a null activity also
      // returns 0.
      if (confidence >= threshold && validTypes.contains(type))
        return 2;
    }

    return 0;
  }

}
