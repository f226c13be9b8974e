/*
 * Reduces one Wi-Fi scan to four numbers that EnvironmentStateClassifier tests: the access-point
 * count, the mean signal level, and the counts of first-order and second-order readings. fromScan
 * is the only way to build one, and equality compares all four values.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.private_.ValueRange;

import java.util.Collection;

public class WifiScanStats
{

  /**
   * Band counted as second order; ValueRange.contains includes -80 and -70 themselves.
   */
  @VisibleForTesting
  static final ValueRange rssiRange
      = ValueRange.of(-80, -70);
  private int accessPointsCount;
  private double levelAverage;
  private int firstOrderCount;
  private int secondOrderCount;

  private WifiScanStats()
  {
  }

  public static WifiScanStats fromScan(@NonNull Collection<WifiScanEntry> scanEntries)
  {
    WifiScanStats stats = new WifiScanStats();
    stats.accessPointsCount = scanEntries.size();

    // An empty scan keeps an average of 0.0, which hasNoLevel reports, and the division below is
    // skipped.
    if (!scanEntries.isEmpty())
    {
      for (WifiScanEntry entry : scanEntries)
      {
        int level = entry.getLevel();
        stats.levelAverage += level;

        // Levels of -69 and above are first order and levels from -80 to -70 are second order;
        // anything below -80 is in neither count but still counts as an access point.
        if (isStrongLevel(level))
          stats.firstOrderCount++;
        else if (isWeakLevel(level))
          stats.secondOrderCount++;
      }

      // Example: levels -60, -75 and -90 give a count of 3, an average of -75.0, one first-order
      // reading and one second-order reading.
      stats.levelAverage = stats.levelAverage / stats.accessPointsCount;
    }

    return stats;
  }

  private static boolean isStrongLevel(int rssi)
  {
    return rssi >= -69;
  }

  private static boolean isWeakLevel(int rssi)
  {
    return rssiRange.contains(rssi);
  }

  public boolean hasNoLevel()
  {
    // True for an empty scan, and also for any scan whose levels average exactly 0.
    return levelAverage == 0;
  }

  public int getAccessPointsCount()
  {
    return accessPointsCount;
  }

  public double getLevelAverage()
  {
    return levelAverage;
  }

  public int getFirstOrderCount()
  {
    return firstOrderCount;
  }

  public int getSecondOrderCount()
  {
    return secondOrderCount;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    WifiScanStats that = (WifiScanStats) o;

    if (accessPointsCount != that.accessPointsCount) return false;
    // Double.compare matches how hashCode uses doubleToLongBits, so equal objects hash alike even
    // for NaN.
    if (Double.compare(that.levelAverage, levelAverage) != 0) return false;
    if (firstOrderCount != that.firstOrderCount) return false;
    return secondOrderCount == that.secondOrderCount;

  }

  @Override
  public int hashCode()
  {
    int result = accessPointsCount;
    long temp;
    temp = Double.doubleToLongBits(levelAverage);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + firstOrderCount;
    result = 31 * result + secondOrderCount;
    return result;
  }

  @Override
  public String toString()
  {
    return "WifiScanStats{" +
        "accessPointsCount=" + accessPointsCount +
        ", levelAverage=" + levelAverage +
        ", firstOrderCount=" + firstOrderCount +
        ", secondOrderCount=" + secondOrderCount +
        '}';
  }
}
