/*
 * Turns scan requests into ScanService intents and announces service start and stop as broadcasts,
 * all through one shared instance. Scan intents are launched through the location hub from
 * SdkRegistry, not directly through the Context. The state broadcasts go out with
 * Context.sendBroadcast carrying only an action. The static nested classes ScanActions and
 * ServiceStateBroadcasts forward to getInstance(), so callers need no reference to the instance.
 */
package com.nornera.android.location.visits;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.annotations.SingletonInstance;
import com.nornera.android.location.ScanService;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Sends intents to the ScanService and broadcasts
 * the service state changes.
 */
public class ScanTrigger
{

    @SingletonInstance
    private static AtomicReference<ScanTrigger> instance = new AtomicReference<>();

    @VisibleForTesting
    public static ScanTrigger getInstance()
    {
        // Lazy creation without locking: racing threads may each build a ScanTrigger, but
        // compareAndSet stores only the first, and every caller returns the stored one.
        ScanTrigger launcher = instance.get();
        if (launcher == null)
        {
            instance.compareAndSet(null, new ScanTrigger());
            launcher = instance.get();
        }
        return launcher;
    }

    private void sendServiceStarted(Context context)
    {
        // No component or package is set, so delivery depends on which receivers match the action.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nornera.android.location.service_started");
        context.sendBroadcast(broadcastIntent);
    }

    private void sendServiceStopped(Context context)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nornera.android.location.service_stopped");
        context.sendBroadcast(broadcastIntent);
    }

    @VisibleForTesting
    public void sendScanIntent(Context context)
    {
        Intent intent = new Intent(context, ScanService.class);
        intent.setAction("com.nornera.android.6T201287QG4NYM8489DO");
        SdkRegistry.getLocationHubInstance().startService(context, intent);
    }

    @VisibleForTesting
    public void sendScanIntentWithExtra(Context context, String value)
    {
        Intent intent = new Intent(context, ScanService.class);
        intent.setAction("com.nornera.android.GVAWFFKB1OKC96ERUP83");
        // Targets the same service as sendScanIntent but with a different action, attaching value
        // as a string extra; a null value is stored as a null extra.
        intent.putExtra("com.nornera.android.88X1REHONT0JCNNXQ3F2", value);
        SdkRegistry.getLocationHubInstance().startService(context, intent);
    }

    public static class ScanActions
    {

        public static void sendScanIntent(Context context)
        {
            getInstance().sendScanIntent(context);
        }

        public static void sendScanIntentWithExtra(Context context, String value)
        {
            getInstance().sendScanIntentWithExtra(context, value);
        }
    }

    public static class ServiceStateBroadcasts
    {

        public static void sendStarted(Context context)
        {
            getInstance().sendServiceStarted(context);
        }

        public static void sendStopped(Context context)
        {
            getInstance().sendServiceStopped(context);
        }
    }

}
