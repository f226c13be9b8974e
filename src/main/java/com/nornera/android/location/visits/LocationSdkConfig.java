/*
 * Aggregates the location SDK's sub-configurations on top of the shared ConfigWrapper fields and
 * is built through the nested Builder. Construction replaces every missing sub-configuration with
 * a freshly created default. It then merges a static table of per-event analytics settings into
 * the location analytics config, keeping any entry that config already has. newBuilder copies the
 * base fields and the sub-configuration references back into a Builder, so a rebuild starts from
 * the same values and runs the merge again. equals and hashCode cover the base fields through
 * super, plus every sub-configuration.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import com.nornera.android.core.private_.AnalyticsConfig;
import com.nornera.android.core.private_.ConfigWrapper;
import com.nornera.android.core.private_.EventConfig;

/**
 * Settings for SDK and services
 */
public class LocationSdkConfig extends ConfigWrapper
{
  /**
   * Class-wide event defaults keyed by event name. They are filled once in the static block and
   * afterwards only read, by the constructor. The values are handed out by reference, so every
   * config lacking a key receives the same EventConfig instance.
   */
  private static final Map<String, EventConfig> eventConfigs = new HashMap<>();

  //Scan Settings
  private ScanConfig scanConfig;

  //Service Settings
  private ServiceConfig serviceConfig;

  //User Applications Settings
  private UserApplicationsConfig userApplicationsConfig;

  //Visit Manager Settings
  private VisitManagerConfig visitManagerConfig;

  //Visit Detection Settings
  private VisitDetectionConfig visitDetectionConfig;

  //Visit Prediction Settings
  private AccuracySettings visitPredictionConfig;

  //VisitsModeManager Settings
  private VisitsModeManagerConfig visitsModeManagerConfig;

  //Location analytics settings
  private AnalyticsConfig locationAnalyticsConfig;

  //Environment Detector Settings
  private EnvironmentDetectorConfig environmentDetectorConfig;

  //User session Settings
  private UserSessionConfig userSessionConfig;

  //Critical Error Analytics config
  private AnalyticsConfig criticalErrorConfig;

  /**
   * Three event types get both real-time and forced, three more get only forced, and the remaining
   * eight get only a priority between 1 and 4. These settings apply only where the analytics
   * config has no entry of its own.
   */
  static
  {
    eventConfigs.put("data_collection_disabled_event",
        new EventConfig.EventConfigBuilder()
            .withRealTime(true)
            .withForced(true).build());

    eventConfigs.put("privacy_event",
        new EventConfig.EventConfigBuilder()
            .withRealTime(true)
            .withForced(true).build());

    eventConfigs.put("health_event",
        new EventConfig.EventConfigBuilder()
            .withRealTime(true)
            .withForced(true).build());

    eventConfigs.put("custom_event",
        new EventConfig.EventConfigBuilder()
            .withForced(true).build());

    eventConfigs.put("user_session_event",
        new EventConfig.EventConfigBuilder()
            .withForced(true).build());

    eventConfigs.put("screen_view_event",
        new EventConfig.EventConfigBuilder()
            .withForced(true).build());

    eventConfigs.put("user_profile",
        new EventConfig.EventConfigBuilder()
            .withPriority(1).build());

    eventConfigs.put("connection_event",
        new EventConfig.EventConfigBuilder()
            .withPriority(2).build());

    eventConfigs.put("mobile_network_info_event",
        new EventConfig.EventConfigBuilder()
            .withPriority(2).build());

    eventConfigs.put("runtime_permissions",
        new EventConfig.EventConfigBuilder()
            .withPriority(3).build());

    eventConfigs.put("storage_operation_event",
        new EventConfig.EventConfigBuilder()
            .withPriority(4).build());

    eventConfigs.put("request_performed_event",
        new EventConfig.EventConfigBuilder()
            .withPriority(3).build());

    eventConfigs.put("gps_location_event",
        new EventConfig.EventConfigBuilder()
            .withPriority(1).build());

    eventConfigs.put("wifi_scan_event",
        new EventConfig.EventConfigBuilder()
            .withPriority(1).build());
  }

