package com.nornera.android.core.private_;

/**
 * Told by {@link PrivacyManager} when the SDK becomes opted out or opted in again.
 */
public interface PrivacyListener {

    /**
     * The new state: true when the SDK has just become opted out.
     */
    void onOptOutChanged(boolean optedOut);
}
