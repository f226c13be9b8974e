package com.nornera.android.location.visits;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nornera.android.core.private_.AlarmController;
import com.nornera.android.core.private_.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the location services on the event bus, and starts the Android service that keeps them
 * alive.
 */
public class LocationHub
{

    private final Context context;

    private final EventBus eventBus;

    private final List<BaseLocationService> services;

    private final ConfigProvider configProvider;

    private final LocationScheduler dailyScheduler;

    private boolean running;

    public LocationHub(Context context, EventBus eventBus, List<BaseLocationService> services,
            ConfigProvider configProvider)
    {
        this.context = context;
        this.eventBus = eventBus;
        this.services = services;
        this.configProvider = configProvider;
        // The scheduler is built here rather than passed in, with its own AlarmController on the
        // hub's context.
        this.dailyScheduler = new DailyLocationScheduler(context, new AlarmController(context));
    }

    /**
     * Registers the hub's services on the bus and posts them the StartEvent that runs their
     * onStart, then the ResumeEvent that runs their onResume; while they run, only the latter.
     */
    public synchronized void start()
    {
        if (!running)
        {
            List<ListenerAdapter<StartEvent>> listeners = new ArrayList<>();
            for (BaseLocationService service : services)
            {
                service.register();
                listeners.add(service.onStartListener);
            }
            // This flag keeps register() and onStart to the first start after construction or
            // after a stop; repeated calls skip the whole block.
            running = true;
            eventBus.postTo(new StartEvent(), listeners);
        }
        List<ListenerAdapter<ResumeEvent>> listeners = new ArrayList<>();
        for (BaseLocationService service : services)
        {
            listeners.add(service.onResumeListener);
        }
        // The ResumeEvent goes out on every call, also when already running, so start() doubles as
        // a resume.
        eventBus.postTo(new ResumeEvent(), listeners);
    }

    /**
     * Posts the hub's services the StopEvent that runs their onStop.
     */
    public synchronized void stop()
    {
        if (!running)
        {
            return;
        }
        List<ListenerAdapter<StopEvent>> listeners = new ArrayList<>();
        for (BaseLocationService service : services)
        {
            listeners.add(service.onStopListener);
        }
        // The flag is cleared before the post, so the next start() takes the full path again:
        // register() and onStart, then onResume.
        running = false;
        eventBus.postTo(new StopEvent(), listeners);
    }

    /**
     * Starts the location service: through JobScheduler when the config asks for it and the
     * device has it, or as a plain service otherwise; and arms the daily alarm that starts the SDK
     * again.
     */
    public void requestUpdates()
    {
        // The JobScheduler path needs both the config flag and API 26 (O). Below that the plain
        // service is used, whatever the config says.
        ServiceController controller = configProvider.getServiceSettings().isJobSchedulerEnabled()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new LocationJobServiceController()
                : new LocationServiceController();
        controller.start(context);
        // The daily alarm is armed on every call, whichever controller started the service.
        dailyScheduler.schedule();
    }

    public void startService(Context context, Intent intent)
    {
        // This uses the context passed in, not the one the hub was built with.
        context.startService(intent);
    }

    public boolean isRunning()
    {
        return running;
    }
}
