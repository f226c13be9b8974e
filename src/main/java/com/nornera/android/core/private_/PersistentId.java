package com.nornera.android.core.private_;

import android.content.Context;

/**
 * One id string kept in a PersistentStore.
 */
public abstract class PersistentId extends PersistentStore {

    @JsonKey(key = "id")
    private String value;

    /**
     * Restores the stored id, if any.
     */
    public PersistentId(Context context) {
        // Version 1, committed synchronously, so the id is on disk once the constructor returns.
        super(1, true);
        restore(context);
    }

    /**
     * Stores the new id in place of the previous one.
     */
    public PersistentId(Context context, String newId) {
        super(1, true);
        // A null id is left out of the stored JSON, and a later restore leaves value null.
        value = newId;
        save(context);
    }

    public String getValue() {
        return value;
    }
}
