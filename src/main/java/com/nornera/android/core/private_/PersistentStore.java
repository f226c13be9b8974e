package com.nornera.android.core.private_;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.nornera.android.core.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JsonConfig kept as one JSON string in SharedPreferences under getUniqueName(), with the
 * version it was written with. A persistent store writes synchronously (commit), another one in
 * the background (apply).
 */
public abstract class PersistentStore extends JsonConfig {

    private static final String TAG = Logger.getTag(PersistentStore.class);

    /**
     * Every store shares this one file, so getUniqueName must differ between stores.
     */
    private static final String PREFERENCES = "com.nornera.android.core.PersistentStore";

    private final int version;

    private final boolean persistent;

    public PersistentStore(int version, boolean persistent) {
        this.version = version;
        this.persistent = persistent;
    }

    public abstract String getUniqueName();

    /**
     * Called by restore instead of parsing when the stored value has an older version. Values
     * written before versions were stored count as version 0.
     */
    protected void onUpgrade(int oldVersion, String previousValue) {
    }

    protected void onDowngrade(int oldVersion, String previousValue) {
    }

    public boolean save(Context context) {
        try {
            // Value and version go in one edit, so they are written together.
            SharedPreferences.Editor editor = getPreferences(context).edit()
                    .putString(getUniqueName(), parseToJSON().toString())
                    .putInt(getVersionKey(), version);
            if (persistent) {
                // commit blocks until written and reports a failure; apply returns at once and
                // cannot.
                return editor.commit();
            }
            editor.apply();
            return true;
        } catch (ConfigParseException e) {
            // The stored value stays as it was.
            Log.w(TAG, "Cannot save " + getUniqueName(), e);
            return false;
        }
    }

    /**
     * Reads the stored value into this object. A value of another version goes to onUpgrade or
     * onDowngrade and is saved again under the current version. False when nothing is stored or the
     * stored value cannot be read.
     */
    public boolean restore(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String value = preferences.getString(getUniqueName(), null);
        if (value == null) {
            return false;
        }
        int oldVersion = preferences.getInt(getVersionKey(), 0);
        if (oldVersion == version) {
            try {
                // A failure here can leave some fields already set from the stored value.
                parseFromJSON(new JSONObject(value));
                return true;
            } catch (JSONException | ConfigParseException e) {
                Log.w(TAG, "Cannot restore " + getUniqueName(), e);
                return false;
            }
        }
        if (oldVersion < version) {
            onUpgrade(oldVersion, value);
        } else {
            onDowngrade(oldVersion, value);
        }
        // Saves this object's current fields; if the hook set none, its defaults replace the
        // stored value. Returns save's result, though nothing was parsed here.
        return save(context);
    }

    /**
     * Always synchronous, even for a store that is not persistent.
     */
    public boolean clear(Context context) {
        return getPreferences(context).edit()
                .remove(getUniqueName())
                .remove(getVersionKey())
                .commit();
    }

    private String getVersionKey() {
        // For a unique name N the version is under N + ".version", so no store may itself be named
        // that.
        return getUniqueName() + ".version";
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
