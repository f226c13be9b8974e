package com.nornera.android.location.visits;

/**
 * Part of the analytics reports.
 */
public class StateTracker
{

    public void start()
    {
    }

    public void trackStartup(long elapsedTime, boolean mainThread)
    {
    }
}
