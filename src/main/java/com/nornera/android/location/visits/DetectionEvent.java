/*
 * Holds a previous state, a current state and a set of MatchAttribute metadata, and is built only
 * through the nested Builder. Each field is assigned once, in the private constructor, from the
 * Builder. The metadata set is the Builder's own instance, not a copy, so later changes to that
 * set show through getMetadata. equals and hashCode both cover all three fields.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a detection event.
 * Contains the previous state, current state and the metadata {@link Set} related with the current state.
 */
public class DetectionEvent {

    private int previousState;
    private int currentState;

    /**
     * Declared non-null; the Builder supplies an empty HashSet unless setMetadata replaces it.
     */
    @NonNull
    private Set<MatchAttribute> metadata;

    private DetectionEvent(Builder builder) {
        this.previousState = builder.previousState;
        this.currentState = builder.currentState;
        this.metadata = builder.metadata;
    }

    public int getPreviousState() {
        return previousState;
    }

    public int getCurrentState() {
        return currentState;
    }

    @NonNull
    public Set<MatchAttribute> getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DetectionEvent that = (DetectionEvent) o;

        if (previousState != that.previousState) {
            return false;
        }
        if (currentState != that.currentState) {
            return false;
        }
        // Checked after the cheap int comparisons; Set.equals compares contents, so events built
        // from two distinct sets holding equal attributes are equal.
        return metadata.equals(that.metadata);
    }

    @Override
    public int hashCode() {
        // Mixes the fields with the 31 multiplier so that events equal by equals hash alike; e.g.
        // states 1 and 2 with an empty set give 31*(31*1+2)+0 = 1023.
        int result = previousState;
        result = 31 * result + currentState;
        result = 31 * result + metadata.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DetectionEvent{" +
                "previousState=" + previousState +
                ", currentState=" + currentState +
                ", metadata=" + metadata +
                '}';
    }

    public static class Builder {

        private int previousState;
        private int currentState;

        Set<MatchAttribute> metadata;

        public Builder() {
            // Both states start at 3, so an event built without calling either setter reports 3
            // for previous and current state.
            previousState = 3;
            currentState = 3;
            metadata = new HashSet<>();
        }

        public Builder setPreviousState(int previousState) {
            this.previousState = previousState;
            return this;
        }

        public Builder setCurrentState(int currentState) {
            this.currentState = currentState;
            return this;
        }

        /**
         * Keeps the given set by reference; the built event holds this same instance.
         */
        public Builder setMetadata(Set<MatchAttribute> metadata) {
            this.metadata = metadata;
            return this;
        }

        public DetectionEvent build() {
            return new DetectionEvent(this);
        }
    }
}
