/*
 * Base handler that casts each incoming service event to WifiScanData and passes its results and
 * timestamp to an abstract method, with errors going to a second abstract method.
 */
package com.nornera.android.location.visits;

import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.private_.Event;

import java.util.Collection;

/**
 * It extends the raw ServiceEventListener, so onEvent takes a plain Event rather than a typed one.
 */
public abstract class ScanEventHandler extends ServiceEventListener
{

  @Override
  public void onEvent(Event event)
  {
    // Any event that is not a WifiScanData throws ClassCastException here, so only WifiScanData
    // events may be sent to this handler.
    handleScanData((WifiScanData)event);
  }

  public ScanEventHandler(BaseLocationService baseLocationService)
  {
    super(baseLocationService);
  }

  public void handleScanData(WifiScanData wifiScanData)
  {
    // Splits the data object into its two parts, so subclasses see only the collection and the
    // timestamp.
    handleScanResults(wifiScanData.getScanResults(), wifiScanData.getTimestamp());
  }

  @Override
  public void onError(ServiceError error)
  {
    {
      handleEvent(error);
    }
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  public abstract void handleEvent(ServiceError serviceError);

  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  public abstract void handleScanResults(Collection<BleDevice> scanResults, long timestamp);
}
