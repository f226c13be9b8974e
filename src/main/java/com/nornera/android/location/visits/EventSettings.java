package com.nornera.android.location.visits;

import com.nornera.android.core.private_.EventDatabase;

/**
 * Applies the analytics config's event settings to the analytics queue.
 */
public class EventSettings
{

    private final ConfigProvider configProvider;

    private final EventDatabase database;

    public EventSettings(ConfigProvider configProvider, EventDatabase database)
    {
        this.configProvider = configProvider;
        this.database = database;
    }

    /**
     * Gives the queue the events grouped by priority, which decide what a trim deletes first.
     */
    public void load()
    {
        // The groups come from the config as it is when load() runs, so call it again after the
        // config changes.
        database.setEventTypeGroups(configProvider.getAnalyticsConfig().getEventNamesByPriority());
    }
}
