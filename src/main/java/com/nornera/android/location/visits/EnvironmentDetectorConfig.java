/*
 * Holds count thresholds, average thresholds and two signal ranges for environment detection. A
 * config comes either from the public no-argument constructor, which calls resetDefaults, or from
 * Builder, whose unset fields fall back to the same numbers. The default numbers are written in
 * two places, the private constructor and resetDefaults, so a change to one must be copied to the
 * other. The class has getters but no setters, and equals and hashCode compare all eight fields,
 * so two configs with the same values are interchangeable as keys.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.ValueRange;

/**
 * Environment Detector Configuration
 */

public class EnvironmentDetectorConfig
{

  private int firstAccessPointsNumberThreshold;
  private int secondAccessPointsNumberThreshold;
  private int minimumFirstOrderAccessPoints;
  private int minimumSecondOrderAccessPoints;
  private double firstAccessPointsAverageThreshold;
  private double secondAccessPointsAverageThreshold;

  private ValueRange outdoorRange;
  private ValueRange indoorRange;
  /**
   * Shared static defaults; both construction paths point new configs at these same range
   * instances rather than creating fresh ones.
   */
  private static final ValueRange DEFAULT_INDOOR_RANGE = ValueRange
      .of(-110, -90);
  private static final ValueRange DEFAULT_OUTDOOR_RANGE = ValueRange
      .of(-70, -50);

  /**
   * Each boxed builder field that is still null is replaced by its default. For example, a builder
   * with only setFirstAccessPointsNumberThreshold(20) yields 20, 8, 1, 3, -80.0, -85.0 and the two
   * default ranges.
   */
  private EnvironmentDetectorConfig(Builder builder)
  {
    this.firstAccessPointsNumberThreshold = builder.firstAccessPointsNumberThreshold != null
        ? builder.firstAccessPointsNumberThreshold : 15;
    this.secondAccessPointsNumberThreshold = builder.secondAccessPointsNumberThreshold != null
        ? builder.secondAccessPointsNumberThreshold : 8;
    this.minimumFirstOrderAccessPoints = builder.minimumFirstOrderAccessPoints != null
        ? builder.minimumFirstOrderAccessPoints : 1;
    this.minimumSecondOrderAccessPoints = builder.minimumSecondOrderAccessPoints != null
        ? builder.minimumSecondOrderAccessPoints : 3;
    this.firstAccessPointsAverageThreshold = builder.firstAccessPointsAverageThreshold != null
        ? builder.firstAccessPointsAverageThreshold : -80.0;
    this.secondAccessPointsAverageThreshold = builder.secondAccessPointsAverageThreshold != null
        ? builder.secondAccessPointsAverageThreshold : -85.0;
    this.outdoorRange = builder.outdoorRange != null ? builder.outdoorRange : DEFAULT_OUTDOOR_RANGE;
    this.indoorRange = builder.indoorRange != null ? builder.indoorRange : DEFAULT_INDOOR_RANGE;
  }

  /**
   * Class Constructor
   */
  public EnvironmentDetectorConfig()
  {
    // resetDefaults is protected, so a subclass override runs here, before that subclass's own
    // field initialisers have run.
    resetDefaults();
  }

  public int getFirstAccessPointsNumberThreshold()
  {
    return firstAccessPointsNumberThreshold;
  }

  public int getSecondAccessPointsNumberThreshold()
  {
    return secondAccessPointsNumberThreshold;
  }

  public int getMinimumFirstOrderAccessPoints()
  {
    return minimumFirstOrderAccessPoints;
  }

  public int getMinimumSecondOrderAccessPoints()
  {
    return minimumSecondOrderAccessPoints;
  }

  public double getFirstAccessPointsAverageThreshold()
  {
    return firstAccessPointsAverageThreshold;
  }

  public double getSecondAccessPointsAverageThreshold()
  {
    return secondAccessPointsAverageThreshold;
  }

  public ValueRange getOutdoorRange()
  {
    return outdoorRange;
  }

  public ValueRange getIndoorRange()
  {
    return indoorRange;
  }

