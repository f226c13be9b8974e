package com.nornera.android.location.visits;

import com.nornera.android.core.private_.ErrorEvent;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventHandler;

import java.lang.ref.WeakReference;

/**
 * Internal event listener for service events. Events and errors are only forwarded while the
 * referenced service is still alive and running.
 *
 * @param <T> the event type.
 */
public abstract class ServiceEventListener<T extends Event>
        implements EventHandler
{

    /**
     * A weak reference so this listener, held by the event bus, does not keep the service alive.
     */
    WeakReference<BaseLocationService> serviceRef;

    @Override
    public void handleError(ErrorEvent event)
    {
        // The cast fails for any ErrorEvent that is not a ServiceError.
        notifyError((ServiceError) event);
    }

    /**
     * Create a new instance of ServiceEventListener
     *
     * @param service to be notified,
     *                and use of executor.
     */
    public ServiceEventListener(BaseLocationService service)
    {
        this.serviceRef = new WeakReference<>(service);
    }

    /**
     * Forwards the event to {@link #onEvent} when the service referenced by
     * {@link #serviceRef} is running, or when it is waiting and the event is a
     * {@link StartEvent}.
     */
    @Override
    public void handleEvent(Event event)
    {
        final BaseLocationService service = serviceRef.get();

        // A service that has been collected, stopped or unregistered gets no events.
        if (service != null && (service.isRunning() || shouldDispatch(service, event)))
        {
            // Unchecked cast; an event of the wrong type fails inside onEvent.
            onEvent((T) event);
        }
    }

    /**
     * Forwards an already occurred error to {@link #onError(ServiceError)} when the service
     * is running.
     *
     * @param error the error to be forwarded.
     */
    public void notifyError(ServiceError error)
    {
        final BaseLocationService service = serviceRef.get();

        // Unlike handleEvent, there is no exception for StartEvent here.
        if (service != null && service.isRunning())
        {
            onError(error);
        }
    }

    private <T extends Event> boolean shouldDispatch(BaseLocationService service,
            T event)
    {
        // Covers a service still waiting, so it can get the StartEvent that moves it to running.
        return service.isReady() && event instanceof StartEvent;
    }

    /**
     * Fired when an event is received by the service.
     *
     * @param event the event reported.
     */
    public abstract void onEvent(T event);

    /**
     * Fired when an unexpected condition happens within the service, sending
     * an information pack with the occurred error.
     */
    public abstract void onError(ServiceError error);
}
