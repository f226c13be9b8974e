package com.nornera.android.location.visits;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * A place of a visit result: name, id, labels (e.g. its categories), the user's context there
 * (e.g. "home", "work") and the reliability 0 low, 1 medium, 2 high.
 */
public class Place {

    private final String name;
    private final String id;
    private final Set<String> labels;
    private final Set<String> userContext;
    private final int reliability;

    private Place(Builder builder) {
        name = builder.name;
        id = builder.id;
        // Null sets become empty sets, so getUserContext never returns null and callers can call
        // contains on it.
        labels = builder.labels != null ? builder.labels : Collections.<String>emptySet();
        userContext = builder.userContext != null ? builder.userContext : Collections.<String>emptySet();
        reliability = builder.reliability;
    }

    public String getName() {
        return name;
    }

    public Set<String> getUserContext() {
        return userContext;
    }

    @Override
    public boolean equals(Object o) {
        // All five values are compared, with the sets compared by content and null name or id
        // equal only to null.
        return this == o || o != null && getClass() == o.getClass()
                && Arrays.asList(values()).equals(Arrays.asList(((Place) o).values()));
    }

    @Override
    public int hashCode() {
        // Uses the same array as equals, so equal places share a hash.
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        return new Object[] {name, id, labels, userContext, reliability};
    }

    public static class Builder {

        private String name;
        private String id;
        private Set<String> labels;
        private Set<String> userContext;
        /**
         * Left unset, the reliability is 0, low.
         */
        private int reliability;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLabels(Set<String> labels) {
            // The set is kept by reference, so later changes to it show in the built Place and in
            // its hash.
            this.labels = labels;
            return this;
        }

        public Builder setUserContext(Set<String> userContext) {
            this.userContext = userContext;
            return this;
        }

        public Builder setReliability(int reliability) {
            this.reliability = reliability;
            return this;
        }

        public Place build() {
            return new Place(this);
        }
    }
}
