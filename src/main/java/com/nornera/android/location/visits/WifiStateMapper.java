package com.nornera.android.location.visits;

import com.nornera.android.core.private_.ConfigParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link WifiState} to JSON and back.
 */
public final class WifiStateMapper
{

    private WifiStateMapper()
    {
    }

    public static WifiState fromJson(JSONObject json) throws ConfigParseException
    {
        try
        {
            // Both keys are required. A missing key, or one of the wrong type, turns into a
            // ConfigParseException.
            return new WifiState(json.getInt("wifi_enabled"), json.getBoolean("background_scan_enabled"));
        }
        catch (JSONException e)
        {
            throw new ConfigParseException("Error parsing WifiState from JSON", e);
        }
    }

    public static JSONObject toJson(WifiState state) throws ConfigParseException
    {
        try
        {
            // Writes the same two keys fromJson() reads, so the output parses back into an equal
            // WifiState.
            return new JSONObject()
                    .put("wifi_enabled", state.getWifiEnabled())
                    .put("background_scan_enabled", state.isBackgroundScanEnabled());
        }
        catch (JSONException e)
        {
            throw new ConfigParseException("Error parsing WifiState to JSON", e);
        }
    }
}
