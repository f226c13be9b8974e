/*
 * Carries visit-detection settings in nullable fields, each tagged with its JSON key name. The
 * JSONObject constructor leaves parsing to JsonConfig and can throw ConfigParseException. The
 * remaining paths copy every value out of a VisitDetectionConfig and turn the fields back into one
 * through its builder, and clear resets them all to null.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.JsonConfig;

public class VisitDetectionJsonConfig extends JsonConfig
{
  //Visit Detector Config
  @JsonKey(key = "enabled")
  private Boolean enabled;
  @JsonKey(key = "relevant_time")
  private Long relevantTime;
  @JsonKey(key = "gps_distance")
  private Float gpsDistance;
  @JsonKey(key = "wifi_similarity")
  private Float wifiSimilarity;
  @JsonKey(key = "connected_factor")
  private Integer connectedFactor;
  @JsonKey(key = "medium_confidence")
  private Integer mediumConfidence;
  @JsonKey(key = "high_confidence")
  private Integer highConfidence;
  @JsonKey(key = "act_recog_min_confidence")
  private Integer actRecogMinConfidence;
  @JsonKey(key = "mobile_network_ratio")
  private Float mobileNetworkRatio;
  @JsonKey(key = "ww_enabled")
  private Boolean wwEnabled;
  @JsonKey(key = "fp_buffer_size")
  private Integer fpBufferSize;
  @JsonKey(key = "wifi_matcher_enabled")
  private Boolean wifiMatcherEnabled;
  @JsonKey(key = "gps_matcher_enabled")
  private Boolean gpsMatcherEnabled;
  @JsonKey(key = "mobile_network_matcher_enabled")
  private Boolean mobileNetworkMatcherEnabled;

  public VisitDetectionJsonConfig()
  {
  }

  public VisitDetectionJsonConfig(JSONObject jsonObject) throws ConfigParseException
  {
    super(jsonObject);
  }

  /**
   * Names differ between the two sides. For example, the config's wifi-weight flag lands in
   * wwEnabled under "ww_enabled", and its fingerprint buffer limit lands in fpBufferSize under
   * "fp_buffer_size".
   */
  public VisitDetectionJsonConfig(@NonNull VisitDetectionConfig config)
  {
    enabled = config.isEnabled();
    wwEnabled = config.isWifiWeightEnabled();
    relevantTime = config.getRelevantTime();
    gpsDistance = config.getGpsDistanceThreshold();
    wifiSimilarity = config.getWifiSimilarityThreshold();
    connectedFactor = config.getConnectedFactor();
    mediumConfidence = config.getMediumConfidenceThreshold();
    highConfidence = config.getHighConfidenceThreshold();
    actRecogMinConfidence = config.getActivityRecognitionMinConfidence();
    mobileNetworkRatio = config.getMobileNetworkMinimumCommonRatio();
    fpBufferSize = config.getFingerprintsBufferSizeLimit();
    wifiMatcherEnabled = config.isWifiMatcherEnabled();
    gpsMatcherEnabled = config.isGpsMatcherEnabled();
    mobileNetworkMatcherEnabled = config.isMobileNetworkMatcherEnabled();
  }

  /**
   * Sets every field back to null, the same state the no-argument constructor leaves.
   */
  public void clear()
  {
    enabled = null;
    relevantTime = null;
    gpsDistance = null;
    wifiSimilarity = null;
    connectedFactor = null;
    mediumConfidence = null;
    highConfidence = null;
    actRecogMinConfidence = null;
    wwEnabled = null;
    mobileNetworkRatio = null;
    fpBufferSize = null;
    wifiMatcherEnabled = null;
    gpsMatcherEnabled = null;
    mobileNetworkMatcherEnabled = null;
  }

  /**
   * Every field, null or not, goes to its matching builder setter, so a key absent from the JSON
   * reaches the builder as null.
   */
  public VisitDetectionConfig toSettings()
  {
    return new VisitDetectionConfig.VisitDetectionConfigBuilder()
      .setEnabled(enabled)
      .setRelevantTime(relevantTime)
      .setGpsDistanceThreshold(gpsDistance)
      .setWifiSimilarityThreshold(wifiSimilarity)
      .setConnectedFactor(connectedFactor)
      .setMediumConfidenceThreshold(mediumConfidence)
      .setHighConfidenceThreshold(highConfidence)
      .setActivityRecognitionMinConfidence(actRecogMinConfidence)
      .setMobileNetworkMinimumCommonRatio(mobileNetworkRatio)
      .setWifiWeightEnabled(wwEnabled)
      .setFingerprintsBufferSizeLimit(fpBufferSize)
      .setWifiMatcherEnabled(wifiMatcherEnabled)
      .setGpsMatcherEnabled(gpsMatcherEnabled)
      .setMobileNetworkMatcherEnabled(mobileNetworkMatcherEnabled)
      .build();
  }
}
