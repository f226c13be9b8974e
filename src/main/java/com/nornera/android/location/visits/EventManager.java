package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.log.ErrorLogger;
import com.nornera.android.core.log.LogConfig;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.AnalyticsConfig;
import com.nornera.android.core.private_.DatabaseManager;
import com.nornera.android.core.private_.Endpoint;
import com.nornera.android.core.private_.ErrorCallback;
import com.nornera.android.core.private_.EventDatabase;
import com.nornera.android.core.private_.EventEntry;
import com.nornera.android.core.private_.Preferences;
import com.nornera.android.core.private_.TaskAction;
import com.nornera.android.core.private_.TaskCallable;
import com.nornera.android.core.private_.TaskManager;
import com.nornera.android.core.private_.ThreadPools;
import com.nornera.android.core.private_.TimeProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The analytics queue. Each recorded event goes into an {@link EventDatabase} when the
 * {@link AnalyticsConfig} lets it (analytics and the event enabled, or the event forced); a
 * real-time event is sent at once, the others every transmission interval from start() on. What
 * the analytics endpoint took is deleted from the queue.
 */
public class EventManager
{

    private static final String TAG = Logger.getTag(EventManager.class);

    /**
     * This preference key holds the time of the last send in milliseconds. start() sets it on the
     * first run.
     */
    private static final String LAST_SEND = "last_send";

    private final ConfigProvider configProvider;

    private final ErrorLogger logger;

    private final String appId;

    private final Endpoint endpoint;

    private final Preferences.Editor storage;

    private final EventDatabase database;

    private final ErrorCallback errors = new ErrorCallback()
    {
        @Override
        public void onError(Throwable throwable)
        {
            logger.logError(TAG, throwable, LocationModules.ANALYTICS_MODULE);
        }
    };

