/*
 * Reads one visit event from JSON, its id, type, location and places, and converts it into a
 * GeocodeResult, each place going through PlaceJson.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

/**
 * Serialize class for a visit event
 */
public class VisitEventJson extends JsonConfig
{
    @JsonKey(key = "event_id")
    String eventId;

    @JsonKey(key = "event_type")
    String eventType;

    @JsonKey(key = "location")
    LocationJson location;

    @JsonKey(key = "places")
    Set<PlaceJson> places;

    /**
     * Fills the fields from the object, then converts them; a parse failure throws before any
     * conversion.
     */
    public GeocodeResult parseFromJson(@NonNull JSONObject json) throws ConfigParseException
    {
        parseFromJSON(json);
        return toModel();
    }

    GeocodeResult toModel()
    {
        // A missing "places" key gives an empty set, places that are equal collapse into one in
        // the HashSet, and a missing location is passed on as null.
        Set<Place> models = new HashSet<>();
        if (places != null) {
            for (PlaceJson jsonModel : places) {
                models.add(jsonModel.toModel());
            }
        }
        return new GeocodeResult.Builder()
                .setPlaces(models)
                .setEventId(eventId)
                .setEventType(eventType)
                .setLocation(location != null ? location.toModel() : null)
                .build();
    }
}
