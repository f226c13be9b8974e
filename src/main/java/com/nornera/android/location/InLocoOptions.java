package com.nornera.android.location;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The options an app starts the SDK with. {@link InLoco#init} keeps them, so that
 * {@link #getInstance(Context)} returns them later, also after the process restarts.
 */
public class InLocoOptions {

    /**
     * The preference file that keeps the options across process restarts. getInstance and
     * setInstance must use the same keys.
     */
    private static final String PREFERENCES = "com.nornera.android.location.options";

    /**
     * Filled on the first read and replaced by setInstance, so later reads skip the preferences.
     */
    private static InLocoOptions instance;

    private String locationKey;

    private boolean logEnabled;

    private boolean userPrivacyConsentRequired;

    private boolean privacyConsentGiven;

    /**
     * Both default to on, even when the stored preferences lack their keys.
     */
    private boolean backgroundWakeupEnabled = true;

    private boolean locationTrackingEnabled = true;

    private boolean developmentEnvironment;

    private boolean foregroundServiceEnabled;

    /**
     * The options that {@link InLoco#init} was given last, or the defaults before any start.
     */
    public static synchronized InLocoOptions getInstance(Context context) {
        // On the first call in a process, the options are rebuilt from preferences. A missing key
        // keeps the field's default.
        if (instance == null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            InLocoOptions options = new InLocoOptions();
            // Null when no key was stored.
            options.locationKey = preferences.getString("location_key", null);
            options.logEnabled = preferences.getBoolean("log_enabled", options.logEnabled);
            options.userPrivacyConsentRequired = preferences.getBoolean("consent_required", options.userPrivacyConsentRequired);
            options.privacyConsentGiven = preferences.getBoolean("consent_given", options.privacyConsentGiven);
            options.backgroundWakeupEnabled = preferences.getBoolean("background_wakeup", options.backgroundWakeupEnabled);
            options.locationTrackingEnabled = preferences.getBoolean("location_tracking", options.locationTrackingEnabled);
            options.developmentEnvironment = preferences.getBoolean("development", options.developmentEnvironment);
            options.foregroundServiceEnabled = preferences.getBoolean("foreground_service", options.foregroundServiceEnabled);
            instance = options;
        }
        return instance;
    }

    static synchronized void setInstance(Context context, InLocoOptions options) {
        // commit writes synchronously, so the options are on disk before init starts any module. A
        // process restart right after still finds them.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("location_key", options.locationKey)
                .putBoolean("log_enabled", options.logEnabled)
                .putBoolean("consent_required", options.userPrivacyConsentRequired)
                .putBoolean("consent_given", options.privacyConsentGiven)
                .putBoolean("background_wakeup", options.backgroundWakeupEnabled)
                .putBoolean("location_tracking", options.locationTrackingEnabled)
                .putBoolean("development", options.developmentEnvironment)
                .putBoolean("foreground_service", options.foregroundServiceEnabled)
                .commit();
        // The caller's object itself is kept. Setters called on it after init change the cached
        // options but not the stored ones.
        instance = options;
    }

    /**
     * Setters return this for chaining. They only take effect once the options go through
     * InLoco.init.
     */
    public InLocoOptions setLocationKey(String locationKey) {
        this.locationKey = locationKey;
        return this;
    }

    public InLocoOptions setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
        return this;
    }

    public InLocoOptions setUserPrivacyConsentRequired(boolean required) {
        this.userPrivacyConsentRequired = required;
        return this;
    }

    public InLocoOptions setPrivacyConsentGiven(boolean given) {
        this.privacyConsentGiven = given;
        return this;
    }

    public InLocoOptions setBackgroundWakeupEnabled(boolean enabled) {
        this.backgroundWakeupEnabled = enabled;
        return this;
    }

    public InLocoOptions setLocationTrackingEnabled(boolean enabled) {
        this.locationTrackingEnabled = enabled;
        return this;
    }

    public InLocoOptions setDevelopmentEnvironment(boolean development) {
        this.developmentEnvironment = development;
        return this;
    }

    public InLocoOptions setForegroundServiceEnabled(boolean enabled) {
        this.foregroundServiceEnabled = enabled;
        return this;
    }

    public String getLocationKey() {
        return locationKey;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public boolean isUserPrivacyConsentRequired() {
        return userPrivacyConsentRequired;
    }

    public boolean hasGivenPrivacyConsent() {
        return privacyConsentGiven;
    }

    public boolean isBackgroundWakeupEnabled() {
        return backgroundWakeupEnabled;
    }

    public boolean isLocationTrackingEnabled() {
        return locationTrackingEnabled;
    }

    public boolean isDevelopmentEnvironment() {
        return developmentEnvironment;
    }

    public boolean isForegroundServiceEnabled() {
        return foregroundServiceEnabled;
    }
}
