/*
 * Contract for receiving service errors through handleEvent.
 */
package com.nornera.android.location.visits;

public interface ScanEventListener
{
  public void handleEvent(ServiceError serviceError);
}
