/*
 * Holds the visit-detection tuning values: a master switch, a relevant time in milliseconds
 * (default three minutes), and a GPS distance threshold. It also holds Wi-Fi and mobile-network
 * ratio thresholds, integer confidence thresholds and factors, a fingerprint buffer size limit,
 * and one switch for each matcher (Wi-Fi, GPS, mobile network). The no-argument constructor runs
 * resetToDefaults, the builder resolves each unset field to the same default, and the builder's
 * copy constructor lets a caller start from an existing config and override some fields. equals,
 * hashCode and toString cover all fourteen values, with floats compared through Float.compare.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class VisitDetectionConfig {

  /**
   * Private, unlike the public default constants in the sibling configs, and equal to 180,000 ms.
   * The other defaults are written as literals in two places, the private constructor and
   * resetToDefaults.
   */
  private static final long DEFAULT_RELEVANT_TIME = TimeUnit.MINUTES.toMillis(3);
  private boolean enabled;
  private boolean wifiWeightEnabled;
  private long relevantTime;
  private float gpsDistanceThreshold;
  private float wifiSimilarityThreshold;
  private int connectedFactor;
  private int mediumConfidenceThreshold;
  private int highConfidenceThreshold;
  private int activityRecognitionMinConfidence;
  private float mobileNetworkMinimumCommonRatio;
  private int fingerprintsBufferSizeLimit;
  private boolean wifiMatcherEnabled;
  private boolean gpsMatcherEnabled;
  private boolean mobileNetworkMatcherEnabled;

  public VisitDetectionConfig() {
    resetToDefaults();
  }

  /**
   * Each field takes the builder value when non-null, otherwise the literal default. For example,
   * a builder with only setHighConfidenceThreshold(20) yields 20 for that field, 3 for the medium
   * threshold, 200.0f for GPS distance, 0.15f for Wi-Fi similarity and 0.6f for the mobile-network
   * ratio. Values are stored as given, with no range check.
   */
  private VisitDetectionConfig(VisitDetectionConfigBuilder builder) {
    this.enabled = builder.enabled != null ? builder.enabled : true;
    this.wifiWeightEnabled =
        builder.wifiWeightEnabled != null ? builder.wifiWeightEnabled : false;
    this.relevantTime =
        builder.relevantTime != null ? builder.relevantTime : DEFAULT_RELEVANT_TIME;
    this.gpsDistanceThreshold = builder.gpsDistanceThreshold != null ? builder.gpsDistanceThreshold
        : 200.0f;
    this.wifiSimilarityThreshold =
        builder.wifiSimilarityThreshold != null ? builder.wifiSimilarityThreshold
            : 0.15f;
    this.connectedFactor =
        builder.connectedFactor != null ? builder.connectedFactor : 1;
    this.mediumConfidenceThreshold =
        builder.mediumConfidenceThreshold != null ? builder.mediumConfidenceThreshold
            : 3;
    this.highConfidenceThreshold =
        builder.highConfidenceThreshold != null ? builder.highConfidenceThreshold
            : 10;
    this.activityRecognitionMinConfidence =
        builder.activityRecognitionMinConfidence != null
            ? builder.activityRecognitionMinConfidence
            : 75;
    this.mobileNetworkMinimumCommonRatio = builder.mobileNetworkMinimumCommonRatio != null
        ? builder.mobileNetworkMinimumCommonRatio : 0.6f;
    this.fingerprintsBufferSizeLimit = builder.fingerprintsBufferSizeLimit != null
        ? builder.fingerprintsBufferSizeLimit : 10;
    this.wifiMatcherEnabled =
        builder.wifiMatcherEnabled != null ? builder.wifiMatcherEnabled : true;
    this.gpsMatcherEnabled = builder.gpsMatcherEnabled != null ? builder.gpsMatcherEnabled : true;
    this.mobileNetworkMatcherEnabled = builder.mobileNetworkMatcherEnabled != null ?
        builder.mobileNetworkMatcherEnabled : true;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isWifiWeightEnabled() {
    return wifiWeightEnabled;
  }

  /**
   * Milliseconds, the same unit as the TimeUnit-based default.
   */
  public long getRelevantTime() {
    return relevantTime;
  }

  public float getGpsDistanceThreshold() {
    return gpsDistanceThreshold;
  }

  public float getWifiSimilarityThreshold() {
    return wifiSimilarityThreshold;
  }

  public int getConnectedFactor() {
    return connectedFactor;
  }

  public int getMediumConfidenceThreshold() {
    return mediumConfidenceThreshold;
  }

  public int getHighConfidenceThreshold() {
    return highConfidenceThreshold;
  }

  public int getActivityRecognitionMinConfidence() {
    return activityRecognitionMinConfidence;
  }

  public float getMobileNetworkMinimumCommonRatio() {
    return mobileNetworkMinimumCommonRatio;
  }

  public int getFingerprintsBufferSizeLimit() {
    return fingerprintsBufferSizeLimit;
  }

  public boolean isWifiMatcherEnabled() {
    return wifiMatcherEnabled;
  }

  public boolean isGpsMatcherEnabled() {
    return gpsMatcherEnabled;
  }

  public boolean isMobileNetworkMatcherEnabled() {
    return mobileNetworkMatcherEnabled;
  }

  /**
   * Public and in place. Every literal here must match the fallbacks in the private constructor,
   * or new VisitDetectionConfig() and an empty builder's build() stop being equal.
   */
  public void resetToDefaults() {
    this.enabled = true;
    this.wifiWeightEnabled = false;
    this.relevantTime = DEFAULT_RELEVANT_TIME;
    this.gpsDistanceThreshold = 200.0f;
    this.wifiSimilarityThreshold = 0.15f;
    this.connectedFactor = 1;
    this.mediumConfidenceThreshold = 3;
    this.highConfidenceThreshold = 10;
    this.activityRecognitionMinConfidence = 75;
    this.mobileNetworkMinimumCommonRatio = 0.6f;
    this.fingerprintsBufferSizeLimit = 10;
    this.wifiMatcherEnabled = true;
    this.gpsMatcherEnabled = true;
    this.mobileNetworkMatcherEnabled = true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Exact class match, so subclasses never compare equal to this class.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    VisitDetectionConfig that = (VisitDetectionConfig) o;

    if (enabled != that.enabled) {
      return false;
    }
    if (wifiWeightEnabled != that.wifiWeightEnabled) {
      return false;
    }
    if (relevantTime != that.relevantTime) {
      return false;
    }
    // Float.compare rather than != means NaN equals NaN and 0.0f differs from -0.0f, which keeps
    // equals reflexive for any float value.
    if (Float.compare(that.gpsDistanceThreshold, gpsDistanceThreshold) != 0) {
      return false;
    }
    if (Float.compare(that.wifiSimilarityThreshold, wifiSimilarityThreshold) != 0) {
      return false;
    }
    if (connectedFactor != that.connectedFactor) {
      return false;
    }
    if (mediumConfidenceThreshold != that.mediumConfidenceThreshold) {
      return false;
    }
    if (highConfidenceThreshold != that.highConfidenceThreshold) {
      return false;
    }
    if (activityRecognitionMinConfidence != that.activityRecognitionMinConfidence) {
      return false;
    }
    if (Float.compare(that.mobileNetworkMinimumCommonRatio, mobileNetworkMinimumCommonRatio)
        != 0) {
      return false;
    }
    if (fingerprintsBufferSizeLimit != that.fingerprintsBufferSizeLimit) {
      return false;
    }
    if (wifiMatcherEnabled != that.wifiMatcherEnabled) {
      return false;
    }
    if (gpsMatcherEnabled != that.gpsMatcherEnabled) {
      return false;
    }
    return mobileNetworkMatcherEnabled == that.mobileNetworkMatcherEnabled;
  }

  @Override
  public int hashCode() {
    // Combines fields in the same order as equals, multiplying by 31 at each step. Longs are
    // folded by XOR of their halves, and floats are hashed through their int bits.
    int result = (enabled ? 1 : 0);
    result = 31 * result + (wifiWeightEnabled ? 1 : 0);
    result = 31 * result + (int) (relevantTime ^ (relevantTime >>> 32));
    // Zero of either sign maps to 0, since -0.0f != +0.0f is false; equals still tells the two
    // apart through Float.compare, which is allowed because unequal objects may share a hash.
    // floatToIntBits gives every NaN the same bits, matching Float.compare treating NaNs as equal.
    result = 31 * result + (gpsDistanceThreshold != +0.0f
        ? Float.floatToIntBits(gpsDistanceThreshold) : 0);
    result = 31 * result + (wifiSimilarityThreshold != +0.0f
        ? Float.floatToIntBits(wifiSimilarityThreshold) : 0);
    result = 31 * result + connectedFactor;
    result = 31 * result + mediumConfidenceThreshold;
    result = 31 * result + highConfidenceThreshold;
    result = 31 * result + activityRecognitionMinConfidence;
    result = 31 * result + (mobileNetworkMinimumCommonRatio != +0.0f
        ? Float.floatToIntBits(mobileNetworkMinimumCommonRatio) : 0);
    result = 31 * result + fingerprintsBufferSizeLimit;
    result = 31 * result + (wifiMatcherEnabled ? 1 : 0);
    result = 31 * result + (gpsMatcherEnabled ? 1 : 0);
    result = 31 * result + (mobileNetworkMatcherEnabled ? 1 : 0);
    return result;
  }

  @NonNull
  @Override
  public String toString() {
    return "VisitDetectionConfig{" +
        "enabled=" + enabled +
        ", wifiWeightEnabled=" + wifiWeightEnabled +
        ", relevantTime=" + relevantTime +
        ", gpsDistanceThreshold=" + gpsDistanceThreshold +
        ", wifiSimilarityThreshold=" + wifiSimilarityThreshold +
        ", connectedFactor=" + connectedFactor +
        ", mediumConfidenceThreshold=" + mediumConfidenceThreshold +
        ", highConfidenceThreshold=" + highConfidenceThreshold +
        ", activityRecognitionMinConfidence=" + activityRecognitionMinConfidence +
        ", mobileNetworkMinimumCommonRatio=" + mobileNetworkMinimumCommonRatio +
        ", fingerprintsBufferSizeLimit=" + fingerprintsBufferSizeLimit +
        ", wifiMatcherEnabled=" + wifiMatcherEnabled +
        ", gpsMatcherEnabled=" + gpsMatcherEnabled +
        ", mobileNetworkMatcherEnabled=" + mobileNetworkMatcherEnabled +
        '}';
  }

  /**
   * Boxed fields start null, meaning use the default. Setters chain, and passing null to a setter
   * restores that field's default at build time.
   */
  public static class VisitDetectionConfigBuilder {

    private Boolean enabled;
    private Boolean wifiWeightEnabled;
    private Long relevantTime;
    private Float gpsDistanceThreshold;
    private Float wifiSimilarityThreshold;
    private Integer connectedFactor;
    private Integer mediumConfidenceThreshold;
    private Integer highConfidenceThreshold;
    private Integer activityRecognitionMinConfidence;
    private Float mobileNetworkMinimumCommonRatio;
    private Integer fingerprintsBufferSizeLimit;
    private Boolean wifiMatcherEnabled;
    private Boolean gpsMatcherEnabled;
    private Boolean mobileNetworkMatcherEnabled;

    public VisitDetectionConfigBuilder() {
    }

    /**
     * Autoboxes all fourteen values from the given config, so build with no further calls returns
     * a config equal to it. Every builder field is then non-null, so no default applies unless a
     * setter is later given null. A null argument throws NullPointerException on the first read.
     */
    public VisitDetectionConfigBuilder(VisitDetectionConfig visitDetectionConfig) {
      this.enabled = visitDetectionConfig.enabled;
      this.wifiWeightEnabled = visitDetectionConfig.wifiWeightEnabled;
      this.relevantTime = visitDetectionConfig.relevantTime;
      this.gpsDistanceThreshold = visitDetectionConfig.gpsDistanceThreshold;
      this.wifiSimilarityThreshold = visitDetectionConfig.wifiSimilarityThreshold;
      this.connectedFactor = visitDetectionConfig.connectedFactor;
      this.mediumConfidenceThreshold = visitDetectionConfig.mediumConfidenceThreshold;
      this.highConfidenceThreshold = visitDetectionConfig.highConfidenceThreshold;
      this.activityRecognitionMinConfidence = visitDetectionConfig.activityRecognitionMinConfidence;
      this.mobileNetworkMinimumCommonRatio = visitDetectionConfig.mobileNetworkMinimumCommonRatio;
      this.fingerprintsBufferSizeLimit = visitDetectionConfig.fingerprintsBufferSizeLimit;
      this.wifiMatcherEnabled = visitDetectionConfig.wifiMatcherEnabled;
      this.gpsMatcherEnabled = visitDetectionConfig.gpsMatcherEnabled;
      this.mobileNetworkMatcherEnabled = visitDetectionConfig.mobileNetworkMatcherEnabled;
    }

    public VisitDetectionConfigBuilder setEnabled(Boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    public VisitDetectionConfigBuilder setWifiWeightEnabled(Boolean wifiWeightEnabled) {
      this.wifiWeightEnabled = wifiWeightEnabled;
      return this;
    }

    public VisitDetectionConfigBuilder setRelevantTime(Long relevantTime) {
      this.relevantTime = relevantTime;
      return this;
    }

    public VisitDetectionConfigBuilder setGpsDistanceThreshold(Float gpsDistanceThreshold) {
      this.gpsDistanceThreshold = gpsDistanceThreshold;
      return this;
    }

    public VisitDetectionConfigBuilder setWifiSimilarityThreshold(Float wifiSimilarityThreshold) {
      this.wifiSimilarityThreshold = wifiSimilarityThreshold;
      return this;
    }

    public VisitDetectionConfigBuilder setConnectedFactor(Integer connectedFactor) {
      this.connectedFactor = connectedFactor;
      return this;
    }

    public VisitDetectionConfigBuilder setMediumConfidenceThreshold(Integer mediumConfidenceThreshold) {
      this.mediumConfidenceThreshold = mediumConfidenceThreshold;
      return this;
    }

    public VisitDetectionConfigBuilder setHighConfidenceThreshold(Integer highConfidenceThreshold) {
      this.highConfidenceThreshold = highConfidenceThreshold;
      return this;
    }

    public VisitDetectionConfigBuilder setActivityRecognitionMinConfidence(Integer activityRecognitionMinConfidence) {
      this.activityRecognitionMinConfidence = activityRecognitionMinConfidence;
      return this;
    }

    public VisitDetectionConfigBuilder setMobileNetworkMinimumCommonRatio(Float mobileNetworkMinimumCommonRatio) {
      this.mobileNetworkMinimumCommonRatio = mobileNetworkMinimumCommonRatio;
      return this;
    }

    public VisitDetectionConfigBuilder setFingerprintsBufferSizeLimit(Integer fingerprintsBufferSizeLimit) {
      this.fingerprintsBufferSizeLimit = fingerprintsBufferSizeLimit;
      return this;
    }

    public VisitDetectionConfigBuilder setWifiMatcherEnabled(Boolean wifiMatcherEnabled) {
      this.wifiMatcherEnabled = wifiMatcherEnabled;
      return this;
    }

    public VisitDetectionConfigBuilder setGpsMatcherEnabled(Boolean gpsMatcherEnabled) {
      this.gpsMatcherEnabled = gpsMatcherEnabled;
      return this;
    }

    public VisitDetectionConfigBuilder setMobileNetworkMatcherEnabled(Boolean mobileNetworkMatcherEnabled) {
      this.mobileNetworkMatcherEnabled = mobileNetworkMatcherEnabled;
      return this;
    }

    /**
     * Each call builds a new config from the current builder fields.
     */
    public VisitDetectionConfig build() {
      return new VisitDetectionConfig(this);
    }
  }
}
