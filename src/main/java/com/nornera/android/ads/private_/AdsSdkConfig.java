package com.nornera.android.ads.private_;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.annotations.Internal;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.AnalyticsConfig;
import com.nornera.android.core.private_.ConfigWrapper;
import com.nornera.android.core.private_.ConfigWrapper.ConfigWrapperBuilder;
import com.nornera.android.core.private_.EventConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Ads SDK configuration that wraps the core config with ads analytics, critical error and
 * viewability parts, and defaults for missing parts.
 */
public class AdsSdkConfig
    extends ConfigWrapper
{

  public static final String TAG = Logger.getTag(AdsSdkConfig.class);

  /**
   * Default priority per ads event name; these are used only when the server config has no entry
   * for that event.
   */
  private static final Map<String, EventConfig> eventConfigs = new HashMap<>();

  static
  {
    eventConfigs.put("screen_impression_info", new EventConfig.EventConfigBuilder().withPriority(2).build());
    eventConfigs.put("impression", new EventConfig.EventConfigBuilder().withPriority(4).build());
    eventConfigs.put("page_view_error", new EventConfig.EventConfigBuilder().withPriority(3).build());
    eventConfigs.put("impression_error", new EventConfig.EventConfigBuilder().withPriority(4).build());
    eventConfigs.put("ad_load", new EventConfig.EventConfigBuilder().withPriority(2).build());
    eventConfigs.put("back_to_app", new EventConfig.EventConfigBuilder().withPriority(4).build());
    eventConfigs.put("webview_loading_error", new EventConfig.EventConfigBuilder().withPriority(4).build());
    eventConfigs.put("ad_request", new EventConfig.EventConfigBuilder().withPriority(3).build());
    eventConfigs.put("reward", new EventConfig.EventConfigBuilder().withPriority(2).build());
    eventConfigs.put("click", new EventConfig.EventConfigBuilder().withPriority(1).build());
    eventConfigs.put("click_coord", new EventConfig.EventConfigBuilder().withPriority(2).build());
    eventConfigs.put("webview_loading", new EventConfig.EventConfigBuilder().withPriority(4).build());
    eventConfigs.put("page_view", new EventConfig.EventConfigBuilder().withPriority(3).build());
    eventConfigs.put("ad_request_failure", new EventConfig.EventConfigBuilder().withPriority(3).build());
    eventConfigs.put("click_error", new EventConfig.EventConfigBuilder().withPriority(1).build());
  }

  @VisibleForTesting
  public AnalyticsConfig adsAnalyticsConfig;
  @Internal
  private AnalyticsConfig criticalErrorConfig;
  private ViewabilityConfig viewabilityConfig;

  public AdsSdkConfig(AdsSdkConfigBuilder builder)
  {
    super(builder);
    this.adsAnalyticsConfig = builder.analyticsConfig != null ? builder.analyticsConfig : new AnalyticsConfig();
    this.criticalErrorConfig = builder.criticalErrorConfig != null ? builder.criticalErrorConfig : new AnalyticsConfig();
    this.viewabilityConfig = builder.viewabilityConfig != null ? builder.viewabilityConfig : new ViewabilityConfig();

    // Changes the map in place, so the supplied analytics config itself gains the default events.
    Map<String, EventConfig> configMap = adsAnalyticsConfig.getEventConfigs();

    for (Map.Entry<String, EventConfig> entry : eventConfigs.entrySet())
    {
      // Server values win: an event set by the server keeps its priority.
      if (!configMap.containsKey(entry.getKey()))
      {
        configMap.put(entry.getKey(), entry.getValue());
      }
    }
  }

  public AnalyticsConfig getCriticalErrorConfig()
  {
    return criticalErrorConfig;
  }

  public AnalyticsConfig getAdsAnalyticsConfig()
  {
    return adsAnalyticsConfig;
  }

  public ViewabilityConfig getViewabilityConfig()
  {
    return viewabilityConfig;
  }

  public AdsSdkConfig.AdsSdkConfigBuilder toBuilder()
  {
    // Carries the base fields too, so a config rebuilt from it, as normalize does, keeps them.
    AdsSdkConfig.AdsSdkConfigBuilder builder = new AdsSdkConfig.AdsSdkConfigBuilder();
    builder.setTimestamp(timestamp).setCoreConfig(coreConfig).setUpdateTiming(updateTiming)
        .setPrivacyConfig(privacyConfig);
    return builder
        .setAdsAnalyticsConfig(adsAnalyticsConfig)
        .setCriticalErrorConfig(criticalErrorConfig)
        .setViewabilityConfig(viewabilityConfig);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    else if (!(o instanceof AdsSdkConfig))
    {
      return false;
    }
    else if (!super.equals(o))
    {
      return false;
    }
    else
    {
      AdsSdkConfig that = (AdsSdkConfig) o;
      // Null-tolerant comparison of each ads part after the base fields match.
      if (this.adsAnalyticsConfig != null ? !this.adsAnalyticsConfig.equals(that.adsAnalyticsConfig) : that.adsAnalyticsConfig != null)
      {
        return false;
      }
      else if (this.viewabilityConfig != null ? !this.viewabilityConfig.equals(that.viewabilityConfig) : that.viewabilityConfig != null)
      {
        return false;
      }
      else
      {
        return this.criticalErrorConfig != null ? this.criticalErrorConfig.equals(that.criticalErrorConfig) : that.criticalErrorConfig == null;
      }
    }
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + (this.adsAnalyticsConfig != null ? this.adsAnalyticsConfig.hashCode() : 0);
    result = 31 * result + (this.viewabilityConfig != null ? this.viewabilityConfig.hashCode() : 0);
    result = 31 * result + (this.criticalErrorConfig != null ? this.criticalErrorConfig.hashCode() : 0);
    return result;
  }

  @Override
  @NonNull
  public String toString()
  {
    return "AdsSdkConfig{" +
        "timestamp=" + this.timestamp +
        ", coreConfig=" + this.coreConfig +
        ", updateTiming=" + this.updateTiming +
        ", privacyConfig=" + this.privacyConfig +
        ", adsAnalyticsConfig=" + this.adsAnalyticsConfig +
        ", viewabilityConfig=" + this.viewabilityConfig +
        ", criticalErrorConfig=" + this.criticalErrorConfig +
        '}';
  }

  public static class AdsSdkConfigBuilder
      extends ConfigWrapperBuilder
  {
    private AnalyticsConfig analyticsConfig;
    private AnalyticsConfig criticalErrorConfig;
    private ViewabilityConfig viewabilityConfig;

    public AdsSdkConfigBuilder()
    {
    }

    @Override
    public ConfigWrapperBuilder getThis()
    {
      return this.self();
    }

    public AdsSdkConfig.AdsSdkConfigBuilder setAdsAnalyticsConfig(AnalyticsConfig analyticsConfig)
    {
      this.analyticsConfig = analyticsConfig;
      return this;
    }

    public AdsSdkConfig.AdsSdkConfigBuilder setViewabilityConfig(ViewabilityConfig viewabilityConfig)
    {
      this.viewabilityConfig = viewabilityConfig;
      return this;
    }

    public AdsSdkConfig.AdsSdkConfigBuilder setCriticalErrorConfig(AnalyticsConfig criticalErrorConfig)
    {
      this.criticalErrorConfig = criticalErrorConfig;
      return this;
    }

    public AdsSdkConfig build()
    {
      return new AdsSdkConfig(this);
    }

    public AdsSdkConfig.AdsSdkConfigBuilder self()
    {
      return this;
    }
  }
}
