/*
 * Bundles a geofence request as an Event: an int event type, two listener adapters (one typed for
 * request results, one for geofencing events) and the collection of geofence records. Instances
 * are made only through the nested Builder, and the private constructor copies its fields by
 * reference, so the geofence collection is shared with whoever passed it in rather than copied.
 * equals and hashCode cover all four fields, so two requests built from equal parts match in
 * hash-based collections.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

import java.util.Collection;

public class GeofenceRequest implements Event {
   private int eventType;
   private ListenerAdapter<RequestListenerAttributes> requestListenerAttributes;
   private ListenerAdapter<GeofencingEventWrapper> geofencingListenerAttributes;
   private Collection<GeofenceRecord> geofences;

   /**
    * Takes the builder's values as they are when build is called. Later setter calls on the
    * builder do not affect this instance, but changes made to the same geofence collection do show
    * through.
    */
   private GeofenceRequest(Builder builder) {
      this.eventType = builder.eventType;
      this.requestListenerAttributes = builder.requestListenerAttributes;
      this.geofencingListenerAttributes = builder.geofencingListenerAttributes;
      this.geofences = builder.geofences;
   }

   public ListenerAdapter<GeofencingEventWrapper> getGeofencingListenerAttributes() {
      return this.geofencingListenerAttributes;
   }

   public ListenerAdapter<RequestListenerAttributes> getRequestListenerAttributes() {
      return this.requestListenerAttributes;
   }

   public Collection<GeofenceRecord> getGeofences() {
      return this.geofences;
   }

   public int getEventType() {
      return this.eventType;
   }

   public String toString() {
      return "GeofenceRequest{eventType=" + this.eventType + ", requestListenerAttributes=" + this.requestListenerAttributes + ", geofencingListenerAttributes=" + this.geofencingListenerAttributes + ", geofences=" + this.geofences + '}';
   }

   /**
    * Uses getClass rather than instanceof, so a subclass instance never equals a plain
    * GeofenceRequest. A null field matches only a null field. The geofence comparison is handed to
    * the collection's own equals, so that collection type's rules decide the result, for example
    * whether order matters.
    */
   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && this.getClass() == o.getClass()) {
         GeofenceRequest that = (GeofenceRequest)o;
         if(this.eventType != that.eventType) {
            return false;
         } else if(this.requestListenerAttributes != null) {
            if(!this.requestListenerAttributes.equals(that.requestListenerAttributes)) {
               return false;
            }
         } else if(that.requestListenerAttributes != null) {
            return false;
         }

         if(this.geofencingListenerAttributes != null) {
            if(!this.geofencingListenerAttributes.equals(that.geofencingListenerAttributes)) {
               return false;
            }
         } else if(that.geofencingListenerAttributes != null) {
            return false;
         }

         if(this.geofences != null) {
            return this.geofences.equals(that.geofences);
         } else {
            return that.geofences == null;
         }
      } else {
         return false;
      }
   }

   /**
    * Folds the fields in the same order equals checks them, multiplying by 31 at each step and
    * using 0 for null. With eventType 2 and every reference null, the running value goes 2, 62,
    * 1922 and ends at 59582.
    */
   public int hashCode() {
      int result = this.eventType;
      result = 31 * result + (this.requestListenerAttributes != null?this.requestListenerAttributes.hashCode():0);
      result = 31 * result + (this.geofencingListenerAttributes != null?this.geofencingListenerAttributes.hashCode():0);
      result = 31 * result + (this.geofences != null?this.geofences.hashCode():0);
      return result;
   }

   /**
    * Unset fields keep their defaults: 0 for eventType and null for the rest. build can be called
    * more than once, and each call returns a new request that shares the same references.
    */
   public static class Builder {
      private int eventType;
      private ListenerAdapter<RequestListenerAttributes> requestListenerAttributes;
      private ListenerAdapter<GeofencingEventWrapper> geofencingListenerAttributes;
      private Collection<GeofenceRecord> geofences;

      public GeofenceRequest build() {
         return new GeofenceRequest(this);
      }

      public GeofenceRequest.Builder setEventType(int eventType) {
         this.eventType = eventType;
         return this;
      }

      public GeofenceRequest.Builder setRequestListenerAttributes(ListenerAdapter<RequestListenerAttributes> requestListenerAttributes) {
         this.requestListenerAttributes = requestListenerAttributes;
         return this;
      }

      public GeofenceRequest.Builder setGeofencingListenerAttributes(ListenerAdapter<GeofencingEventWrapper> geofencingListenerAttributes) {
         this.geofencingListenerAttributes = geofencingListenerAttributes;
         return this;
      }

      public GeofenceRequest.Builder setGeofences(Collection<GeofenceRecord> geofences) {
         this.geofences = geofences;
         return this;
      }
   }
}
