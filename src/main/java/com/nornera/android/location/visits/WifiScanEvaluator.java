/*
 * Classifies a mobile-network scan by its strongest signal: 2 when that signal is in strongRange,
 * 1 when it is in weakRange, and 0 when it is in neither or when the scan is null or empty.
 * EnvironmentStateDetector builds it with the configured outdoor and indoor ranges.
 */
package com.nornera.android.location.visits;

import androidx.annotation.Nullable;

import com.nornera.android.core.private_.ValueRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class WifiScanEvaluator
{

  private ValueRange strongRange;
  private ValueRange weakRange;

  public WifiScanEvaluator(ValueRange strongRange, ValueRange weakRange)
  {
    this.strongRange = strongRange;
    this.weakRange = weakRange;
  }

  public int evaluate(@Nullable Collection<MobileNetworkInfo> scanResults)
  {
    if (scanResults != null && !scanResults.isEmpty())
    {
      // Sorting a copy leaves the caller's collection unchanged.
      ArrayList<MobileNetworkInfo> sorted = new ArrayList<>(scanResults);

      // Strongest signal first
      Collections.sort(sorted, new Comparator<MobileNetworkInfo>()
      {
        @Override
        public int compare(MobileNetworkInfo first, MobileNetworkInfo second)
        {
          return second.getSignalStrength() - first.getSignalStrength();
        }
      });

      MobileNetworkInfo strongest = sorted.get(0);
      // For strengths -95, -70 and -88 the strongest is -70; strongRange is checked first, so it
      // wins where the two ranges overlap.
      if (strongRange.contains(strongest.getSignalStrength()))
        return 2;
      else if (weakRange.contains(strongest.getSignalStrength()))
        return 1;
    }
    return 0;
  }

}
