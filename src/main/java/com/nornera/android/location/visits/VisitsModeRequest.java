/*
 * Request event pairing an integer mode type with a ListenerAdapter for WakeUpEvent; both are
 * fixed at construction and take part in equality.
 */
package com.nornera.android.location.visits;

public class VisitsModeRequest implements com.nornera.android.core.private_.Event {

    private int modeType;
    private ListenerAdapter<WakeUpEvent> listenerAttributes;

    public VisitsModeRequest(int modeType, ListenerAdapter<WakeUpEvent> listenerAttributes) {
        this.modeType = modeType;
        this.listenerAttributes = listenerAttributes;
    }

    public ListenerAdapter<WakeUpEvent> getListenerAttributes() {
        return listenerAttributes;
    }

    public int getModeType() {
        return modeType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VisitsModeRequest that = (VisitsModeRequest) o;

        if (modeType != that.modeType) {
            return false;
        }
        // Two requests match only with the same mode and listeners equal by their own equals, or
        // with both listeners null.
        return listenerAttributes != null ? listenerAttributes.equals(that.listenerAttributes) : that.listenerAttributes == null;
    }

    @Override
    public int hashCode() {
        // A null listener contributes 0, in step with equals.
        int result = modeType;
        result = 31 * result + (listenerAttributes != null ? listenerAttributes.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VisitsModeRequest{" +
                "modeType=" + modeType +
                ", listenerAttributes=" + listenerAttributes +
                '}';
    }
}
