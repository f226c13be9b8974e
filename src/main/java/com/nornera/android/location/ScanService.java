package com.nornera.android.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.nornera.android.location.visits.ScanTrigger;

/**
 * Starts the Wi-Fi scan that ScanTrigger asks for from a service, and broadcasts that the service
 * started and stopped. The results reach the SDK through the system's scan-results broadcast.
 */
public class ScanService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a null intent, only stops the service.
        if (intent != null && "com.nornera.android.6T201287QG4NYM8489DO".equals(intent.getAction())) {
            ScanTrigger.ServiceStateBroadcasts.sendStarted(this);
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // The result of startScan is ignored. sendStopped follows at once, and the scan
                // goes on without the service.
                wifiManager.startScan();
            }
            ScanTrigger.ServiceStateBroadcasts.sendStopped(this);
        }
        // stopSelf(startId) stops the service only when this is its latest start.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
