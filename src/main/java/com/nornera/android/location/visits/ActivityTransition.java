package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

/**
 * An activity type (0 in vehicle, 1 on bicycle, 2 on foot, 3 still, 4 unknown, 7 walking,
 * 8 running) with a transition type (0 enter, 1 exit).
 */
public class ActivityTransition {

    private final int activityType;

    private final int transitionType;

    public ActivityTransition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The classes must match exactly, so a subclass instance is never equal and equals stays
        // symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ActivityTransition that = (ActivityTransition) o;
        return activityType == that.activityType && transitionType == that.transitionType;
    }

    @Override
    public int hashCode() {
        // The transition type is 0 or 1, so distinct pairs give distinct hashes. For example, (3,
        // 1) gives 94 and (3, 0) gives 93.
        return 31 * activityType + transitionType;
    }

    @NonNull
    @Override
    public String toString() {
        return "ActivityTransition{" + activityType + "/" + transitionType + '}';
    }
}
