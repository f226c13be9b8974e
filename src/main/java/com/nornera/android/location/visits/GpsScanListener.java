/*
 * Adapts the generic service listener to GPS events by passing each success and failure to its own
 * abstract method, which subclasses implement.
 */
package com.nornera.android.location.visits;

import androidx.annotation.VisibleForTesting;

public abstract class GpsScanListener extends ServiceEventListener<GpsLocationEvent>
{
  public GpsScanListener(BaseLocationService baseLocationService)
  {
    super(baseLocationService);
  }

  @Override
  public void onEvent(GpsLocationEvent event)
  {
    // Passes the typed event straight through without filtering or copying.
    handleGpsEvent(event);
  }

  @Override
  public void onError(ServiceError error)
  {
    // Errors go to handleEvent, so a subclass handles success and failure in two separate methods.
    handleEvent(error);
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  public abstract void handleGpsEvent(GpsLocationEvent event);

  @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
  public abstract void handleEvent(ServiceError serviceError);
}