  /**
   * Assign default values
   */
  protected void resetDefaults()
  {
    // These values must match the fallbacks in the private builder constructor; otherwise new
    // EnvironmentDetectorConfig() and new Builder().build() would no longer be equal.
    firstAccessPointsNumberThreshold = 15;
    secondAccessPointsNumberThreshold = 8;
    firstAccessPointsAverageThreshold = -80.0;
    secondAccessPointsAverageThreshold = -85.0;

    minimumFirstOrderAccessPoints = 1;
    minimumSecondOrderAccessPoints = 3;

    outdoorRange = DEFAULT_OUTDOOR_RANGE;
    indoorRange = DEFAULT_INDOOR_RANGE;
  }


  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }

    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    EnvironmentDetectorConfig that = (EnvironmentDetectorConfig) o;

    if (firstAccessPointsNumberThreshold != that.firstAccessPointsNumberThreshold)
    {
      return false;
    }
    if (secondAccessPointsNumberThreshold != that.secondAccessPointsNumberThreshold)
    {
      return false;
    }
    if (minimumFirstOrderAccessPoints != that.minimumFirstOrderAccessPoints)
    {
      return false;
    }
    if (minimumSecondOrderAccessPoints != that.minimumSecondOrderAccessPoints)
    {
      return false;
    }
    // Double.compare is used instead of != so that NaN equals NaN and -0.0 differs from 0.0, which
    // matches hashCode's use of doubleToLongBits.
    if (Double.compare(that.firstAccessPointsAverageThreshold, firstAccessPointsAverageThreshold)
        != 0)
    {
      return false;
    }
    if (Double
        .compare(that.secondAccessPointsAverageThreshold, secondAccessPointsAverageThreshold) != 0)
    {
      return false;
    }
    // Both construction paths leave the ranges non-null unless resetDefaults is overridden, but
    // the null-safe form keeps equals from throwing either way.
    if (outdoorRange != null ? !outdoorRange.equals(that.outdoorRange)
        : that.outdoorRange != null)
    {
      return false;
    }
    return indoorRange != null ? indoorRange.equals(that.indoorRange) : that.indoorRange == null;

  }

  @Override
  public int hashCode()
  {
    int result;
    long temp;
    result = firstAccessPointsNumberThreshold;
    result = 31 * result + secondAccessPointsNumberThreshold;
    result = 31 * result + minimumFirstOrderAccessPoints;
    result = 31 * result + minimumSecondOrderAccessPoints;
    // Each double is folded to an int by XORing the high and low 32 bits of its bit pattern, so
    // values that equals treats as the same hash the same.
    temp = Double.doubleToLongBits(firstAccessPointsAverageThreshold);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(secondAccessPointsAverageThreshold);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + (outdoorRange != null ? outdoorRange.hashCode() : 0);
    result = 31 * result + (indoorRange != null ? indoorRange.hashCode() : 0);
    return result;
  }

  @NonNull
  @Override
  public String toString()
  {
    return "EnvironmentDetectorConfig{" +
        "firstAccessPointsNumberThreshold=" + firstAccessPointsNumberThreshold +
        ", secondAccessPointsNumberThreshold=" + secondAccessPointsNumberThreshold +
        ", minimumFirstOrderAccessPoints=" + minimumFirstOrderAccessPoints +
        ", minimumSecondOrderAccessPoints=" + minimumSecondOrderAccessPoints +
        ", firstAccessPointsAverageThreshold=" + firstAccessPointsAverageThreshold +
        ", secondAccessPointsAverageThreshold=" + secondAccessPointsAverageThreshold +
        ", outdoorRange=" + outdoorRange +
        ", indoorRange=" + indoorRange +
        '}';
  }

  /**
   * Builder for EnvironmentDetectorConfig.
   */
  public static class Builder
  {

    /**
     * Boxed types let null mean "not set", and the private constructor replaces null with a
     * default.
     */
    private Integer firstAccessPointsNumberThreshold;
    private Integer secondAccessPointsNumberThreshold;
    private Integer minimumFirstOrderAccessPoints;
    private Integer minimumSecondOrderAccessPoints;
    private Double firstAccessPointsAverageThreshold;
    private Double secondAccessPointsAverageThreshold;
    private ValueRange outdoorRange;
    private ValueRange indoorRange;

    /**
     * Passing null clears an earlier value, so build falls back to the default for that field.
     */
    public Builder setFirstAccessPointsNumberThreshold(
        Integer firstAccessPointsNumberThreshold)
    {
      this.firstAccessPointsNumberThreshold = firstAccessPointsNumberThreshold;
      return this;
    }

    public Builder setSecondAccessPointsNumberThreshold(
        Integer secondAccessPointsNumberThreshold)
    {
      this.secondAccessPointsNumberThreshold = secondAccessPointsNumberThreshold;
      return this;
    }

    public Builder setMinimumFirstOrderAccessPoints(
        Integer minimumFirstOrderAccessPoints)
    {
      this.minimumFirstOrderAccessPoints = minimumFirstOrderAccessPoints;
      return this;
    }

    public Builder setMinimumSecondOrderAccessPoints(
        Integer minimumSecondOrderAccessPoints)
    {
      this.minimumSecondOrderAccessPoints = minimumSecondOrderAccessPoints;
      return this;
    }

    public Builder setFirstAccessPointsAverageThreshold(
        Double firstAccessPointsAverageThreshold)
    {
      this.firstAccessPointsAverageThreshold = firstAccessPointsAverageThreshold;
      return this;
    }

    public Builder setSecondAccessPointsAverageThreshold(
        Double secondAccessPointsAverageThreshold)
    {
      this.secondAccessPointsAverageThreshold = secondAccessPointsAverageThreshold;
      return this;
    }

    public Builder setOutdoorRange(ValueRange outdoorRange)
    {
      this.outdoorRange = outdoorRange;
      return this;
    }

    public Builder setIndoorRange(ValueRange indoorRange)
    {
      this.indoorRange = indoorRange;
      return this;
    }

    /**
     * Each call creates a new config from the builder's current values; changing the builder
     * afterwards does not alter configs that were already built.
     */
    public EnvironmentDetectorConfig build()
    {
      return new EnvironmentDetectorConfig(this);
    }
  }
}
