package com.nornera.android.core.util;

import android.content.Context;

import com.nornera.android.core.private_.Preferences;

import java.util.UUID;

/**
 * What profiles keep on the device: the id of this installation of the SDK, made at first use.
 */
public class ProfileSettings {

    /**
     * Synchronized so that two first calls on this instance cannot each make a different id.
     */
    public synchronized String getIlmId(Context context) {
        Preferences.Editor preferences = Preferences.with(context).open("com.nornera.android.core.util.ProfileSettings");
        String id = preferences.getString("ilm_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.putString("ilm_id", id).commit();
        }
        return id;
    }
}
