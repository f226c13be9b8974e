package com.nornera.android.ads.private_;

import com.nornera.android.core.private_.AnalyticsConfig;
import com.nornera.android.core.private_.ConfigWrapper;
import com.nornera.android.core.private_.TransmissionLimits;

import java.util.concurrent.TimeUnit;

/**
 * Config checks that also require the ads analytics transmission interval to be at least one hour.
 */
public class AdsConfigValidator
    extends TransmissionLimits
{

  /**
   * One hour, which is 3600000 ms.
   */
  private static long minDurationMs = TimeUnit.HOURS.toMillis(1);

  public boolean isValid(AdsSdkConfig configWrapper)
  {
    return configWrapper != null
        && isValid((ConfigWrapper) configWrapper)
        && isDurationValid(configWrapper.getAdsAnalyticsConfig());
  }

  public AdsSdkConfig enforceMinimumDuration(AdsSdkConfig configWrapper)
  {
    if (configWrapper != null)
    {
      // The cast assumes normalize returns an AdsSdkConfigBuilder for this config.
      AdsSdkConfig.AdsSdkConfigBuilder builder = (AdsSdkConfig.AdsSdkConfigBuilder) normalize(configWrapper);
      AnalyticsConfig analyticsConfig = configWrapper.getAdsAnalyticsConfig();
      // Raises a too-short interval to the minimum, e.g. 600000 ms becomes 3600000 ms. Longer
      // intervals are left as they are.
      if (analyticsConfig != null && analyticsConfig.getTransmissionInterval() < minDurationMs)
      {
        builder.setAdsAnalyticsConfig(
            analyticsConfig.toBuilder()
                .withTransmissionInterval(minDurationMs).build());
      }
      return builder.build();
    }
    // A null input gives a null output.
    return null;
  }

  private boolean isDurationValid(AnalyticsConfig analyticsConfig)
  {
    return analyticsConfig != null && analyticsConfig.getTransmissionInterval() >= minDurationMs;
  }
}
