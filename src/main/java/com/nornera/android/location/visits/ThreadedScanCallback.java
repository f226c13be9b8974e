/*
 * Wraps a BLE ScanCallback so that each of its three callbacks is posted to the service as a
 * Runnable instead of running on the caller's thread.
 */
package com.nornera.android.location.visits;

import android.bluetooth.le.ScanResult;

import java.util.List;

/**
 * Sends each BLE scan callback to the delegate through the service's runIfRunning, so the delegate
 * is called on that service's queue.
 */
public class ThreadedScanCallback extends ScanCallbackDelegate
{
  /**
   * The service that receives every Runnable; it is set once in the constructor.
   */
  private BaseLocationService service;

  public ThreadedScanCallback(BaseLocationService service)
  {
    this.service = service;
  }

  @Override
  public void onScanResult(final int callbackType, final ScanResult result)
  {
    this.service.runIfRunning(new Runnable()
    {
      @Override
      public void run()
      {
        // callback is read when the Runnable runs, not when the scan result arrives, so
        // setCallback must be called before the service runs the task; if the field is still null,
        // this line throws.
        callback.onScanResult(callbackType, result);
      }
    });
  }

  @Override
  public void onBatchScanResults(final List<ScanResult> results)
  {
    // The results list is captured by reference, so the delegate gets the same list the system
    // passed in.
    service.runIfRunning(new Runnable()
    {
      @Override
      public void run()
      {
        callback.onBatchScanResults(results);
      }
    });
  }

  @Override
  public void onScanFailed(final int errorCode)
  {
    service.runIfRunning(new Runnable()
    {
      @Override
      public void run()
      {
        // The error code is captured as a final int and passed on unchanged.
        callback.onScanFailed(errorCode);
      }
    });
  }
}
