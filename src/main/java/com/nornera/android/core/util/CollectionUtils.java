package com.nornera.android.core.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for grouped collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Adds the value to the list kept under the key, making the list on first use.
     */
    public static <T> void addToList(SparseArray<List<T>> lists, int key, T value) {
        List<T> list = lists.get(key);
        // SparseArray gives null for a missing key, so the first value under a key makes and
        // stores its list.
        if (list == null) {
            list = new ArrayList<>();
            lists.put(key, list);
        }
        list.add(value);
    }
}
