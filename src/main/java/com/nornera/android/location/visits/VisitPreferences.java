package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.Preferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * What the visit services keep across restarts: the last moving state, the last predictor
 * geofence radius, the predictor alarms' history (wall-clock times) and the origin of the
 * alarm scheduled last, and the location samples of the visit matching (as ScanDataJson).
 */
public class VisitPreferences
{

    private static final String LAST_STATE = "last_state";
    private static final String LAST_RADIUS_SIZE = "last_radius_size";
    private static final String ALARM_QUEUE = "alarm_queue";
    private static final String LAST_ALARM_ORIGIN = "last_alarm_origin";
    private static final String ENVIRONMENT = "environment_fingerprints";
    private static final String NOISY = "noisy_fingerprint";

    private final Context context;

    public VisitPreferences(Context context)
    {
        this.context = context;
    }

    public int getLastState()
    {
        return open().getInt(LAST_STATE, 0);
    }

    public void setLastState(int state)
    {
        open().putInt(LAST_STATE, state).commit();
    }

    public Collection<LocationSample> getEnvironmentFingerprints()
    {
        return readSamples(ENVIRONMENT);
    }

    public void setEnvironmentFingerprints(Collection<LocationSample> samples)
    {
        writeSamples(ENVIRONMENT, samples);
    }

    public LocationSample getNoisyFingerprint()
    {
        List<LocationSample> samples = readSamples(NOISY);
        return samples.isEmpty() ? null : samples.get(0);
    }

    public void setNoisyFingerprint(LocationSample sample)
    {
        writeSamples(NOISY, sample != null ? Collections.singletonList(sample) : Collections.<LocationSample>emptyList());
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

    /**
     * The samples kept under the key; none when nothing is kept or it cannot be read.
     */
    private List<LocationSample> readSamples(String key)
    {
        List<LocationSample> samples = new ArrayList<>();
        String json = open().getString(key);
        try
        {
            JSONArray array = new JSONArray(json != null ? json : "[]");
            for (int i = 0; i < array.length(); i++)
            {
                samples.add(new ScanDataJson(array.getJSONObject(i)).toModel());
            }
        }
        catch (JSONException | ConfigParseException e)
        {
            samples.clear();
        }
        return samples;
    }

    private void writeSamples(String key, Collection<LocationSample> samples)
    {
        JSONArray array = new JSONArray();
        try
        {
            for (LocationSample sample : samples)
            {
                array.put(new ScanDataJson(sample).parseToJSON());
            }
        }
        catch (ConfigParseException e)
        {
            throw new IllegalStateException(e);
        }
        open().putString(key, array.toString()).commit();
    }

    private Preferences.Editor open()
    {
        return Preferences.with(context).open("com.nornera.android.location.visits.VisitPreferences");
    }
}
