/*
 * True when end precedes start or the gap reaches maxTimeWindow; with a 60,000 ms window, gaps of
 * 60,000 ms or -1 ms count as outside.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

public class TimeWindowChecker
{
    public static boolean isOutsideTimeWindow(@NonNull LocationSample start, @NonNull LocationSample end, long maxTimeWindow)
    {
        long startTime = start.getTimestamp();
        long timeWindow = end.getTimestamp() - startTime;
        return timeWindow < 0 || timeWindow >= maxTimeWindow;
    }
}
