/*
 * Contract for a location switch with local and remote flags, combined state and status text.
 */
package com.nornera.android.location.visits;

public interface LocationConfig
{

    void setLocallyEnabled(boolean locallyEnabled);

    boolean isLocallyEnabled();

    void setRemotelyEnabled(boolean value);

    boolean isEnabled();

    String getStatus();
}
