package com.nornera.android.location.visits;

/**
 * Part of the analytics reports.
 */
public class ScreenTracker
{

    public void start(Thread.UncaughtExceptionHandler errorHandler)
    {
    }
}
