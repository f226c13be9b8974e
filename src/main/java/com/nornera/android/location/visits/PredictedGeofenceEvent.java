/*
 * Bundles a distance, a movement duration, an average velocity and a geofence radius into one
 * event. Instances come only from the nested Builder. The Builder can start empty or from an
 * existing event, so a copy can be made with some fields changed. equals and hashCode both treat
 * the doubles by their bit patterns, so the two stay consistent.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

public class PredictedGeofenceEvent implements com.nornera.android.core.private_.Event {

    private double distance;
    private long movementDuration;
    private double averageVelocity;
    private double geofenceRadius;

    private PredictedGeofenceEvent(Builder builder) {
        this.distance = builder.distance;
        this.movementDuration = builder.movementDuration;
        this.averageVelocity = builder.averageVelocity;
        this.geofenceRadius = builder.geofenceRadius;
    }

    public double getDistance() {
        return distance;
    }

    public long getMovementDuration() {
        return movementDuration;
    }

    public double getAverageVelocity() {
        return averageVelocity;
    }

    public double getGeofenceRadius() {
        return geofenceRadius;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PredictedGeofenceEvent that = (PredictedGeofenceEvent) o;

        // Double.compare is used instead of != so that NaN equals NaN and 0.0 differs from -0.0,
        // matching the doubleToLongBits values hashed below.
        if (Double.compare(that.distance, distance) != 0) {
            return false;
        }
        if (movementDuration != that.movementDuration) {
            return false;
        }
        if (Double.compare(that.averageVelocity, averageVelocity) != 0) {
            return false;
        }
        return Double.compare(that.geofenceRadius, geofenceRadius) == 0;
    }

    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(distance);
        // Folds the 64-bit pattern into an int by XOR-ing its high half onto its low half; e.g.
        // bits 0x0000000100000002 become 3.
        int result = (int) (temp ^ (temp >>> 32));
        // The same fold, applied directly to the long duration.
        result = 31 * result + (int) (movementDuration ^ (movementDuration >>> 32));
        temp = Double.doubleToLongBits(averageVelocity);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(geofenceRadius);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "PredictedGeofenceEvent{" +
                "distance=" + distance +
                ", movementDuration=" + movementDuration +
                ", averageVelocity=" + averageVelocity +
                ", geofenceRadius=" + geofenceRadius +
                '}';
    }

    public static class Builder {

        private double distance;
        private long movementDuration;
        private double averageVelocity;
        private double geofenceRadius;

        /**
         * Starts from all four values of an existing event, so callers change only the fields they
         * set afterwards.
         */
        public Builder(@NonNull PredictedGeofenceEvent predictedGeofenceEvent) {
            this.distance = predictedGeofenceEvent.getDistance();
            this.movementDuration = predictedGeofenceEvent.getMovementDuration();
            this.averageVelocity = predictedGeofenceEvent.getAverageVelocity();
            this.geofenceRadius = predictedGeofenceEvent.getGeofenceRadius();
        }

        /**
         * Leaves every field at zero, so any field not set builds as 0 or 0.0.
         */
        public Builder(){

        }

        public Builder setDistance(double distance) {
            this.distance = distance;
            return this;
        }

        public Builder setMovementDuration(long movementDuration) {
            this.movementDuration = movementDuration;
            return this;
        }

        public Builder setAverageVelocity(double averageVelocity) {
            this.averageVelocity = averageVelocity;
            return this;
        }

        public Builder setGeofenceRadius(double geofenceRadius) {
            this.geofenceRadius = geofenceRadius;
            return this;
        }

        public PredictedGeofenceEvent build() {
            return new PredictedGeofenceEvent(this);
        }
    }
}
