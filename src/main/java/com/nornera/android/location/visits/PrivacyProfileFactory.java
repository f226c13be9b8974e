package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.core.private_.PrivacyManager;
import com.nornera.android.core.util.PlayServicesUtils;
import com.nornera.android.core.util.ProfileSettings;

/**
 * Builds the device permissions profile and reports the Play Services status, both from the
 * context given to the builder.
 */
public class PrivacyProfileFactory {

    private final String profileName;
    private final TimeProvider clock;
    private final ProfileSettings profileSettings;
    private final PrivacyManager profileProvider;


    /**
     * Initialises the core context from the builder before any CoreContext.getContext() call in this
     * class, so the builder's context must be set.
     */
    public PrivacyProfileFactory(PrivacyProfileFactoryBuilder builder) {
        CoreContext.setContext(builder.context);
        this.profileName = builder.profileName;
        this.clock = builder.clock;
        this.profileSettings = builder.profileSettings;
        this.profileProvider = builder.profileProvider;
    }

    /**
     * A new PermissionsProfile is created on each call. The profile name is passed as the profile
     * version.
     */
    public DeviceInfo createProfile() {
        PermissionsProfile permissionsProfile =  new PermissionsProfile(profileName,clock,profileSettings,profileProvider);
        return  permissionsProfile.buildProfile(CoreContext.getContext());
    }

    /**
     * Probes each Play Services capability separately. The constructor argument order differs from
     * the order of these calls.
     */
    public GooglePlayStatus getDeviceInfo (){
        boolean locationServiceAvailable = PlayServicesUtils.isLocationServiceAvailable(CoreContext.getContext());
        boolean playServicesAvailable = PlayServicesUtils.isPlayServicesAvailable(CoreContext.getContext());
        boolean advertisingAvailable = PlayServicesUtils.isAdvertisingAvailable(CoreContext.getContext());
        int playServicesVersion = PlayServicesUtils.getPlayServicesVersion(CoreContext.getContext());

        return new GooglePlayStatus(playServicesVersion, playServicesAvailable, advertisingAvailable, locationServiceAvailable);
    }

    public static class PrivacyProfileFactoryBuilder {

        private Context context;
        private String profileName;
        private TimeProvider clock;
        private ProfileSettings profileSettings;
        private PrivacyManager profileProvider;

        public PrivacyProfileFactoryBuilder() {

        }

        public PrivacyProfileFactoryBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public PrivacyProfileFactoryBuilder setProfileName(String profileName) {
            this.profileName = profileName;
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

        public PrivacyProfileFactoryBuilder setProfileProvider(PrivacyManager profileProvider) {
            this.profileProvider = profileProvider;
            return this;
        }

        public PrivacyProfileFactory build() {
            return new PrivacyProfileFactory(this);
        }
    }
}
