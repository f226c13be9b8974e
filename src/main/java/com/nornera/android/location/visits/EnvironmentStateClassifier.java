/*
 * Turns Wi-Fi scan statistics into an environment state: 1 for indoor, 2 for outdoor, or 0 when no
 * rule applies, the codes that EnvironmentStateEvent.describeState prints. classify tries four
 * threshold rules in a fixed order against the EnvironmentDetectorConfig. EnvironmentStateDetector
 * calls it last, after the activity check and the cell-signal check.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EnvironmentStateClassifier
{

  @NonNull
  private EnvironmentDetectorConfig config;

  public EnvironmentStateClassifier(@Nullable EnvironmentDetectorConfig config)
  {
    // A null config is replaced by default thresholds, so every rule always has a config to read.
    this.config = config != null ? config : new EnvironmentDetectorConfig();
  }

  public int classify(@NonNull WifiScanStats stats)
  {
    // An average of exactly zero, which includes an empty scan, skips every rule and returns 0.
    if (!stats.hasNoLevel())
    {
      // Order matters because the rules overlap. The first rule that matches decides the result.
      // isOutdoorMixed only runs when the three earlier rules have failed.
      if (isOutdoorManyWeakAccessPoints(stats))
        return 2;
      else if (isIndoorStrongAccessPoints(stats))
        return 1;
      else if (isIndoorFewAccessPoints(stats))
        return 1;
      else if (isOutdoorMixed(stats))
        return 2;
    }

    // Also reached when all four rules fail on a scan that has levels.
    return 0;
  }

  private boolean isOutdoorManyWeakAccessPoints(WifiScanStats stats)
  {
    return stats.getAccessPointsCount() >= config.getFirstAccessPointsNumberThreshold()
        && stats.getLevelAverage() <= config.getSecondAccessPointsAverageThreshold();
  }

  private boolean isIndoorStrongAccessPoints(WifiScanStats stats)
  {
    // Enough first-order readings on their own count as indoor, and so do enough second-order
    // readings together with a high enough average.
    return stats.getFirstOrderCount() >= config.getMinimumFirstOrderAccessPoints()
        || (stats.getSecondOrderCount() >= config.getMinimumSecondOrderAccessPoints()
        && stats.getLevelAverage() >= config.getFirstAccessPointsAverageThreshold());
  }

  private boolean isIndoorFewAccessPoints(WifiScanStats stats)
  {
    return stats.getAccessPointsCount() <= config.getSecondAccessPointsNumberThreshold()
        && stats.getSecondOrderCount() <= config.getMinimumSecondOrderAccessPoints()
        && stats.getLevelAverage() >= config.getSecondAccessPointsAverageThreshold();
  }

  private boolean isOutdoorMixed(WifiScanStats stats)
  {
    // The second clause is isIndoorFewAccessPoints without its count limit, so it can only return
    // 2 when the count is above getSecondAccessPointsNumberThreshold.
    return (stats.getAccessPointsCount() >= config.getSecondAccessPointsNumberThreshold()
        && stats.getLevelAverage() <= config.getSecondAccessPointsAverageThreshold())
        || (stats.getSecondOrderCount() <= config.getMinimumSecondOrderAccessPoints()
        && stats.getLevelAverage() >= config.getSecondAccessPointsAverageThreshold());
  }

}
