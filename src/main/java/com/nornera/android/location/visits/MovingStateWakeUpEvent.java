package com.nornera.android.location.visits;

/**
 * A wake-up that carries the moving state, as MovingStateUpdateEvent numbers it.
 */
public class MovingStateWakeUpEvent extends WakeUpEvent {

    /**
     * Stored as given, with no check against the known states.
     */
    private final int movingState;

    public MovingStateWakeUpEvent(int movingState) {
        this.movingState = movingState;
    }

    public int getMovingState() {
        return movingState;
    }
}
