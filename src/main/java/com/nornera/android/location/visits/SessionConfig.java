/*
 * Keeps the user session update interval as a nullable Long under "sess_upd_inter". The value is
 * copied from and converted back to UserSessionConfig, and clearFields sets it to null.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

public class SessionConfig extends JsonConfig
{
    @JsonKey(key = "sess_upd_inter")
    private Long sessionUpdateInterval;

    public SessionConfig()
    {
    }

    public SessionConfig(@NonNull UserSessionConfig sessionSettings)
    {
        this.sessionUpdateInterval = sessionSettings.getUserSessionUpdateInterval();
    }

    public UserSessionConfig toSessionSettings()
    {
        return new UserSessionConfig(sessionUpdateInterval);
    }

    public void clearFields()
    {
        this.sessionUpdateInterval = null;
    }
}
