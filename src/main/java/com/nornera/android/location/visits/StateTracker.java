package com.nornera.android.location.visits;

import android.Manifest;
import android.content.Context;

import com.nornera.android.core.util.Validator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports the SDK's state: the location permissions at the start, how long the start took, and
 * how many recent locations a visit match dropped.
 */
public class StateTracker
{

    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    private final Context context;

    private final EventManager eventManager;

    public StateTracker(Context context, EventManager eventManager)
    {
        this.context = context;
        this.eventManager = eventManager;
    }

    /**
     * Records whether each location permission is granted, under its name.
     */
    public void start()
    {
        Map<String, Serializable> permissions = new HashMap<>();
        for (String permission : PERMISSIONS)
        {
            permissions.put(permission, Validator.isPermissionEnabled(context, permission));
        }
        eventManager.record("runtime_permissions", permissions);
    }

    public void trackStartup(long elapsedTime, boolean mainThread)
    {
        Map<String, Serializable> startup = new HashMap<>();
        startup.put("startup_time", elapsedTime);
        startup.put("main_thread", mainThread);
        eventManager.record("startup_event", startup);
    }

    public void reportRecentLocationsCount(int count)
    {
        Map<String, Serializable> locations = new HashMap<>();
        locations.put("recent_locations_count", count);
        eventManager.record("recent_locations_event", locations);
    }
}
