package com.nornera.android.location.visits;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Writes a {@link MatchAttribute} for a report or an upload.
 */
public class MatchAttributeJson
{
    /**
     * The attribute as {"key": ..., "value": ...}.
     */
    public static Serializable serialize(MatchAttribute attribute)
    {
        // A null key or value becomes a null map entry, which HashMap allows.
        HashMap<String, String> map = new HashMap<>();
        map.put("key", attribute.getKey());
        map.put("value", attribute.getValue());
        // The map is returned as Serializable because HashMap implements it.
        return map;
    }
}
