package com.nornera.android.core.util;

/**
 * Checks of a stored timestamp against the current one, both on the same clock.
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * True when the stored time lies after now, as an elapsed-clock time stored before a reboot.
     */
    public static boolean isAfter(long timestamp, long now) {
        return timestamp > now;
    }

    /**
     * True when more than the timeout has passed from the stored time to now.
     */
    public static boolean hasTimedOut(long timestamp, long now, long timeout) {
        // A gap of exactly the timeout has not timed out. For example, stored 1000, now 6000 and
        // timeout 5000 give false.
        return now - timestamp > timeout;
    }
}
