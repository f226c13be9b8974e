package com.nornera.android.location;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.nornera.android.location.visits.SdkRegistry;

/**
 * Keeps the process, and with it the SDK, running for the configured idle lifespan after each
 * start. LocationServiceController starts it, in the foreground when a plain start is refused.
 */
public class LocationService extends Service {

    /**
     * Creating the channel again with the same id on each foreground start does not add a second
     * channel.
     */
    private static final String CHANNEL_ID = "com.nornera.android.location";

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Only a start that carries this extra set to true enters the foreground.
        if (intent != null && intent.getBooleanExtra("com.nornera.android.YSVTR97ZBHO72JCGQ8RQ", false)) {
            startInForeground();
        }
        // A later start replaces startId, so only the last start's timer stops the service.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        }, getIdleLifespan(this));
        // The system does not recreate the service after killing the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops the stop timers that are still pending for a service that has already been
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the SDK when it is not running.
     *
     * @return how long the service stays after a start; 0 when the SDK did not start.
     */
    static long getIdleLifespan(Context context) {
        // With 0, the stop timer fires right away.
        return LocationReceiver.startSdk(context)
                ? SdkRegistry.getConfigProviderInstance().getServiceSettings().getIdleServiceLifespan()
                : 0;
    }

    /**
     * Only a start through startForegroundService, from API 26, asks for the foreground.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void startInForeground() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel must exist before startForeground can use it. Low importance means the
        // notification makes no sound.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .build();
        // startForeground requires a nonzero id.
        startForeground(1, notification);
    }
}
