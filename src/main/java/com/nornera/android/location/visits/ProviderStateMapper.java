package com.nornera.android.location.visits;

import com.nornera.android.core.private_.ConfigParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ProviderState} to JSON and back.
 */
public final class ProviderStateMapper
{

    private ProviderStateMapper()
    {
    }

    public static ProviderState fromJson(JSONObject json) throws ConfigParseException
    {
        try
        {
            // Both keys are required; a missing key or a value that cannot be read as a boolean
            // throws JSONException, rethrown as ConfigParseException.
            return new ProviderState(json.getBoolean("gps_enabled"), json.getBoolean("network_enabled"));
        }
        catch (JSONException e)
        {
            throw new ConfigParseException("Error parsing ProviderState from JSON", e);
        }
    }

    public static JSONObject toJson(ProviderState state) throws ConfigParseException
    {
        try
        {
            // The keys must match those fromJson reads.
            return new JSONObject()
                    .put("gps_enabled", state.isGpsEnabled())
                    .put("network_enabled", state.isNetworkEnabled());
        }
        catch (JSONException e)
        {
            throw new ConfigParseException("Error parsing ProviderState to JSON", e);
        }
    }
}
