/*
 * Event asking for a Wi-Fi scan. It holds only the listener to notify, and equality is based on
 * that listener.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

public class WifiScanRequest implements Event
{
  private ListenerAdapter<WifiScanEvent> listenerAttributes;

  /**
   * Private, so create is the only way in.
   */
  private WifiScanRequest(ListenerAdapter<WifiScanEvent> listenerAttributes)
  {
    this.listenerAttributes = listenerAttributes;
  }

  /**
   * No validation, so a null listener is accepted.
   */
  public static WifiScanRequest create(ListenerAdapter<WifiScanEvent> listenerAttributes)
  {
    return new WifiScanRequest(listenerAttributes);
  }

  public ListenerAdapter<WifiScanEvent> getListenerAttributes()
  {
    return listenerAttributes;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    WifiScanRequest that = (WifiScanRequest) o;

    // A null listener equals only another request whose listener is also null.
    return listenerAttributes != null ? listenerAttributes.equals(that.listenerAttributes) : that.listenerAttributes == null;

  }

  @Override
  public int hashCode()
  {
    // A null listener hashes to 0, which matches equals.
    return listenerAttributes != null ? listenerAttributes.hashCode() : 0;
  }

  @Override
  public String toString()
  {
    return "WifiScanRequest{" +
        "listenerAttributes=" + listenerAttributes +
        '}';
  }
}
