package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * One visits mode of the StrategyChain: whether the device is in its context after an event, and
 * how it changes the detection and prediction modes there.
 */
public interface ConfigStrategy
{

    /**
     * This may change stored mode state as a side effect, as FallbackModeStrategy does.
     */
    boolean isApplicable(Event event);

    VisitDetectionConfig applyToVisitDetection(VisitDetectionConfig config);

    AccuracySettings applyToAccuracy(AccuracySettings config);
}
