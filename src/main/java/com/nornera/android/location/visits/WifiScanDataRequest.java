/*
 * Event asking for WifiScanData. Its only data is the listener to notify, and equality is based on
 * that listener.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

public class WifiScanDataRequest implements Event {

    private ListenerAdapter<WifiScanData> listenerAttributes;

    /**
     * Private, so instances come only from create.
     */
    private WifiScanDataRequest(ListenerAdapter<WifiScanData> listenerAttributes) {
        this.listenerAttributes = listenerAttributes;
    }

    /**
     * No checks are made, so a null listener is accepted.
     */
    public static WifiScanDataRequest create(ListenerAdapter<WifiScanData> listenerAttributes) {
        return new WifiScanDataRequest(listenerAttributes);
    }

    public ListenerAdapter<WifiScanData> getListenerAttributes() {
        return listenerAttributes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WifiScanDataRequest that = (WifiScanDataRequest) o;

        // A null listener equals only another null one.
        return listenerAttributes != null ? listenerAttributes.equals(that.listenerAttributes) : that.listenerAttributes == null;

    }

    @Override
    public int hashCode() {
        // Returns 0 for a null listener, in step with equals. With no toString override, logs show
        // the default class-and-hash form.
        return listenerAttributes != null ? listenerAttributes.hashCode() : 0;
    }
}
