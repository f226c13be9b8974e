package com.nornera.android.location.visits;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.nornera.android.core.util.Validator;
import com.nornera.android.location.InLocoOptions;
import com.nornera.android.location.LocationService;

/**
 * Runs LocationService as a started service, falling back to the foreground when a background
 * start is refused.
 */
public class LocationServiceController implements ServiceController
{

    /**
     * Starts the LocationService
     */
    @Override
    public void start(@NonNull Context context)
    {
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction("com.nornera.android.location.35P9UYOU7RMPTCR0VX7B");
        startServiceCompat(context, intent);
    }

    /**
     * Stops the LocationService
     */
    @Override
    public void stop(@NonNull Context context)
    {
        Intent intent = new Intent(context, LocationService.class);
        context.stopService(intent);
    }

    /**
     * A foreground start is allowed only on API 26 or later, with the stored config's foreground
     * service flag on, and with both the foreground service and background wakeup options on.
     */
    private boolean canStartForeground(Context context)
    {
        InLocoOptions options = InLocoOptions.getInstance(context);
        return Validator.isAboveOrEqualsAndroid26()
                && LocationConfigHandler.isForegroundServiceEnabled(context)
                && options.isForegroundServiceEnabled()
                && options.isBackgroundWakeupEnabled();
    }

    /**
     * startForegroundService exists only from API 26, which canStartForeground checks before it is
     * called.
     */
    @SuppressLint("NewApi")
    private void startServiceCompat(Context context, Intent intent)
    {
        try
        {
            // The extra tells the service whether it was started in the foreground; it is false
            // for a plain start.
            intent.putExtra("com.nornera.android.YSVTR97ZBHO72JCGQ8RQ", false);
            context.startService(intent);
        }
        catch (IllegalStateException exception)
        {
            // startService throws IllegalStateException when background starts are not allowed. If
            // the foreground is not allowed either, the service is simply not started and the
            // exception is dropped.
            if (canStartForeground(context))
            {
                // if not possible, try to start the service on the foreground mode if allowed
                intent.putExtra("com.nornera.android.YSVTR97ZBHO72JCGQ8RQ", true);
                context.startForegroundService(intent);
            }
        }
    }
}
