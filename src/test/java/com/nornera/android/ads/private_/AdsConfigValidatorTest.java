package com.nornera.android.ads.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nornera.android.core.private_.AnalyticsConfig;
import com.nornera.android.core.private_.PrivacyConfig;
import com.nornera.android.core.private_.UpdateTiming;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AdsConfigValidatorTest
{

  private static AnalyticsConfig analytics(long intervalMs)
  {
    return new AnalyticsConfig.AnalyticsConfigBuilder().withTransmissionInterval(intervalMs).build();
  }

  @Test
  public void tooShortIntervalIsRaisedToAnHourAndBaseFieldsAreKept()
  {
    // Ten minutes is below the one-hour minimum, so the config starts out invalid.
    AdsSdkConfig.AdsSdkConfigBuilder builder = new AdsSdkConfig.AdsSdkConfigBuilder()
        .setAdsAnalyticsConfig(analytics(TimeUnit.MINUTES.toMillis(10)));
    // These base fields are set so the final equality shows clamping keeps them.
    builder.setTimestamp(42L);
    builder.setUpdateTiming(new UpdateTiming(TimeUnit.HOURS.toMillis(5), TimeUnit.HOURS.toMillis(1)));
    builder.setPrivacyConfig(new PrivacyConfig(true, Collections.singleton("BR")));
    AdsConfigValidator validator = new AdsConfigValidator();
    AdsSdkConfig config = builder.build();
    assertFalse(validator.isValid(config));

    AdsSdkConfig clamped = validator.enforceMinimumDuration(config);

    assertTrue(validator.isValid(clamped));
    // The same builder, with only the interval changed to one hour, must give a config equal to
    // the clamped one in every field.
    assertEquals(builder.setAdsAnalyticsConfig(analytics(TimeUnit.HOURS.toMillis(1))).build(), clamped);
  }
}
