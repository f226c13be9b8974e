package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * ServiceEventListener that ignores errors, so subclasses only handle events.
 *
 * @param <T> the event type.
 */
public abstract class DefaultEventListener<T extends Event> extends ServiceEventListener<T>
{
    /**
     * Create a new instance of DefaultEventListener
     *
     * @param serviceRef to be notified,
     *                   and use of executor.
     */
    public DefaultEventListener(BaseLocationService serviceRef)
    {
        super(serviceRef);
    }

    /**
     * Errors are dropped on purpose so subclasses only implement onEvent.
     */
    @Override
    public void onError(ServiceError error)
    {

    }
}
