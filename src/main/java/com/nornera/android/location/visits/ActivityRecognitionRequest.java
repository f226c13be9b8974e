/*
 * Event that carries the listener to be told of detected activities; two requests are equal when
 * their listeners are equal.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * Class that represents user activity recognition requests.
 */
public class ActivityRecognitionRequest implements Event
{

    private ListenerAdapter<ActivityDetectedEvent> listenerAttributes;

    public ActivityRecognitionRequest(ListenerAdapter<ActivityDetectedEvent> listenerAttributes)
    {
        this.listenerAttributes = listenerAttributes;
    }

    public ListenerAdapter<ActivityDetectedEvent> getListenerAttributes()
    {
        return listenerAttributes;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActivityRecognitionRequest that = (ActivityRecognitionRequest) o;

        // Null-safe comparison: a request whose listener is null equals only another request whose
        // listener is also null.
        return listenerAttributes != null ? listenerAttributes.equals(that.listenerAttributes) :
                that.listenerAttributes == null;
    }

    @Override
    public int hashCode()
    {
        // Returning 0 for a null listener keeps the hash consistent with equals, so equal requests
        // always hash alike.
        return listenerAttributes != null ? listenerAttributes.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "ActivityRecognitionRequest{" +
                "listenerAttributes=" + listenerAttributes +
                '}';
    }

}
