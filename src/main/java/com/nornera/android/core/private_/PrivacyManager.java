package com.nornera.android.core.private_;

import android.content.Context;

import com.nornera.android.location.InLoco;
import com.nornera.android.location.InLocoOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's privacy state: the consent of the app's options (local) and the opt-out of the remote
 * config, which reaches it as a {@link ConfigListener}. The SDK is opted out when either one is.
 */
public class PrivacyManager implements ConfigListener {

    private final Context context;

    private final List<PrivacyListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile so a change from the config callback is seen on other threads. Starts true: no
     * remote opt-out until told.
     */
    private volatile boolean remotelyEnabled = true;

    public PrivacyManager(Context context) {
        this.context = context;
    }

    public void addListener(PrivacyListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners are told when the remote opt-out changes the SDK's opt-out.
     */
    @Override
    public void onEnabledChanged(boolean enabled) {
        // The combined state before the change, so listeners hear only real changes; under local
        // opt-out a remote change is silent.
        boolean optedOut = isSdkOptOut();
        remotelyEnabled = enabled;
        // optedOut is a primitive, so != compares values, not Boolean objects.
        if (optedOut != isSdkOptOut()) {
            for (PrivacyListener listener : listeners) {
                // !optedOut is the new state, since the state has just flipped.
                listener.onOptOutChanged(!optedOut);
            }
        }
    }

    /**
     * True when the app does not require consent or the user has given it.
     */
    public boolean hasPrivacyConsent() {
        return InLoco.hasGivenPrivacyConsent(context);
    }

    /**
     * "not_required", "given" or "not_given".
     */
    public String getConsentStatus() {
        InLocoOptions options = InLocoOptions.getInstance(context);
        // When consent is not required, any stored consent answer is ignored.
        if (!options.isUserPrivacyConsentRequired()) {
            return "not_required";
        }
        return options.hasGivenPrivacyConsent() ? "given" : "not_given";
    }

    public Boolean isConsentRequired() {
        return InLocoOptions.getInstance(context).isUserPrivacyConsentRequired();
    }

    public Boolean isLocalOptOut() {
        // Consent that is not required counts as given, so this is false then.
        return !hasPrivacyConsent();
    }

    public Boolean isRemoteOptOut() {
        return !remotelyEnabled;
    }

    public Boolean isSdkOptOut() {
        // Either side alone opts the SDK out.
        return isLocalOptOut() || isRemoteOptOut();
    }

    /**
     * Told by the limited-mode controller what it decided from the device's country; nothing here
     * reads it.
     */
    public void setLimitedMode(boolean limited) {
    }
}
