package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Settings of the visit mode strategies: radius in metres, latencies in milliseconds, velocity in
 * metres per second. Builder fields left null take the defaults.
 */
public class VisitsModeManagerConfig {

    private boolean enabled;
    private int homeWorkRadius;
    private long homeWorkLatency;
    private long shoppingMallsLatency;
    private float groceryStoresSimilarity;
    private List<String> shoppingNames;
    private List<String> groceryNames;
    private double velocityThreshold;

    public VisitsModeManagerConfig() {
        this(new Builder());
    }

    private VisitsModeManagerConfig(Builder builder) {
        enabled = builder.enabled != null ? builder.enabled : true;
        homeWorkRadius = builder.homeWorkRadius != null ? builder.homeWorkRadius : 200;
        homeWorkLatency = builder.homeWorkLatency != null
                ? builder.homeWorkLatency : TimeUnit.MINUTES.toMillis(30);
        shoppingMallsLatency = builder.shoppingMallsLatency != null
                ? builder.shoppingMallsLatency : TimeUnit.MINUTES.toMillis(30);
        groceryStoresSimilarity = builder.groceryStoresSimilarity != null
                ? builder.groceryStoresSimilarity : 0.8f;
        shoppingNames = builder.shoppingNames != null
                ? builder.shoppingNames : Collections.<String>emptyList();
        groceryNames = builder.groceryNames != null
                ? builder.groceryNames : Collections.<String>emptyList();
        velocityThreshold = builder.velocityThreshold != null ? builder.velocityThreshold : 5.0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getHomeWorkRadius() {
        return homeWorkRadius;
    }

    public long getHomeWorkLatency() {
        return homeWorkLatency;
    }

    public long getShoppingMallsLatency() {
        return shoppingMallsLatency;
    }

    public float getGroceryStoresSimilarity() {
        return groceryStoresSimilarity;
    }

    public List<String> getShoppingNames() {
        return shoppingNames;
    }

    public List<String> getGroceryNames() {
        return groceryNames;
    }

    public double getVelocityThreshold() {
        return velocityThreshold;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VisitsModeManagerConfig that = (VisitsModeManagerConfig) o;
        return enabled == that.enabled
                && homeWorkRadius == that.homeWorkRadius
                && homeWorkLatency == that.homeWorkLatency
                && shoppingMallsLatency == that.shoppingMallsLatency
                && Float.compare(that.groceryStoresSimilarity, groceryStoresSimilarity) == 0
                && Double.compare(that.velocityThreshold, velocityThreshold) == 0
                && shoppingNames.equals(that.shoppingNames)
                && groceryNames.equals(that.groceryNames);
    }

    @Override
    public int hashCode() {
        int result = enabled ? 1 : 0;
        result = 31 * result + homeWorkRadius;
        result = 31 * result + (int) (homeWorkLatency ^ (homeWorkLatency >>> 32));
        result = 31 * result + (int) (shoppingMallsLatency ^ (shoppingMallsLatency >>> 32));
        result = 31 * result + Float.floatToIntBits(groceryStoresSimilarity);
        long temp = Double.doubleToLongBits(velocityThreshold);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + shoppingNames.hashCode();
        result = 31 * result + groceryNames.hashCode();
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return "VisitsModeManagerConfig{" +
                "enabled=" + enabled +
                ", homeWorkRadius=" + homeWorkRadius +
                ", homeWorkLatency=" + homeWorkLatency +
                ", shoppingMallsLatency=" + shoppingMallsLatency +
                ", groceryStoresSimilarity=" + groceryStoresSimilarity +
                ", shoppingNames=" + shoppingNames +
                ", groceryNames=" + groceryNames +
                ", velocityThreshold=" + velocityThreshold +
                '}';
    }

    public static class Builder {

        private Boolean enabled;
        private Integer homeWorkRadius;
        private Long homeWorkLatency;
        private Long shoppingMallsLatency;
        private Float groceryStoresSimilarity;
        private List<String> shoppingNames;
        private List<String> groceryNames;
        private Double velocityThreshold;

        public Builder setEnabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setHomeWorkRadius(Integer homeWorkRadius) {
            this.homeWorkRadius = homeWorkRadius;
            return this;
        }

        public Builder setHomeWorkLatency(Long homeWorkLatency) {
            this.homeWorkLatency = homeWorkLatency;
            return this;
        }

        public Builder setShoppingMallsLatency(Long shoppingMallsLatency) {
            this.shoppingMallsLatency = shoppingMallsLatency;
            return this;
        }

        public Builder setGroceryStoresSimilarity(Float groceryStoresSimilarity) {
            this.groceryStoresSimilarity = groceryStoresSimilarity;
            return this;
        }

        public Builder setShoppingNames(List<String> shoppingNames) {
            this.shoppingNames = shoppingNames;
            return this;
        }

        public Builder setGroceryNames(List<String> groceryNames) {
            this.groceryNames = groceryNames;
            return this;
        }

        public Builder setVelocityThreshold(Double velocityThreshold) {
            this.velocityThreshold = velocityThreshold;
            return this;
        }

        public VisitsModeManagerConfig build() {
            return new VisitsModeManagerConfig(this);
        }
    }
}
