package com.nornera.android.core.private_;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.net.URISyntaxException;

/**
 * Schedules and cancels the SDK's alarms through AlarmManager; each alarm broadcasts its request's
 * intent to the request's receiver. The intent is kept under the alarm id, so that cancel finds
 * the alarm also after the process restarts.
 */
public class AlarmController {

    private static final String PREFERENCES = "com.nornera.android.core.alarms";

    private final Context context;

    public AlarmController(Context context) {
        this.context = context;
    }

    /**
     * Replaces the alarm with the same id. It fires after the delay, then repeats at the interval
     * when there is one, or else fires anywhere in the window when there is one.
     */
    public void schedule(AlarmRequest request) {
        // Made explicit for the receiver; this same intent is stored and used for the
        // PendingIntent, so cancel can rebuild a matching one.
        Intent intent = new Intent(request.getIntent()).setClass(context, request.getReceiver());
        // Stored under the id as a string, before the alarm is set.
        getPreferences().edit().putString(String.valueOf(request.getId()), intent.toUri(0)).apply();
        // The id is the request code; FLAG_UPDATE_CURRENT replaces the extras of a PendingIntent
        // matching the same id and intent.
        PendingIntent operation = PendingIntent.getBroadcast(context, request.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Type 1 does not wake the device; every other value does.
        int type = request.getType() == 1 ? AlarmManager.ELAPSED_REALTIME : AlarmManager.ELAPSED_REALTIME_WAKEUP;
        // Elapsed realtime ignores wall-clock changes and counts time asleep; a 60000 delay fires
        // a minute from now.
        long triggerAt = SystemClock.elapsedRealtime() + request.getDelay();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The interval wins when both an interval and a window are set.
        if (request.getInterval() > 0) {
            alarmManager.setInexactRepeating(type, triggerAt, request.getInterval(), operation);
        } else if (request.getWindow() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setWindow(type, triggerAt, request.getWindow(), operation);
        } else {
            alarmManager.set(type, triggerAt, operation);
        }
    }

    /**
     * Cancels the alarm with this id, if one was scheduled.
     */
    public void cancel(int id) {
        SharedPreferences preferences = getPreferences();
        String uri = preferences.getString(String.valueOf(id), null);
        if (uri == null) {
            return;
        }
        // Forgotten before cancelling, so even a uri that fails to parse is removed.
        preferences.edit().remove(String.valueOf(id)).apply();
        try {
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling
            // never creates one.
            PendingIntent operation = PendingIntent.getBroadcast(context, id, Intent.parseUri(uri, 0),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (operation != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
                // Cancelled too, so a later FLAG_NO_CREATE lookup finds nothing left.
                operation.cancel();
            }
        } catch (URISyntaxException e) {
            // The uri was written by schedule, so it parses.
        }
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
