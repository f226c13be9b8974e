package com.nornera.android.location.visits;

import android.net.wifi.ScanResult;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the last Wi-Fi scan as value copies, since these are compared by value.
 */
public class ScanResultsCache
{
  @Nullable
  private List<ComparableScanResult> scanResults;

  public void setScanResults (@Nullable List<ScanResult> scanResults)
  {
    // Stores comparable copies of the scan results
    this.scanResults = scanResults != null ? convertToComparable(scanResults) : null;
  }

  public boolean isSameScanResults (@Nullable List<ScanResult> scanResults)
  {
    // If the cache is null but the provided scan results is not, then it's not a duplicate
    if (this.scanResults == null && scanResults != null)
    {
      return false;
    }

    // If the scan results is null, but the cache is not, then it's not a duplicate
    if (scanResults == null && this.scanResults != null)
    {
      return false;
    }

    // Both are null, so they are "equal", not precisely a duplicate, but that doesn't matter
    if (this.scanResults == null)
    {
      return true;
    }

    List<ComparableScanResult> comparableScanResults = convertToComparable(scanResults);
    // List equality depends on order, so the same access points in a different order count as a
    // new scan.
    return this.scanResults.equals(comparableScanResults);
  }

  private List<ComparableScanResult> convertToComparable (@NonNull List<ScanResult> scanResults)
  {
    List<ComparableScanResult> comparableScanResults = new ArrayList<>();
    for (ScanResult scanResult : scanResults)
    {
      comparableScanResults.add(ComparableScanResult.fromScanResult(scanResult));
    }
    return comparableScanResults;
  }
}
