/*
 * Keeps one process-wide PersistentId for the location authentication id, which is created lazily
 * or replaced by initialize.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import androidx.annotation.Nullable;

import com.nornera.android.core.private_.PersistentId;

public class LocationAuthManager
{

    private static PersistentId instance;

    /**
     * Creation is checked again under the class lock. The first caller's context backs the
     * instance, and contexts passed later are ignored.
     */
    public static PersistentId getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (LocationAuthManager.class)
            {
                if (instance == null)
                {
                    instance = new LocationAuthStorage(context);
                }
            }
        }
        return instance;
    }

    /**
     * Always replaces the instance, so later getInstance calls return the storage built with
     * newId.
     */
    public static void initialize(Context context, String newId)
    {
        synchronized (LocationAuthManager.class)
        {
            instance = new LocationAuthStorage(context, newId);
        }
    }

    @Nullable
    public static String getAuthenticationId(Context context)
    {
        // A null stored value is returned as an empty string.
        String result = getInstance(context).getValue();
        return result == null ? "" : result;
    }
}
