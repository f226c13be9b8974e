package com.nornera.android.location.visits;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Lets callers start and stop the location work without knowing whether a job or a plain service
 * runs it.
 */
public interface ServiceController
{

    /**
     * Starts either the LocationJobService or
     * the LocationService
     */
    void start(@NonNull Context context);

    /**
     * Stops either the LocationJobService or
     * the LocationService
     */
    void stop(@NonNull Context context);
}
