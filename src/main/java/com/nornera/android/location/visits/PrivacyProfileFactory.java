/*
 * Supplies device data: a permissions profile built by a new PermissionsProfile, and a
 * GooglePlayStatus read from PlayServicesUtils. It takes its version, clock, settings and privacy
 * manager from the nested builder and reads everything through the shared core context set in the
 * constructor.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.core.private_.PrivacyManager;
import com.nornera.android.core.util.PlayServicesUtils;
import com.nornera.android.core.util.ProfileSettings;

public class PrivacyProfileFactory {

    private final String profileVersion;
    private final TimeProvider clock;
    private final ProfileSettings profileSettings;
    private final PrivacyManager privacyManager;


    /**
     * Initialises the core context from the builder before any CoreContext.getContext() call in this
     * class, so the builder's context must be set.
     */
    public PrivacyProfileFactory(PrivacyProfileFactoryBuilder builder) {
        CoreContext.setContext(builder.context);
        // The other builder values are copied as they are; unset ones stay null and are handed to
        // PermissionsProfile.
        this.profileVersion = builder.profileVersion;
        this.clock = builder.clock;
        this.profileSettings = builder.profileSettings;
        this.privacyManager = builder.privacyManager;
    }

    /**
     * A new PermissionsProfile is created on each call.
     */
    public DeviceInfo createProfile() {
        PermissionsProfile permissionsProfile =  new PermissionsProfile(profileVersion,clock,profileSettings,privacyManager);
        // The profile is built against the shared core context set in the constructor, so a later
        // setContext call from elsewhere would change which context is used here.
        return  permissionsProfile.buildProfile(CoreContext.getContext());
    }

    public GooglePlayStatus getPlayServicesStatus (){
        // The four values are read in one order but passed to GooglePlayStatus in another
        // (version, play services, advertising, location service). Keep that argument order if
        // this is changed.
        boolean locationServiceAvailable = PlayServicesUtils.isLocationServiceAvailable(CoreContext.getContext());
        boolean playServicesAvailable = PlayServicesUtils.isPlayServicesAvailable(CoreContext.getContext());
        boolean advertisingAvailable = PlayServicesUtils.isAdvertisingAvailable(CoreContext.getContext());
        int playServicesVersion = PlayServicesUtils.getPlayServicesVersion(CoreContext.getContext());

        return new GooglePlayStatus(playServicesVersion, playServicesAvailable, advertisingAvailable, locationServiceAvailable);
    }

    /**
     * Every setter returns the builder for chaining. Nothing is validated at build, and the
     * constructor uses the context immediately.
     */
    public static class PrivacyProfileFactoryBuilder {

        private Context context;
        private String profileVersion;
        private TimeProvider clock;
        private ProfileSettings profileSettings;
        private PrivacyManager privacyManager;

        public PrivacyProfileFactoryBuilder() {

        }

        public PrivacyProfileFactoryBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public PrivacyProfileFactoryBuilder setProfileVersion(String profileVersion) {
            this.profileVersion = profileVersion;
            return this;
        }

        public PrivacyProfileFactoryBuilder setClock(TimeProvider clock) {
            this.clock = clock;
            return this;
        }

        public PrivacyProfileFactoryBuilder setProfileSettings(ProfileSettings profileSettings) {
            this.profileSettings = profileSettings;
            return this;
        }

        public PrivacyProfileFactoryBuilder setPrivacyManager(PrivacyManager privacyManager) {
            this.privacyManager = privacyManager;
            return this;
        }

        public PrivacyProfileFactory build() {
            return new PrivacyProfileFactory(this);
        }
    }
}
