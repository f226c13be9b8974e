package com.nornera.android.location.visits;

/**
 * Part of the analytics reports.
 */
public class EventManager
{

    public void start()
    {
    }
}
