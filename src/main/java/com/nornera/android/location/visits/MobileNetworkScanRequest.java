/*
 * Event asking for a mobile network scan. Its only data is the listener to notify, so two requests
 * are equal exactly when their listeners are equal.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

public class MobileNetworkScanRequest implements Event
{
  private ListenerAdapter<MobileNetworkScanEvent> listenerAttributes;

  /**
   * The constructor is private, so instances are made only through create.
   */
  private MobileNetworkScanRequest(ListenerAdapter<MobileNetworkScanEvent> listenerAttributes)
  {
    this.listenerAttributes = listenerAttributes;
  }

  /**
   * Adds nothing beyond the constructor, and a null listener is accepted.
   */
  public static MobileNetworkScanRequest create(ListenerAdapter<MobileNetworkScanEvent> listenerAttributes)
  {
    return new MobileNetworkScanRequest(listenerAttributes);
  }

  public ListenerAdapter<MobileNetworkScanEvent> getListenerAttributes()
  {
    return listenerAttributes;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    MobileNetworkScanRequest that = (MobileNetworkScanRequest) o;

    // A null listener equals only another request whose listener is also null.
    return listenerAttributes != null ? listenerAttributes.equals(that.listenerAttributes) : that.listenerAttributes == null;

  }

  @Override
  public int hashCode()
  {
    // A null listener hashes to 0, in step with equals.
    return listenerAttributes != null ? listenerAttributes.hashCode() : 0;
  }

  @Override
  public String toString()
  {
    return "MobileNetworkScanRequest{" +
        "listenerAttributes=" + listenerAttributes +
        '}';
  }
}
