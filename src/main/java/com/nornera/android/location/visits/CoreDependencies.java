package com.nornera.android.location.visits;

import com.nornera.android.core.private_.TimeProvider;

/**
 * What the core takes from its host: the clock it reads.
 */
public class CoreDependencies
{

    private final TimeProvider timeProvider;

    private CoreDependencies(TimeProvider timeProvider)
    {
        this.timeProvider = timeProvider;
    }

    public static CoreDependencies getDefault()
    {
        return new CoreDependencies(TimeProvider.SYSTEM);
    }
}
