package com.nornera.android.location.visits;

/**
 * Told by {@link NetworkInfo} on each network change whether the user's privacy consent lets the
 * network be reported.
 */
public interface PrivacyConsentListener
{

    /**
     * Called on every connectivity broadcast, even when consent has not changed.
     */
    void onConsentChanged(boolean privacyConsentGiven);
}
