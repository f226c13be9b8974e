/*
 * Carries an integer state and two LocationSample fingerprints over the event bus; of these, the
 * manager in this package reads only getState. All three fields are set once in the constructor.
 * Either fingerprint may be null, which equals and hashCode both handle.
 */
package com.nornera.android.location.visits;

public class MovingStateUpdateEvent implements com.nornera.android.core.private_.Event {

    private int state;

    private LocationSample currentFingerprint;
    private LocationSample previousFingerprint;

    public MovingStateUpdateEvent(int state, LocationSample currentFingerprint, LocationSample previousFingerprint) {
        this.state = state;
        this.currentFingerprint = currentFingerprint;
        this.previousFingerprint = previousFingerprint;
    }

    public int getState() {
        return state;
    }

    public LocationSample getCurrentFingerprint() {
        return currentFingerprint;
    }

    public LocationSample getPreviousFingerprint() {
        return previousFingerprint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MovingStateUpdateEvent that = (MovingStateUpdateEvent) o;

        if (state != that.state) {
            return false;
        }
        // Null-safe: two null fingerprints count as equal, while a null and a non-null one do not.
        if (currentFingerprint != null ? !currentFingerprint.equals(that.currentFingerprint) : that.currentFingerprint != null) {
            return false;
        }
        return previousFingerprint != null ? previousFingerprint.equals(that.previousFingerprint) : that.previousFingerprint == null;
    }

    @Override
    public int hashCode() {
        // A null fingerprint adds 0, in step with the null handling in equals.
        int result = state;
        result = 31 * result + (currentFingerprint != null ? currentFingerprint.hashCode() : 0);
        result = 31 * result + (previousFingerprint != null ? previousFingerprint.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MovingStateUpdateEvent{" +
                "state=" + state +
                ", currentFingerprint=" + currentFingerprint +
                ", previousFingerprint=" + previousFingerprint +
                '}';
    }
}
