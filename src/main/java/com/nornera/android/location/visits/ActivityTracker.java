package com.nornera.android.location.visits;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Watches the phone's Wi-Fi.
 */
public class ActivityTracker extends WifiDataProvider
{

    private final Context context;

    public ActivityTracker(Context context)
    {
        super(context);
        this.context = context;
    }

    /**
     * The access point the phone is connected to, or null when it is connected to none.
     */
    public WifiConnection getCurrentConnection()
    {
        // The Wi-Fi service is taken from the application context, not from the context passed in.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        // Android reports network id -1 when the phone is associated with no network, so a
        // non-null WifiInfo alone does not mean a connection.
        if (wifiInfo == null || wifiInfo.getNetworkId() == -1)
        {
            return null;
        }
        return WifiConnection.fromWifiInfo(wifiInfo);
    }

    /**
     * Wi-Fi can see access points: it is on, or it scans while off.
     */
    public boolean areWifiSensorsOk()
    {
        // Either setting is enough, because scanning while Wi-Fi is off still sees access points.
        return isWifiEnabled() || isScanAlwaysAvailable();
    }
}
