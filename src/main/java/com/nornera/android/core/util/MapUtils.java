package com.nornera.android.core.util;

import java.io.Serializable;
import java.util.Map;

/**
 * Helpers for the event maps.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * Puts the value under the key, unless the value is null: a null leaves the key out.
     */
    public static void put(Map<String, Serializable> map, String key, Serializable value) {
        // A null value keeps any value already stored under the key.
        if (value != null) {
            map.put(key, value);
        }
    }
}
