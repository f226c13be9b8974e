/*
 * Builds a DeviceInfo profile listing the permissions the app declares and which of them are
 * currently enabled. buildProfile lets the base ProfileCreator create the DeviceInfo, then fills
 * the requested list from the package manager and afterwards filters that list through Validator
 * into a set. The two steps must run in that order, because the enabled set is derived only from
 * the requested list.
 */
package com.nornera.android.location.visits;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.core.private_.PrivacyManager;
import com.nornera.android.core.profile.Profile;
import com.nornera.android.core.profile.ProfileCreator;
import com.nornera.android.core.util.ProfileSettings;
import com.nornera.android.core.util.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * A Permissions Profile holds information about the requested and granted app permissions.
 */

public class PermissionsProfile extends ProfileCreator {

    private static final String TAG = Logger.getTag(PermissionsProfile.class);

    PermissionsProfile(String version, TimeProvider clock, ProfileSettings profileSettings, PrivacyManager privacyManager) {
        // The profile class given here is what makes the cast to DeviceInfo in buildProfile hold.
        super(new ProfileCreator.Builder<DeviceInfo>()
            .setProfileClass(DeviceInfo.class)
            .setVersion(version)
            .setClock(clock)
            .setSettings(profileSettings)
            .setPrivacyManager(privacyManager));
    }

    @Override
    public Profile getProfile(Context context) {
        return buildProfile(context);
    }


    public DeviceInfo buildProfile(Context context){
        DeviceInfo deviceInfo = (DeviceInfo) super.create(context);
        addRequestedPermissions(context, deviceInfo);
        addEnabledPermissions(context, deviceInfo);
        return deviceInfo;
    }

    private void addRequestedPermissions(Context context, DeviceInfo deviceInfo) {
        // The list is replaced with an empty one before the lookup. If the package lookup fails,
        // or the manifest requests no permissions, the profile therefore ends up with an empty
        // list rather than leftover values.
        deviceInfo.setPermissions(new ArrayList<String>());
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                PackageManager.GET_PERMISSIONS);

            if (packageInfo.requestedPermissions != null)
                Collections.addAll(deviceInfo.getPermissions(), packageInfo.requestedPermissions);
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }
    }


    private void addEnabledPermissions(Context context, DeviceInfo deviceInfo) {
        // A set is used, so permissions declared twice appear once among the enabled ones.
        deviceInfo.setRuntimePermissions(new HashSet<String>());
        if (deviceInfo.getPermissions() != null) {
            for (String permission : deviceInfo.getPermissions()) {
                if (Validator.isPermissionEnabled(context, permission)) {
                    deviceInfo.getRuntimePermissions().add(permission);
                }
            }
        }
    }
}
