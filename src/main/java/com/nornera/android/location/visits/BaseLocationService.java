package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.UncaughtExceptionEvent;

/**
 * Base class for location services. Registers the service on the event bus and handles its
 * start, stop, pause and resume lifecycle.
 */
public abstract class BaseLocationService implements Thread.UncaughtExceptionHandler
{

    /**
     * This service is not in running state, and is not ready to handle events.
     */
    public static final int STATE_NONE = 0;

    /**
     * This service is registered and waiting for the start event.
     */
    public static final int STATE_WAITING = 1;

    /**
     * This service is in running state, and is ready to handle events.
     */
    public static final int STATE_RUNNING = 2;

    /**
     * This service was stopped, and is not running anymore.
     */
    public static final int STATE_STOP = 3;

    /**
     * This service was unregistered from the event bus.
     */
    public static final int STATE_UNREGISTER = 4;

    protected EventBus eventBus;

    /**
     * Written on the event bus tasks and by register and unregister, and not synchronized.
     */
    public int state;

    protected ListenerAdapter<StartEvent> onStartListener;

    protected ListenerAdapter<StopEvent> onStopListener;

    private ListenerAdapter<PauseEvent> onPauseListener;

    protected ListenerAdapter<ResumeEvent> onResumeListener;

    /**
     * Create an instance of {@link BaseLocationService}.
     *
     * @param eventBus used to post events and to register the lifecycle listeners.
     */
    public BaseLocationService(EventBus eventBus)
    {
        this.eventBus = eventBus;
        this.state = STATE_NONE;
        this.onStartListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleStart((StartEvent) event);
            }

            public void handleStart(StartEvent event)
            {
                // The state change and onStart run on the service's queue, in order with the other
                // tasks it posts.
                eventBus.enqueue(getServiceName(), LocationModules.LOCATION_MODULE, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Set before onStart so tasks from runIfRunning queued during onStart
                        // still run.
                        state = STATE_RUNNING;
                        onStart();
                        eventBus.post(new ServiceRunningEvent());
                    }
                });
            }
        });
        this.onStopListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleStop((StopEvent) event);
            }

            public void handleStop(StopEvent event)
            {
                eventBus.enqueue(getServiceName(), LocationModules.LOCATION_MODULE, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // onStop runs while the state still counts as running, so runIfRunning
                        // tasks queued during it still go ahead.
                        onStop();
                        state = STATE_STOP;
                    }
                });
            }
        });
        this.onPauseListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handlePause((PauseEvent) event);
            }

            public void handlePause(PauseEvent event)
            {
                eventBus.enqueue(getServiceName(), LocationModules.LOCATION_MODULE, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onPause();
                    }
                });
            }
        });
        this.onResumeListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleResume((ResumeEvent) event);
            }

            public void handleResume(ResumeEvent event)
            {
                eventBus.enqueue(getServiceName(), LocationModules.LOCATION_MODULE, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onResume();
                    }
                });
            }
        });
    }

    public boolean isRunning()
    {
        // A waiting service counts as running, so it gets events and errors before it starts.
        return state == STATE_RUNNING || state == STATE_WAITING;
    }

    protected boolean isReady()
    {
        return state == STATE_WAITING;
    }

    public boolean isStopped()
    {
        return state == STATE_STOP;
    }

    /**
     * Register service for lifecycle events
     */
    public void register(){
        eventBus.subscribe(StartEvent.class, onStartListener);
        eventBus.subscribe(StopEvent.class, onStopListener);
        eventBus.subscribe(PauseEvent.class, onPauseListener);
        eventBus.subscribe(ResumeEvent.class, onResumeListener);
        // Set only after all four listeners are registered.
        state = STATE_WAITING;
    }

    /**
     * Unregister service from lifecycle events
     */
    public void unregister(){
        eventBus.unsubscribe(StartEvent.class, onStartListener);
        eventBus.unsubscribe(StopEvent.class, onStopListener);
        eventBus.unsubscribe(PauseEvent.class, onPauseListener);
        eventBus.unsubscribe(ResumeEvent.class, onResumeListener);
        state = STATE_UNREGISTER;
        // The terminated event is posted after the state is set, so listeners see
        // STATE_UNREGISTER.
        eventBus.post(new ServiceTerminatedEvent());
    }

    /**
     * Gets the service name
     *
     * @return service name
     */
    public String getServiceName()
    {
        // Also used as the queue name, so two services of the same class share a name.
        return getClass().getSimpleName();
    }

    /**
     * Run posted actions when the service is active, checking the state on running thread
     *
     * @param task to run.
     */
    public void runIfRunning(@NonNull final Runnable task){
        eventBus.enqueue(getServiceName(), LocationModules.LOCATION_MODULE, new Runnable()
        {
            @Override
            public void run()
            {
                // The state is checked when the task runs, not when it is queued.
                if (isRunning())
                {
                    task.run();
                }
            }
        });
    }

    protected void postTask(@NonNull Runnable task)
    {
        eventBus.enqueue(getServiceName(), LocationModules.LOCATION_MODULE, task);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // Reports the thread running this handler, not the thread passed in.
        eventBus.post(new UncaughtExceptionEvent(Thread.currentThread(), e, LocationModules.LOCATION_MODULE));
    }

    /**
     * Called when a resume event is received
     */
    public void onResume() {}

    /**
     * Called when the service starts
     */
    public abstract void onStart();

    /**
     * Called when the service stops
     */
    public abstract void onStop();

    /**
     * Called when a pause event is received
     */
    public abstract void onPause();
}
