/*
 * Reads a server response's "results" array of visit events and converts each one to a
 * GeocodeResult through VisitEventJson.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

/**
 * Serialize class for the visit events of a server response
 */
public class VisitEventsResponse extends JsonConfig
{

    @JsonKey(key = "results")
    Set<VisitEventJson> results;

    /**
     * Returns null when the response has no "results" key, but an empty set when the array is
     * present and empty; callers must handle both.
     */
    @Nullable
    public Set<GeocodeResult> parseResults(@NonNull JSONObject json) throws ConfigParseException
    {
        parseFromJSON(json);
        return toGeocodeResults();
    }

    private Set<GeocodeResult> toGeocodeResults()
    {
        if (results != null) {
            // Results that convert to equal GeocodeResult objects are merged by the set.
            Set<GeocodeResult> models = new HashSet<>();
            for (VisitEventJson jsonResult : results) {
                models.add(jsonResult.toModel());
            }
            return models;
        }

        return null;
    }
}
