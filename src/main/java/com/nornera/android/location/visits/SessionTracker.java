package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.private_.Preferences;
import com.nornera.android.core.private_.TimeProvider;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports the sessions in which the SDK may wake up in the background: the start of one, and its
 * end with its length. A session lasts across restarts, so its start time is stored.
 */
public class SessionTracker
{

    private static final String SESSION_START = "session_start";

    private final Preferences.Editor storage;

    private final EventManager eventManager;

    public SessionTracker(Context context, EventManager eventManager)
    {
        this.storage = Preferences.with(context).open("NorneRaLocationSession");
        this.eventManager = eventManager;
    }

    /**
     * Starts a session unless one is running.
     */
    public void start()
    {
        if (!storage.contains(SESSION_START))
        {
            long now = TimeProvider.SYSTEM.currentTimeMillis();
            storage.putLong(SESSION_START, now).commit();
            record("started", now);
        }
    }

    /**
     * Ends the running session, if any.
     */
    public void stop()
    {
        if (storage.contains(SESSION_START))
        {
            long start = storage.getLong(SESSION_START, 0);
            storage.remove(SESSION_START).commit();
            record("stopped", start);
        }
    }

    private void record(String state, long start)
    {
        Map<String, Serializable> session = new HashMap<>();
        session.put("session_state", state);
        session.put("session_start_ts", start);
        session.put("session_duration", TimeProvider.SYSTEM.currentTimeMillis() - start);
        eventManager.record("user_session_event", session);
    }
}
