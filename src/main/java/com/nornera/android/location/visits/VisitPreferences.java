package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.private_.Preferences;

import java.util.PriorityQueue;
import java.util.Queue;

/**
 * What the visit services keep across restarts: the last moving state, the last predictor
 * geofence radius, and the predictor alarms' history (wall-clock times) and the origin of the
 * alarm scheduled last.
 */
public class VisitPreferences
{

    private static final String LAST_STATE = "last_state";
    private static final String LAST_RADIUS_SIZE = "last_radius_size";
    private static final String ALARM_QUEUE = "alarm_queue";
    private static final String LAST_ALARM_ORIGIN = "last_alarm_origin";

    private final Context context;

    public VisitPreferences(Context context)
    {
        this.context = context;
    }

    public int getLastState()
    {
        return open().getInt(LAST_STATE, 0);
    }

    public float getLastRadiusSize()
    {
        return Float.intBitsToFloat(open().getInt(LAST_RADIUS_SIZE, 0));
    }

    public void setLastRadiusSize(float radius)
    {
        open().putInt(LAST_RADIUS_SIZE, Float.floatToIntBits(radius)).commit();
    }

    /**
     * The alarm times, oldest at the head.
     */
    public Queue<Long> getAlarmQueue()
    {
        Queue<Long> queue = new PriorityQueue<>();
        String times = open().getString(ALARM_QUEUE);
        if (times != null && !times.isEmpty())
        {
            for (String time : times.split(","))
            {
                queue.add(Long.parseLong(time));
            }
        }
        return queue;
    }

    public void setAlarmQueue(Queue<Long> queue)
    {
        StringBuilder times = new StringBuilder();
        for (Long time : queue)
        {
            times.append(times.length() > 0 ? "," : "").append(time);
        }
        open().putString(ALARM_QUEUE, times.toString()).commit();
    }

    public void clearAlarmQueue()
    {
        open().remove(ALARM_QUEUE).commit();
    }

    public String getLastAlarmOrigin()
    {
        return open().getString(LAST_ALARM_ORIGIN);
    }

    public void setLastAlarmOrigin(String origin)
    {
        open().putString(LAST_ALARM_ORIGIN, origin).commit();
    }

    public void clearLastAlarmOrigin()
    {
        open().remove(LAST_ALARM_ORIGIN).commit();
    }

    private Preferences.Editor open()
    {
        return Preferences.with(context).open("com.nornera.android.location.visits.VisitPreferences");
    }
}
