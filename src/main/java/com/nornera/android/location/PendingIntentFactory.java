package com.nornera.android.location;

import android.app.PendingIntent;
import android.content.Context;

/**
 * The PendingIntents that Google Play services fires to {@link LocationReceiver}. They stay
 * mutable, because Play services adds its result to the intent.
 */
public final class PendingIntentFactory {

    private PendingIntentFactory() {
    }

    public static PendingIntent createGeofencePendingIntent(Context context) {
        return create(context, "com.nornera.android.OA2HSMW8HPZXK5Q6RNIW");
    }

    public static PendingIntent createActivityPendingIntent(Context context) {
        return create(context, "com.nornera.android.R5QZEM0C1IBORY9IJJVG");
    }

    public static PendingIntent createTransitionPendingIntent(Context context) {
        return create(context, "com.nornera.android.NMBCO7ZCAZ8N7NFA0B9D");
    }

    private static PendingIntent create(Context context, String action) {
        // All three use request code 0 but differ by action, so they stay separate PendingIntents.
        // FLAG_UPDATE_CURRENT reuses the existing one for the same action.
        return PendingIntent.getBroadcast(context, 0,
                IntentComponent.forAction(action).setClass(context, LocationReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
