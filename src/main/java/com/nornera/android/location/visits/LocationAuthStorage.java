/*
 * Names the PersistentId slot that holds the location authentication id; the two constructors pass
 * through, with or without a new id.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.private_.PersistentId;

public class LocationAuthStorage extends PersistentId
{

    public LocationAuthStorage(Context context, String newId)
    {
        super(context, newId);
    }

    public LocationAuthStorage(Context context)
    {
        super(context);
    }

    @Override
    public String getUniqueName()
    {
        return "LocationAuthenticationId";
    }

}
