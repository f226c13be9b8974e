/*
 * Holds two thread-safe on/off flags, one local and one remote, and reports the feature as enabled
 * only when both are on. The nested Builder collects optional values, and any value left null
 * defaults to true. Every setter call re-evaluates the combined state, whether or not the value
 * changed. It then starts or stops the shared location hub obtained from SdkRegistry.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.location.InLoco;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationConfigBuilder implements LocationConfig
{
    private static final String TAG = Logger.getTag(LocationConfigBuilder.class);

    public static class Builder
    {
        private Boolean locallyEnabled;
        private Boolean remotelyEnabled;

        public Builder setLocallyEnabled(Boolean locallyEnabled)
        {
            this.locallyEnabled = locallyEnabled;
            return this;
        }

        public Builder setRemotelyEnabled(Boolean remotelyEnabled)
        {
            this.remotelyEnabled = remotelyEnabled;
            return this;
        }

        public LocationConfigBuilder build()
        {
            return new LocationConfigBuilder(this);
        }
    }

    private AtomicBoolean locallyEnabled;
    private AtomicBoolean remotelyEnabled;

    private LocationConfigBuilder(Builder builder)
    {
        // A null builder value means on, so new Builder().build() yields a fully enabled config.
        locallyEnabled = new AtomicBoolean(builder.locallyEnabled != null ? builder.locallyEnabled : true);
        remotelyEnabled = new AtomicBoolean(builder.remotelyEnabled != null ? builder.remotelyEnabled :  true);
    }

    @Override
    public boolean isLocallyEnabled()
    {
        return locallyEnabled.get();
    }

    public boolean isRemotelyEnabled()
    {
        return remotelyEnabled.get();
    }

    @Override
    public boolean isEnabled()
    {
        return isLocallyEnabled() && isRemotelyEnabled();
    }

    @Override
    public String getStatus()
    {
        // The local flag is checked first, so with both flags off the status is locally_disabled,
        // not remotely_disabled.
        if(!isLocallyEnabled()) return "locally_disabled";
        else if(!isRemotelyEnabled()) return "remotely_disabled";
        else return "enabled";
    }

    @Override
    public void setLocallyEnabled(boolean isEnabled)
    {
        this.locallyEnabled.set(isEnabled);
        updateSdkState();
    }

    @Override
    public void setRemotelyEnabled(boolean isEnabled)
    {
        this.remotelyEnabled.set(isEnabled);
        updateSdkState();
    }

    private void updateSdkState()
    {
        Context context = CoreContext.getContext();

        // The hub starts only when privacy consent is given and both flags are on; any other
        // combination stops it. For example, consent given with the remote flag off calls stop.
        if(InLoco.hasGivenPrivacyConsent(context) && isEnabled())
        {
            SdkRegistry.getLocationHubInstance().start();
        }
        else
        {
            SdkRegistry.getLocationHubInstance().stop();
        }
    }
}
