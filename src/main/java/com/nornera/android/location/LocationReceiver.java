package com.nornera.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nornera.android.location.visits.CustomActionEvent;
import com.nornera.android.location.visits.SdkRegistry;

/**
 * Receives the boot broadcast and the SDK's alarm, geofence and activity intents, and posts each
 * on the event bus as a {@link CustomActionEvent} with the intent's action and extras.
 */
public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action are dropped. An event is posted only when the SDK runs.
        if (intent.getAction() != null && startSdk(context)) {
            SdkRegistry.getEventBus().post(new CustomActionEvent(intent.getAction(), intent.getExtras()));
        }
    }

    /**
     * Starts the SDK with the options it was last started with, when it is not running yet.
     *
     * @return true when the SDK runs.
     */
    static boolean startSdk(Context context) {
        // Starting with the stored options means a receiver woken after a process restart runs as
        // the app last configured it.
        if (!SdkRegistry.isRegistered()) {
            InLoco.init(context, InLocoOptions.getInstance(context));
        }
        // Checked again, because init can leave the SDK unregistered.
        return SdkRegistry.isRegistered();
    }
}
