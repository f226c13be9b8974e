/*
 * Maps a place's name, id, label and user-context sets and reliability text from JSON into a
 * Place, turning the reliability label into a level through reliabilityLevel.
 */
package com.nornera.android.location.visits;

import java.util.Set;

import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

/**
 * Serialize class for a place
 */
public class PlaceJson extends JsonConfig
{
    @JsonKey(key = "name")
    private String name;

    @JsonKey(key = "id")
    private String id;

    @JsonKey(key = "labels")
    private Set<String> labels;

    @JsonKey(key = "user_context")
    private Set<String> userContext;

    @JsonKey(key = "reliability")
    private String reliability;

    Place toModel()
    {
        return new Place.Builder()
                .setName(name)
                .setId(id)
                .setLabels(labels)
                .setUserContext(userContext)
                .setReliability(reliabilityLevel(reliability))
                .build();

    }

    /**
     * Unknown or missing labels fall back to 0, the same value as "LOW".
     */
    static int reliabilityLevel(String label)
    {
        // A null label is swapped for an empty string because switching on a null String throws
        // NullPointerException. Matching is case-sensitive: "MEDIUM" gives 1 but "medium" falls to
        // 0.
        switch (label != null ? label : "") {
            case "LOW":
                return 0;
            case "MEDIUM":
                return 1;
            case "HIGH":
                return 2;
            default:
                return 0;
        }
    }
}
