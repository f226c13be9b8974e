package com.nornera.android.core.private_;

/**
 * An event that reports an error; the bus hands it to {@link EventHandler#handleError}.
 */
public interface ErrorEvent extends Event {
}
