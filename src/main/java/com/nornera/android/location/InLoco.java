package com.nornera.android.location;

import android.content.Context;

import com.nornera.android.location.visits.LocationModules;

/**
 * The SDK's entry point for an app.
 */
public final class InLoco {

    private InLoco() {
    }

    /**
     * Keeps the options and starts each location module in order.
     */
    public static void init(Context context, InLocoOptions options) {
        // The options are stored before any module starts, so a module reading getInstance while
        // it starts gets these options.
        InLocoOptions.setInstance(context, options);
        for (LocationModules.LocationModule module : LocationModules.ALL_MODULES) {
            module.start(context);
        }
    }

    /**
     * True when the app does not require consent, or when the user has given it.
     */
    public static boolean hasGivenPrivacyConsent(Context context) {
        // When consent is not required, the stored consent flag is not checked.
        InLocoOptions options = InLocoOptions.getInstance(context);
        return !options.isUserPrivacyConsentRequired() || options.hasGivenPrivacyConsent();
    }
}
