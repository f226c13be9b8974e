package com.nornera.android.location.visits;

import com.nornera.android.core.profile.Profile;

import java.util.List;
import java.util.Set;

/**
 * The device profile, with the permissions the app requests and those granted.
 */
public class DeviceInfo extends Profile {

    /**
     * Both fields stay null until their setters are called, so callers must allow for null.
     */
    private List<String> permissions;
    private Set<String> runtimePermissions;

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public Set<String> getRuntimePermissions() {
        return runtimePermissions;
    }

    public void setRuntimePermissions(Set<String> runtimePermissions) {
        this.runtimePermissions = runtimePermissions;
    }
}
