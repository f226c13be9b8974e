package com.nornera.android.core.profile;

import android.content.Context;
import android.os.Build;

import com.nornera.android.core.private_.PrivacyManager;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.core.util.ProfileSettings;
import com.nornera.android.location.InLocoOptions;

/**
 * Makes profiles of one class: the app (its key and package), the SDK (the version given) with the
 * id of its installation, and the device.
 */
public abstract class ProfileCreator {

    private final Class<? extends Profile> profileClass;
    private final String version;
    private final ProfileSettings settings;

    /**
     * Nothing is checked here: a null profile class or null settings throws only when create runs.
     */
    protected ProfileCreator(Builder<?> builder) {
        this.profileClass = builder.profileClass;
        this.version = builder.version;
        this.settings = builder.settings;
    }

    public abstract Profile getProfile(Context context);

    /**
     * A new profile of the class, filled in.
     */
    public Profile create(Context context) {
        Profile profile;
        try {
            // The profile class needs an accessible no-argument constructor. Otherwise the
            // reflection exception is rethrown as an IllegalStateException.
            profile = profileClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // The app id is the location key from the options, read on every call.
        profile.appId = InLocoOptions.getInstance(context).getLocationKey();
        profile.packageName = context.getPackageName();
        profile.sdkCodeVersion = version;
        // The id is made and stored on first use, so later profiles carry the same id.
        profile.ilmId = settings.getIlmId(context);
        profile.os = "android";
        profile.osVersion = Build.VERSION.RELEASE;
        profile.model = Build.MODEL;
        profile.manufacturer = Build.MANUFACTURER;
        return profile;
    }

    public static class Builder<T extends Profile> {

        private Class<T> profileClass;
        private String version;
        private ProfileSettings settings;

        public Builder<T> setProfileClass(Class<T> profileClass) {
            this.profileClass = profileClass;
            return this;
        }

        public Builder<T> setVersion(String version) {
            this.version = version;
            return this;
        }

        /**
         * A profile holds no time and no privacy state, so the clock and the privacy manager are
         * not kept.
         */
        public Builder<T> setClock(TimeProvider clock) {
            return this;
        }

        public Builder<T> setSettings(ProfileSettings settings) {
            this.settings = settings;
            return this;
        }

        public Builder<T> setPrivacyManager(PrivacyManager privacyManager) {
            return this;
        }
    }
}