  private LocationSdkConfig(Builder builder)
  {
    super(builder);

    // A null from the builder means the sub-config was not set. Each one gets its own new default
    // instance, so two configs built without it do not share one object.
    this.scanConfig = builder.scanConfig != null ? builder.scanConfig : new ScanConfig();
    this.serviceConfig = builder.serviceConfig != null ? builder.serviceConfig : new ServiceConfig();
    this.userApplicationsConfig = builder.userApplicationsConfig != null ? builder.userApplicationsConfig : new UserApplicationsConfig();
    this.visitManagerConfig = builder.visitManagerConfig != null ? builder.visitManagerConfig : new VisitManagerConfig();
    this.visitDetectionConfig = builder.visitDetectionConfig != null ? builder.visitDetectionConfig : new VisitDetectionConfig();
    this.visitPredictionConfig = builder.visitPredictionConfig != null ? builder.visitPredictionConfig : new AccuracySettings();
    this.visitsModeManagerConfig = builder.visitsModeManagerConfig != null ? builder.visitsModeManagerConfig : new VisitsModeManagerConfig();
    this.locationAnalyticsConfig = builder.locationAnalyticsConfig != null ? builder.locationAnalyticsConfig : new AnalyticsConfig();
    this.environmentDetectorConfig = builder.environmentDetectorConfig != null ? builder.environmentDetectorConfig : new EnvironmentDetectorConfig();
    this.userSessionConfig = builder.userSessionConfig != null ? builder.userSessionConfig : new UserSessionConfig();
    this.criticalErrorConfig = builder.criticalErrorConfig != null ? builder.criticalErrorConfig : new AnalyticsConfig();

    // This runs after locationAnalyticsConfig is resolved, so it never works on null. Missing keys
    // are added into the map returned by getEventConfigs. An existing key, for example a supplied
    // "gps_location_event", keeps its own value.
    Map<String, EventConfig> eventsConfig = locationAnalyticsConfig.getEventConfigs();
    for (Map.Entry<String, EventConfig> eventConfig : eventConfigs.entrySet())
    {
      if (!eventsConfig.containsKey(eventConfig.getKey()))
      {
        eventsConfig.put(eventConfig.getKey(), eventConfig.getValue());
      }
    }
  }

  @Override
  public ConfigWrapperBuilder toBuilder()
  {
    // Hands back this class's Builder through the base builder type, so callers holding only a
    // ConfigWrapper still get the location fields copied.
    return newBuilder();
  }

  /**
   * Copies every field back into a new builder. The casts are needed because the inherited setters
   * return the base builder type.
   */
  public Builder newBuilder()
  {
    // The base fields are set first because their setters return the base builder type. The
    // location setters can only be chained after the cast. Sub-configs are passed by reference, so
    // the new builder holds the same objects this config does.
    return ((Builder) new Builder()
        .setTimestamp(timestamp)
        .setCoreConfig(coreConfig)
        .setUpdateTiming(updateTiming)
        .setPrivacyConfig(privacyConfig))
        .setScanConfig(scanConfig)
        .setServiceConfig(serviceConfig)
        .setUserApplicationsConfig(userApplicationsConfig)
        .setVisitManagerConfig(visitManagerConfig)
        .setVisitDetectionConfig(visitDetectionConfig)
        .setVisitPredictionConfig(visitPredictionConfig)
        .setVisitsModeManagerConfig(visitsModeManagerConfig)
        .setLocationAnalyticsConfig(locationAnalyticsConfig)
        .setEnvironmentDetectorConfig(environmentDetectorConfig)
        .setUserSessionConfig(userSessionConfig)
        .setCriticalErrorConfig(criticalErrorConfig);
  }

  public ScanConfig getScanConfig()
  {
    return scanConfig;
  }

  public ServiceConfig getServiceConfig()
  {
    return serviceConfig;
  }

  public UserApplicationsConfig getUserApplicationsConfig()
  {
    return userApplicationsConfig;
  }

  public VisitManagerConfig getVisitManagerConfig()
  {
    return visitManagerConfig;
  }

  public EnvironmentDetectorConfig getEnvironmentDetectorConfig()
  {
    return environmentDetectorConfig;
  }

  public AnalyticsConfig getLocationAnalyticsConfig()
  {
    return locationAnalyticsConfig;
  }

  public AnalyticsConfig getCriticalErrorConfig()
  {
    return criticalErrorConfig;
  }

