/*
 * Adapts the generic service listener to mobile network scan events, passing each result and each
 * error to its own abstract method.
 */
package com.nornera.android.location.visits;

public abstract class MobileNetworkScanListener extends ServiceEventListener<MobileNetworkScanEvent>
{
  public MobileNetworkScanListener (BaseLocationService baseLocationService)
  {
    super(baseLocationService);
  }

  @Override
  public void onEvent(MobileNetworkScanEvent event)
  {
    handleMobileNetworkEvent(event);
  }

  @Override
  public void onError(ServiceError error)
  {
    // Errors go to a separate abstract method so subclasses handle them apart from results.
    handleEvent(error);
  }

  public abstract void handleMobileNetworkEvent(MobileNetworkScanEvent event);
  public abstract void handleEvent(ServiceError error);
}
