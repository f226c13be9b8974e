/*
 * Turns a detection event's previous and current state codes into names and its match attributes
 * into serialized entries, returning all three in a string-keyed map.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StateTransitionPayload
{
    private int previousState;
    private int currentState;
    private Set<MatchAttribute> metadata;

    public StateTransitionPayload(@NonNull DetectionEvent detectionEvent) {
        this.previousState = detectionEvent.getPreviousState();
        this.currentState = detectionEvent.getCurrentState();
        this.metadata = detectionEvent.getMetadata();
    }

    public Map<String, Serializable> toMap() {
        Map<String, Serializable> map = new HashMap<>();
        map.put("previous_state", stateName(previousState));
        map.put("current_state", stateName(currentState));
        // Sized to the metadata set; an ArrayList is Serializable, so the list fits the map's
        // value type.
        ArrayList attributeList = new ArrayList<>(metadata.size());
        for (MatchAttribute attribute : metadata) {
            attributeList.add(MatchAttributeJson.serialize(attribute));
        }
        map.put("metadata", attributeList);
        return map;
    }

    private static String stateName(int state) {
        // Only 1, 2 and 4 have names; any other code, such as 0 or 3, becomes "unknown".
        switch (state) {
            case 2: return "stationary";
            case 1: return "in_transit";
            case 4: return "error";
            default: return "unknown";
        }
    }
}