    /**
     * Kept here because the database holds its error handler by a weak reference.
     */
    private final Thread.UncaughtExceptionHandler databaseErrors = new Thread.UncaughtExceptionHandler()
    {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable)
        {
            errors.onError(throwable);
        }
    };

    public EventManager(Context context, ConfigProvider configProvider, ErrorLogger logger, String appId)
    {
        // The log config names the storage used for both the preferences and the event database.
        LogConfig logConfig = LocationLogConfigs.createAnalyticsLogConfig();
        AnalyticsConfig settings = configProvider.getAnalyticsConfig();
        this.configProvider = configProvider;
        this.logger = logger;
        this.appId = appId;
        this.endpoint = logConfig.getEndpoint();
        this.storage = Preferences.with(context).open(logConfig.getStorageName());
        // The row and size limits are read only here, so a later config change does not resize
        // this queue.
        this.database = new EventDatabase.ConfigBuilder()
                .setDatabase(new DatabaseManager(context, logConfig.getStorageName(), null, 1, databaseErrors))
                .setMaxEntries(settings.getMaxDatabaseRows())
                .setMaxSize(settings.getMaxFileSize())
                .build();
    }

    EventDatabase getDatabase()
    {
        return database;
    }

    /**
     * Sends the queue once the last send is a transmission interval old (the first start counts as
     * a send), and then again after each interval.
     */
    public void start()
    {
        long now = TimeProvider.SYSTEM.currentTimeMillis();
        // The first start counts as a send, so the first batch waits a full interval instead of
        // going at once.
        if (!storage.contains(LAST_SEND))
        {
            storage.putLong(LAST_SEND, now).apply();
        }
        // For example, with the last send at 10 000, an interval of 3 600 000 and now at 3 000
        // 000, the wait is 610 000 ms. An overdue send waits 0.
        schedule(Math.max(0, storage.getLong(LAST_SEND, now) + configProvider.getAnalyticsConfig().getTransmissionInterval() - now));
    }

    private void schedule(long delay)
    {
        TaskManager.newTask()
                .executeOn(ThreadPools.timerThread())
                .withDelay(delay)
                .withAction(new TaskAction()
                {
                    @Override
                    public void run()
                    {
                        // The send only gets queued on the background pool, so the timer thread is
                        // not held up, and a failing send goes to the error callback without
                        // stopping the timer.
                        inBackground(new TaskCallable<Void>()
                        {
                            @Override
                            public Void call() throws Throwable
                            {
                                send();
                                return null;
                            }
                        });
                        // The next run is scheduled whatever the send's outcome, with the interval
                        // read again from the current config.
                        schedule(configProvider.getAnalyticsConfig().getTransmissionInterval());
                    }
                })
                .start();
    }

    /**
     * Queues the event under its type, on a background thread.
     */
    public void record(final String type, final Map<String, Serializable> values)
    {
        final AnalyticsConfig settings = configProvider.getAnalyticsConfig();
        // A forced event passes even with analytics disabled. Any other event needs both analytics
        // and its own type enabled.
        if (!settings.isForcedEvent(type) && !(settings.isEnabled() && settings.isEventEnabled(type)))
        {
            return;
        }
        // The time is taken when record is called, not when the background write runs.
        final long timestamp = TimeProvider.SYSTEM.currentTimeMillis();
        inBackground(new TaskCallable<Void>()
        {
            @Override
            public Void call() throws Throwable
            {
                // 2: stored, and the queue is at its limits.
                if (database.add(new EventEntry(timestamp, values, type)) == 2)
                {
                    // The trim drops events by the priority groups that EventSettings gave the
                    // database.
                    database.trim();
                }
                if (settings.isRealTimeEvent(type))
                {
                    // A real-time event flushes the whole queue, not just itself.
                    send();
                }
                return null;
            }
        });
    }

    private void inBackground(TaskCallable<Void> work)
    {
        TaskManager.newTask()
                .executeOn(ThreadPools.background())
                .withCallable(work)
                .addErrorCallback(errors)
                .start();
    }

    /**
     * Sends the queued events, oldest first, in requests of at most the maximum request size (a
     * larger event goes alone), and deletes each request's events once the endpoint took them. A
     * request that fails ends the send; its events and the later ones stay queued.
     */
    synchronized void send() throws JSONException
    {
        // send is synchronized, so the timer send and real-time sends never run at once over the
        // same rows.
        List<EventEntry> events = database.getEvents(true);
        long maxRequestSize = configProvider.getAnalyticsConfig().getMaxRequestSize();
        StringBuilder batch = new StringBuilder();
        List<String> ids = new ArrayList<>();
        // A null list is a read error, which the database has already handled.
        for (int i = 0; events != null && i < events.size(); i++)
        {
            EventEntry event = events.get(i);
            String json = new JSONObject()
                    .put("event_type", event.getEventType())
                    .put("timestamp", event.getTimestamp())
                    .put("event_values", new JSONObject(event.getEventValues()))
                    .toString();
            // The batch is posted before it would pass the limit. An empty batch always takes the
            // event, so an event larger than the limit goes alone. For example, with a limit of
            // 1000, a batch of 900 and an event of 200, the 900 are posted first.
            if (!ids.isEmpty() && batch.length() + json.length() > maxRequestSize && !post(batch, ids))
            {
                return;
            }
            // The comma joins the objects into the body of the events array.
            batch.append(ids.isEmpty() ? "" : ",").append(json);
            // The row ids are deleted only once their batch has been posted.
            ids.add(String.valueOf(event.getRowId()));
        }
        // An empty queue also counts as a send and moves the last send time on.
        if (ids.isEmpty() || post(batch, ids))
        {
            storage.putLong(LAST_SEND, TimeProvider.SYSTEM.currentTimeMillis()).apply();
        }
    }

    /**
     * Posts the batch and deletes its events, then empties it; false, with nothing changed, when
     * the endpoint did not take it.
     */
    private boolean post(StringBuilder batch, List<String> ids)
    {
        try
        {
            // Only appId needs quoting, because the batch is already JSON. The body is
            // {"app_id":"…","events":[…]}.
            endpoint.post("{\"app_id\":" + JSONObject.quote(appId) + ",\"events\":[" + batch + "]}");
        }
        catch (IOException e)
        {
            // Only an IOException counts as not taken. The batch and ids are left as they were,
            // and any other exception propagates out of send.
            return false;
        }
        // Events are deleted only after the post returned, so a failed post loses none.
        database.deleteByIds(ids);
        // Both are emptied so the caller can keep appending to the same batch and id list.
        batch.setLength(0);
        ids.clear();
        return true;
    }
}
