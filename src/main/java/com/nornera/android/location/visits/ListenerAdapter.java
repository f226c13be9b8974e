/*
 * Wraps a ServiceEventListener as ListenerAttributes tagged with the location module, so a service
 * can subscribe it to the event bus.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.ListenerAttributes;

public class ListenerAdapter<EventType extends Event> extends ListenerAttributes<EventType>
{

    public ListenerAdapter(@NonNull ServiceEventListener<EventType> listener)
    {
        super(LocationModules.LOCATION_MODULE, resolveName(listener), listener);
    }

    // Named after the listener's service, or after this class once the service is gone.
    private static String resolveName(ServiceEventListener eventListener)
    {
        // The reference is weak, so get() returns null once the service has been garbage
        // collected.
        BaseLocationService service = (BaseLocationService) eventListener.serviceRef.get();
        if (service != null)
        {
            return service.getServiceName();
        }
        return ListenerAdapter.class.getName();
    }
}
