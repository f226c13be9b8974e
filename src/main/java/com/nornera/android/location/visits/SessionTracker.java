package com.nornera.android.location.visits;

/**
 * Part of the analytics reports.
 */
public class SessionTracker
{

    public void start()
    {
    }

    public void stop()
    {
    }
}
