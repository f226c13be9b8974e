/*
 * Holds the environment detector thresholds as JSON: four integer access-point counts, two average
 * levels and two nested RangeConfig ranges. The constructor copies these from an
 * EnvironmentDetectorConfig, toSettings rebuilds one, and clearFields sets them all to null, the
 * ranges included.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

public class WifiApConfig extends JsonConfig
{
    @JsonKey(key = "first_ap_number")
    private Integer firstApNumber;

    @JsonKey(key = "second_ap_number")
    private Integer secondApNumber;

    @JsonKey(key = "first_order_aps")
    private Integer firstOrderAps;

    @JsonKey(key = "second_order_aps")
    private Integer secondOrderAps;

    @JsonKey(key = "first_ap_avg_level")
    private Double firstApAvgLevel;

    @JsonKey(key = "second_ap_avg_level")
    private Double secondApAvgLevel;

    /**
     * Stored as nested objects rather than flat keys, each with its own "min" and "max".
     */
    @JsonKey(key = "outdoor_range")
    private RangeConfig outdoorRange;

    @JsonKey(key = "indoor_range")
    private RangeConfig indoorRange;

    public WifiApConfig()
    {
    }

    public WifiApConfig(@NonNull EnvironmentDetectorConfig settings)
    {
        this.firstApNumber = settings.getFirstAccessPointsNumberThreshold();
        this.secondApNumber = settings.getSecondAccessPointsNumberThreshold();
        this.firstOrderAps = settings.getMinimumFirstOrderAccessPoints();
        this.secondOrderAps = settings.getMinimumSecondOrderAccessPoints();
        this.firstApAvgLevel = settings.getFirstAccessPointsAverageThreshold();
        this.secondApAvgLevel = settings.getSecondAccessPointsAverageThreshold();
        // Both ranges are wrapped here, so they are non-null right after this constructor.
        this.outdoorRange = new RangeConfig(settings.getOutdoorRange());
        this.indoorRange = new RangeConfig(settings.getIndoorRange());
    }

    public EnvironmentDetectorConfig toSettings()
    {
        EnvironmentDetectorConfig.Builder builder = new EnvironmentDetectorConfig.Builder()
                .setFirstAccessPointsNumberThreshold(firstApNumber)
                .setSecondAccessPointsNumberThreshold(secondApNumber)
                .setMinimumFirstOrderAccessPoints(firstOrderAps)
                .setMinimumSecondOrderAccessPoints(secondOrderAps)
                .setFirstAccessPointsAverageThreshold(firstApAvgLevel)
                .setSecondAccessPointsAverageThreshold(secondApAvgLevel);
        // Ranges are set only when present, so after clearFields the builder's ranges stay unset.
        // The six scalar thresholds, by contrast, are passed even when null.
        if (outdoorRange != null)
        {
            builder.setOutdoorRange(outdoorRange.toRange());
        }
        if (indoorRange != null)
        {
            builder.setIndoorRange(indoorRange.toRange());
        }
        return builder.build();
    }

    public void clearFields()
    {
        this.firstApNumber = null;
        this.secondApNumber = null;
        this.firstOrderAps = null;
        this.secondOrderAps = null;
        this.firstApAvgLevel = null;
        this.secondApAvgLevel = null;
        this.outdoorRange = null;
        this.indoorRange = null;
    }
}
