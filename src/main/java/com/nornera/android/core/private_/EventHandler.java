package com.nornera.android.core.private_;

/**
 * Receives the events and errors that the {@link EventBus} delivers.
 */
public interface EventHandler {

    /**
     * Gets every event that is not an ErrorEvent, on the listener's queue.
     */
    void handleEvent(Event event);

    /**
     * ErrorEvents come only here, never to handleEvent.
     */
    void handleError(ErrorEvent event);
}
