package com.nornera.android.core.private_;

/**
 * Marker for everything that travels on the {@link EventBus}.
 */
public interface Event {
}
