package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * A visit as the server resolved it: the event id and type, its location and the places found
 * there.
 */
public class GeocodeResult implements Event {

    private final Set<Place> places;
    private final String eventId;
    private final String eventType;
    private final GeoPoint location;

    private GeocodeResult(Builder builder) {
        // A null set becomes an empty one, so getPlaces never returns null. A result built without
        // places equals one built with an empty set.
        places = builder.places != null ? builder.places : Collections.<Place>emptySet();
        eventId = builder.eventId;
        eventType = builder.eventType;
        location = builder.location;
    }

    public Set<Place> getPlaces() {
        return places;
    }

    @Override
    public boolean equals(Object o) {
        // Any field may be null here, since List.equals compares null elements safely.
        return this == o || o != null && getClass() == o.getClass()
                && Arrays.asList(values()).equals(Arrays.asList(((GeocodeResult) o).values()));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    /**
     * equals and hashCode both read this array, so a new field must be added here to take part in
     * either.
     */
    private Object[] values() {
        return new Object[] {places, eventId, eventType, location};
    }

    public static class Builder {

        private Set<Place> places;
        private String eventId;
        private String eventType;
        private GeoPoint location;

        public Builder setPlaces(Set<Place> places) {
            this.places = places;
            return this;
        }

        public Builder setEventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public Builder setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setLocation(GeoPoint location) {
            this.location = location;
            return this;
        }

        public GeocodeResult build() {
            return new GeocodeResult(this);
        }
    }
}
