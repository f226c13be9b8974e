package com.nornera.android.core.private_;

import com.nornera.android.core.SdkModule;

/**
 * A listener on the {@link EventBus}: the module it belongs to, the name of the queue its events
 * run on, and the handler that receives them.
 *
 * @param <E> the event type the listener receives.
 */
public abstract class ListenerAttributes<E extends Event> {

    private final SdkModule<?> module;

    private final String name;

    private final EventHandler listener;

    /**
     * name is the EventBus queue the events run on; it must not be null.
     */
    protected ListenerAttributes(SdkModule<?> module, String name, EventHandler listener) {
        this.module = module;
        this.name = name;
        this.listener = listener;
    }

    public SdkModule<?> getModule() {
        return module;
    }

    public String getName() {
        return name;
    }

    public EventHandler getListener() {
        return listener;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ListenerAttributes<?> that = (ListenerAttributes<?>) o;
        // Module and listener compare by identity, name by value; different subclasses are never
        // equal.
        return module == that.module && name.equals(that.name) && listener == that.listener;
    }

    @Override
    public int hashCode() {
        // Leaving module out is consistent, since equal attributes share name and listener.
        return 31 * name.hashCode() + System.identityHashCode(listener);
    }
}
