/*
 * An event-bus event that carries one flag saying whether limited mode is on. Two events are equal
 * exactly when their flags match, and hashCode agrees with that (true gives 1, false gives 0).
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * Holds an event containing current limited mode situation.
 */

public class LimitedModeEvent implements Event {

    private boolean limited;

    public LimitedModeEvent(boolean limited) {
        this.limited = limited;
    }

    public boolean isLimited() {
        return limited;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LimitedModeEvent that = (LimitedModeEvent) o;

        return limited == that.limited;
    }

    @Override
    public int hashCode() {
        return limited ? 1 : 0;
    }

    @Override
    public String toString() {
        return "LimitedModeEvent{" + "limited=" + limited + '}';
    }
}
