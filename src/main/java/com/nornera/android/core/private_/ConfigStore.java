package com.nornera.android.core.private_;

import java.util.TimeZone;

/**
 * The device's clock and time zone, as events record them.
 */
public class ConfigStore {

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public String getTimeZoneId() {
        // Read at call time, so a zone change shows in later events.
        return TimeZone.getDefault().getID();
    }
}
