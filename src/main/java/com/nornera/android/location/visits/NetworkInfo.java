package com.nornera.android.location.visits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.nornera.android.location.InLoco;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches the phone's network connection. On each change it tells its listeners, on their
 * handlers, whether the user's privacy consent lets the network be reported.
 */
public class NetworkInfo
{

    private final Context context;

    /**
     * Keyed by listener, so one listener has at most one registered receiver.
     */
    private final Map<PrivacyConsentListener, BroadcastReceiver> receivers = new HashMap<>();

    public NetworkInfo(Context context)
    {
        this.context = context;
    }

    public synchronized void addListener(final PrivacyConsentListener listener, Handler handler)
    {
        // Removing first means adding a listener again replaces its receiver and handler, so it is
        // not told twice for each change.
        removeListener(listener);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The intent's content is not read: every connectivity broadcast, whatever
                // changed, reports the current consent.
                listener.onConsentChanged(InLoco.hasGivenPrivacyConsent(context));
            }
        };
        receivers.put(listener, receiver);
        // onReceive runs on the handler's thread, or on the main thread when handler is null.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, handler);
    }

    public synchronized void removeListener(PrivacyConsentListener listener)
    {
        // Removing a listener that was never added does nothing.
        BroadcastReceiver receiver = receivers.remove(listener);
        if (receiver != null)
        {
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * The active connection: Wi-Fi (type 2), mobile with the SIM operator (3), or any other (1);
     * type 1 in state disconnected when there is none, and null without a connectivity service.
     */
    public CellSnapshotRequest getCurrentRequest()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
        {
            return null;
        }
        android.net.NetworkInfo active = manager.getActiveNetworkInfo();
        if (active == null)
        {
            // No active network reports type 1 with the DISCONNECTED state.
            return new CellSnapshotRequest(1, android.net.NetworkInfo.State.DISCONNECTED.ordinal(), null);
        }
        // The state is sent as the ordinal of NetworkInfo.State, so it must be read back with the
        // same enum order.
        int state = active.getState().ordinal();
        if (active.getType() == ConnectivityManager.TYPE_WIFI)
        {
            return new CellSnapshotRequest(2, state, null);
        }
        if (active.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator is null when there is no telephony service.
            return new CellSnapshotRequest(3, state, telephony != null ? telephony.getSimOperator() : null);
        }
        return new CellSnapshotRequest(1, state, null);
    }
}
