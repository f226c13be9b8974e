package com.nornera.android.core.private_;

/**
 * Told when a newly loaded config is applied.
 */
public interface ConfigListener {

    /**
     * Receives the enabled flag of the config just applied.
     */
    void onEnabledChanged(boolean enabled);
}
