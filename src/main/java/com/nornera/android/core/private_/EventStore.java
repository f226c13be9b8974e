package com.nornera.android.core.private_;

import java.util.List;

/**
 * The queue of analytics events waiting to be sent.
 */
public interface EventStore {

    /**
     * Stores the entry: 1 stored, 2 stored but the store is full, 3 not stored.
     */
    int add(EventEntry entry);

    /**
     * Removes every entry; unlike the delete methods it takes no filter.
     */
    void clear();

    void deleteByIds(List<String> ids);

    /**
     * Takes type names, not ids.
     */
    void deleteByType(List<String> types);

    List<EventEntry> getByIds(List<String> ids);

    /**
     * With strict, the entries with their values; otherwise ids, times and sizes only.
     */
    List<EventEntry> getEvents(boolean strict);

    /**
     * Drops entries when the store is over its limits.
     */
    void trim();
}
