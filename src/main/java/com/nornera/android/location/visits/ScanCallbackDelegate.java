/*
 * BLE scan callback that holds a second callback for subclasses to forward to.
 */
package com.nornera.android.location.visits;

import android.bluetooth.le.ScanCallback;

public class ScanCallbackDelegate extends ScanCallback
{
  /**
   * It stays null until setCallback is called; subclasses read it at each use.
   */
  protected ScanCallback callback;

  public void setCallback(ScanCallback callback)
  {
    this.callback = callback;
  }
}
