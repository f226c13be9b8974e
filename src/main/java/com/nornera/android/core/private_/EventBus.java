package com.nornera.android.core.private_;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.nornera.android.core.SdkModule;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's event bus. Each service has a named queue running on its own thread; listeners
 * subscribe by event class and every event or error is delivered on the listener's queue.
 */
public class EventBus {

    /**
     * Queue name to its thread: one thread per name, created on first use.
     */
    private final Map<String, Queue> queues = new ConcurrentHashMap<>();

    /**
     * Event class to its listeners; copy-on-write sets let delivery iterate while others
     * subscribe.
     */
    private final Map<Class<?>, Set<ListenerAttributes<?>>> subscriptions = new ConcurrentHashMap<>();

    /**
     * A queue's thread, with a handler that runs tasks on it.
     */
    public static class Queue extends HandlerThread {

        private Handler handler;

        Queue(String name) {
            super(name);
        }

        /**
         * Synchronized so only one Handler is made; getLooper waits until the started thread has
         * its looper.
         */
        public synchronized Handler getHandler() {
            if (handler == null) {
                handler = new Handler(getLooper());
            }
            return handler;
        }
    }

    /**
     * Creates the named queue and starts its thread, when it does not exist yet.
     */
    public Queue register(String name) {
        // The lock makes check-and-create atomic, so two callers never start two threads for one
        // name.
        synchronized (queues) {
            Queue queue = queues.get(name);
            if (queue == null) {
                queue = new Queue(name);
                // Started before it is shared, since getLooper gives null for a thread that is not
                // alive.
                queue.start();
                queues.put(name, queue);
            }
            return queue;
        }
    }

    /**
     * Creates the queue when it is missing, like register.
     */
    public Queue getHandlerThread(String name) {
        return register(name);
    }

    public Looper getLooper(String name) {
        return register(name).getLooper();
    }

    /**
     * Runs the task on the named queue; a throw is posted as an {@link UncaughtExceptionEvent}.
     */
    public void enqueue(String name, final SdkModule<?> module, final Runnable task) {
        // Tasks on one queue run one at a time, in the order they were posted.
        register(name).getHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    // Catching keeps the queue's thread alive for later tasks.
                    post(new UncaughtExceptionEvent(Thread.currentThread(), t, module));
                }
            }
        });
    }

    public void subscribe(Class<? extends Event> type, ListenerAttributes<?> listener) {
        // Lock-free read first; the second get under the lock stops two callers each putting a set
        // and one set being lost.
        Set<ListenerAttributes<?>> listeners = subscriptions.get(type);
        if (listeners == null) {
            synchronized (subscriptions) {
                listeners = subscriptions.get(type);
                if (listeners == null) {
                    listeners = new CopyOnWriteArraySet<>();
                    subscriptions.put(type, listeners);
                }
            }
        }
        listeners.add(listener);
    }

    public void unsubscribe(Class<? extends Event> type, ListenerAttributes<?> listener) {
        Set<ListenerAttributes<?>> listeners = subscriptions.get(type);
        if (listeners != null) {
            // Deliveries already enqueued for this listener still run.
            listeners.remove(listener);
        }
    }

    /**
     * Delivers the event to every listener subscribed to its class or to a type it extends.
     */
    public void post(Event event) {
        publish(event, Collections.<ListenerAttributes<?>>emptySet());
    }

    /**
     * Delivers the event to the given listeners and to every listener subscribed to its class or to
     * a type it extends, each listener once.
     */
    public void publish(Event event, Collection<? extends ListenerAttributes<?>> listeners) {
        // Given listeners come first, in their order; the set drops duplicates by
        // ListenerAttributes.equals.
        Set<ListenerAttributes<?>> targets = new LinkedHashSet<ListenerAttributes<?>>(listeners);
        for (Map.Entry<Class<?>, Set<ListenerAttributes<?>>> entry : subscriptions.entrySet()) {
            // isInstance matches supertypes, so a subscription to Event gets every event.
            if (entry.getKey().isInstance(event)) {
                targets.addAll(entry.getValue());
            }
        }
        postTo(event, targets);
    }

    /**
     * Delivers the event to the given listeners only.
     */
    public void postTo(final Event event, Collection<? extends ListenerAttributes<?>> listeners) {
        for (final ListenerAttributes<?> listener : listeners) {
            // Each delivery runs on the listener's own queue; listeners sharing a name share a
            // thread.
            enqueue(listener.getName(), listener.getModule(), new Runnable() {
                @Override
                public void run() {
                    // ErrorEvents go only to handleError.
                    if (event instanceof ErrorEvent) {
                        listener.getListener().handleError((ErrorEvent) event);
                    } else {
                        listener.getListener().handleEvent(event);
                    }
                }
            });
        }
    }
}
