package com.nornera.android.location.visits;

/**
 * What the core takes from its host. The core reads the clock from TimeProvider itself, so this
 * holds nothing.
 */
public class CoreDependencies
{

    /**
     * The constructor is private, so instances come only from getDefault().
     */
    private CoreDependencies()
    {
    }

    public static CoreDependencies getDefault()
    {
        // Each call returns a new, empty instance.
        return new CoreDependencies();
    }
}
