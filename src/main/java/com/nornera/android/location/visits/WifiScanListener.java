/*
 * Adapts the generic service listener to WifiScanEvent, passing each event and each error to its
 * own abstract method.
 */
package com.nornera.android.location.visits;

import androidx.annotation.VisibleForTesting;

public abstract class WifiScanListener extends ServiceEventListener<WifiScanEvent>
{
  public WifiScanListener(BaseLocationService baseLocationService)
  {
    super(baseLocationService);
  }

  @Override
  public void onEvent(WifiScanEvent event)
  {
    // Passes the typed event on unchanged.
    handleWifiScanEvent(event);
  }

  @Override
  public void onError(ServiceError error)
  {
    // Errors go to handleEvent, kept apart from scan events.
    handleEvent(error);
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  public abstract void handleWifiScanEvent(WifiScanEvent event);

  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  public abstract void handleEvent(ServiceError serviceError);
}
