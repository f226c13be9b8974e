package com.nornera.android.location.visits;

/**
 * A position in degrees.
 */
public class GeoPoint
{

    private final double latitude;

    private final double longitude;

    private GeoPoint(Builder builder)
    {
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    /**
     * Fields left unset stay 0.0, so a point built without setters lies at (0, 0). Neither value
     * is range-checked.
     */
    public static class Builder
    {

        private double latitude;

        private double longitude;

        public Builder setLatitude(double latitude)
        {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude)
        {
            this.longitude = longitude;
            return this;
        }

        public GeoPoint build()
        {
            return new GeoPoint(this);
        }
    }
}
