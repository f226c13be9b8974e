package com.nornera.android.core.private_;

/**
 * What a config handler may be given to report with; no member is called yet.
 */
public interface Tracker {
}
