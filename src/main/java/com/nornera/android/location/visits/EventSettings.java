package com.nornera.android.location.visits;

/**
 * Part of the analytics reports.
 */
public class EventSettings
{

    public void load()
    {
    }
}
