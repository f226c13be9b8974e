/*
 * Carries an event type number and a geofence collection as an Event; the constructor sets both
 * once and no method exposes them.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

import java.util.Collection;

public class RequestListenerAttributes implements Event {
   private int eventType;
   private Collection<GeofenceRecord> geofences;

   public RequestListenerAttributes(int eventType, Collection<GeofenceRecord> geofences) {
      this.eventType = eventType;
      this.geofences = geofences;
   }
}