  public VisitDetectionConfig getVisitDetectionConfig()
  {
    return visitDetectionConfig;
  }

  public AccuracySettings getVisitPredictionConfig()
  {
    return visitPredictionConfig;
  }

  public VisitsModeManagerConfig getVisitsModeManagerConfig()
  {
    return visitsModeManagerConfig;
  }

  public UserSessionConfig getUserSessionConfig()
  {
    return userSessionConfig;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }

    // instanceof, unlike the getClass check in EnvironmentDetectorConfig, also accepts subclasses.
    // super.equals then compares the base fields before the cast.
    if (!(o instanceof LocationSdkConfig))
    {
      return false;
    }

    if (!super.equals(o))
    {
      return false;
    }

    LocationSdkConfig that = (LocationSdkConfig) o;

    // The constructor sets every sub-config to a non-null value, but the null-safe form keeps
    // equals from throwing if that ever changes.
    if (scanConfig != null ? !scanConfig.equals(that.scanConfig) : that.scanConfig != null)
    {
      return false;
    }
    if (serviceConfig != null ? !serviceConfig.equals(that.serviceConfig) : that.serviceConfig != null)
    {
      return false;
    }
    if (userApplicationsConfig != null ? !userApplicationsConfig.equals(that.userApplicationsConfig) : that.userApplicationsConfig != null)
    {
      return false;
    }
    if (visitManagerConfig != null ? !visitManagerConfig.equals(that.visitManagerConfig) : that.visitManagerConfig != null)
    {
      return false;
    }
    if (visitDetectionConfig != null ? !visitDetectionConfig.equals(that.visitDetectionConfig) : that.visitDetectionConfig != null)
    {
      return false;
    }
    if (visitPredictionConfig != null ? !visitPredictionConfig.equals(that.visitPredictionConfig) : that.visitPredictionConfig != null)
    {
      return false;
    }
    if (visitsModeManagerConfig != null ? !visitsModeManagerConfig.equals(that.visitsModeManagerConfig) : that.visitsModeManagerConfig != null)
    {
      return false;
    }
    if (environmentDetectorConfig != null ? !environmentDetectorConfig.equals(that.environmentDetectorConfig) : that.environmentDetectorConfig != null)
    {
      return false;
    }
    if (userSessionConfig != null ? !userSessionConfig.equals(that.userSessionConfig) : that.userSessionConfig != null)
    {
      return false;
    }
    if (locationAnalyticsConfig != null ? !locationAnalyticsConfig.equals(that.locationAnalyticsConfig) : that.locationAnalyticsConfig != null)
    {
      return false;
    }
    return criticalErrorConfig != null ? criticalErrorConfig.equals(that.criticalErrorConfig) : that.criticalErrorConfig == null;
  }

  @Override
  public int hashCode()
  {
    // Starts from the base hash so configs that differ only in ConfigWrapper fields hash apart.
    // The fields folded in are the same set equals compares, so equal configs always hash equal.
    int result = super.hashCode();
    result = 31 * result + (scanConfig != null ? scanConfig.hashCode() : 0);
    result = 31 * result + (serviceConfig != null ? serviceConfig.hashCode() : 0);
    result = 31 * result + (userApplicationsConfig != null ? userApplicationsConfig.hashCode() : 0);
    result = 31 * result + (visitManagerConfig != null ? visitManagerConfig.hashCode() : 0);
    result = 31 * result + (visitDetectionConfig != null ? visitDetectionConfig.hashCode() : 0);
    result = 31 * result + (visitPredictionConfig != null ? visitPredictionConfig.hashCode() : 0);
    result = 31 * result + (visitsModeManagerConfig != null ? visitsModeManagerConfig.hashCode() : 0);
    result = 31 * result + (environmentDetectorConfig != null ? environmentDetectorConfig.hashCode() : 0);
    result = 31 * result + (userSessionConfig != null ? userSessionConfig.hashCode() : 0);
    result = 31 * result + (locationAnalyticsConfig != null ? locationAnalyticsConfig.hashCode() : 0);
    result = 31 * result + (criticalErrorConfig != null ? criticalErrorConfig.hashCode() : 0);
    return result;
  }

  @NonNull
  @Override
  public String toString()
  {
    // Lists the base fields first, then each sub-config through its own toString.
    return "LocationSdkConfig{" +
        "timestamp=" + timestamp +
        ", coreConfig=" + coreConfig +
        ", updateTiming=" + updateTiming +
        ", privacyConfig=" + privacyConfig +
        ", scanConfig=" + scanConfig +
        ", serviceConfig=" + serviceConfig +
        ", userApplicationsConfig=" + userApplicationsConfig +
        ", visitManagerConfig=" + visitManagerConfig +
        ", visitDetectionConfig=" + visitDetectionConfig +
        ", visitPredictionConfig=" + visitPredictionConfig +
        ", visitsModeManagerConfig=" + visitsModeManagerConfig +
        ", environmentDetectorConfig=" + environmentDetectorConfig +
        ", userSessionConfig=" + userSessionConfig +
        ", locationAnalyticsConfig=" + locationAnalyticsConfig +
        ", criticalErrorConfig=" + criticalErrorConfig +
        '}';
  }

  /**
   * Each location setter only stores a reference and returns this Builder. Nothing is validated or
   * defaulted until build.
   */
  public static class Builder extends ConfigWrapperBuilder
  {
    /**
     * Null means unset, and the config constructor substitutes a new default instance.
     */
    private UserSessionConfig userSessionConfig;
    private ScanConfig scanConfig;
    private ServiceConfig serviceConfig;
    private UserApplicationsConfig userApplicationsConfig;
    private VisitManagerConfig visitManagerConfig;
    private VisitDetectionConfig visitDetectionConfig;
    private AccuracySettings visitPredictionConfig;
    private VisitsModeManagerConfig visitsModeManagerConfig;
    private AnalyticsConfig locationAnalyticsConfig;
    private AnalyticsConfig criticalErrorConfig;
    private EnvironmentDetectorConfig environmentDetectorConfig;

    /**
     * Answers the base class's request for the current builder with this same instance via self.
     */
    @Override
    public ConfigWrapperBuilder getThis()
    {
      return self();
    }

    public Builder setScanConfig(ScanConfig scanConfig)
    {
      this.scanConfig = scanConfig;
      return this;
    }

    public Builder setServiceConfig(ServiceConfig serviceConfig)
    {
      this.serviceConfig = serviceConfig;
      return this;
    }

    public Builder setUserApplicationsConfig(UserApplicationsConfig userApplicationsConfig)
    {
      this.userApplicationsConfig = userApplicationsConfig;
      return this;
    }

    public Builder setVisitManagerConfig(VisitManagerConfig visitManagerConfig)
    {
      this.visitManagerConfig = visitManagerConfig;
      return this;
    }

    public Builder setLocationAnalyticsConfig(AnalyticsConfig locationAnalyticsConfig)
    {
      this.locationAnalyticsConfig = locationAnalyticsConfig;
      return this;
    }

    public Builder setCriticalErrorConfig(AnalyticsConfig criticalErrorConfig)
    {
      this.criticalErrorConfig = criticalErrorConfig;
      return this;
    }

    public Builder setEnvironmentDetectorConfig(EnvironmentDetectorConfig environmentDetectorConfig)
    {
      this.environmentDetectorConfig = environmentDetectorConfig;
      return this;
    }

    public Builder setVisitDetectionConfig(VisitDetectionConfig visitDetectionConfig)
    {
      this.visitDetectionConfig = visitDetectionConfig;
      return this;
    }

    public Builder setVisitPredictionConfig(AccuracySettings visitPredictionConfig)
    {
      this.visitPredictionConfig = visitPredictionConfig;
      return this;
    }

    public Builder setVisitsModeManagerConfig(VisitsModeManagerConfig visitsModeManagerConfig)
    {
      this.visitsModeManagerConfig = visitsModeManagerConfig;
      return this;
    }

    public Builder setUserSessionConfig(UserSessionConfig userSessionConfig)
    {
      this.userSessionConfig = userSessionConfig;
      return this;
    }

    /**
     * Each call builds a new config and runs the event-config merge again against whichever
     * analytics config this builder holds.
     */
    public LocationSdkConfig build()
    {
      return new LocationSdkConfig(this);
    }

    public Builder self()
    {
      return this;
    }
  }
}
