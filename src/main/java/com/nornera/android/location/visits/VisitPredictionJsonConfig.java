/*
 * Converts visit-prediction settings between AccuracySettings and nullable fields tagged with JSON
 * keys, including a list of time-of-day entries and two sets of activity transitions. The
 * AccuracySettings constructor fills every field and builds the collections from the settings'
 * schedule and activity types. toSettings reverses this and leaves a collection null when its
 * field is null. The backoff mode travels as a name: backoffTypeName writes it and
 * getTransitBackoffType reads it back.
 */
package com.nornera.android.location.visits;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.JsonConfig;

public class VisitPredictionJsonConfig extends JsonConfig
{
  @JsonKey(key = "enabled")
  private Boolean enabled;
  @JsonKey(key = "dwell_time")
  private Long dwellTime;

  @JsonKey(key = "tg_enabled")
  private Boolean tgEnabled;
  @JsonKey(key = "transit_radius")
  private Double transitRadius;
  @JsonKey(key = "transit_backoff")
  private String transitBackoff;

  @JsonKey(key = "transit_max_radius")
  private Double transitMaxRadius;
  @JsonKey(key = "pa_enabled")
  private Boolean paEnabled;

  @JsonKey(key = "radius")
  private Integer radius;
  @JsonKey(key = "max_radius")
  private Integer maxRadius;
  @JsonKey(key = "latency")
  private Long latency;
  @JsonKey(key = "max_latency")
  private Long maxLatency;
  @JsonKey(key = "activity_transitions_enabled")
  private Boolean activityTransitionsEnabled;
  @JsonKey(key = "max_runs")
  private Integer maxRuns;
  @JsonKey(key = "exp_threshold")
  private Integer expThreshold;

  @JsonKey(key = "responsiveness_delay")
  private Integer responsivenessDelay;
  @JsonKey(key = "stationary_transitions")
  private Set<ActivityTransitionRecord> stationaryTransitions;
  @JsonKey(key = "transit_transitions")
  private Set<ActivityTransitionRecord> transitTransitions;

  @JsonKey(key = "sg_enabled")
  private Boolean sgEnabled;
  @JsonKey(key = "meaningful_times")
  private List<TimeOfDayJson> meaningfulTimes;

  @JsonKey(key = "wakeup_alarm_enabled")
  private Boolean wakeupAlarmEnabled;
  @JsonKey(key = "geofence_duration")
  private Long geofenceDuration;

  public VisitPredictionJsonConfig()
  {
  }

  public VisitPredictionJsonConfig(JSONObject jsonObject) throws ConfigParseException
  {
    super(jsonObject);
  }

  /**
   * Field names follow the JSON keys rather than the settings getters; for example, the loitering
   * delay goes to dwellTime and the minimum alarm interval goes to latency.
   */
  public VisitPredictionJsonConfig(AccuracySettings settings)
  {
    enabled = settings.isEnabled();
    tgEnabled = settings.isDwellModeEnabled();
    paEnabled = settings.isTrackingEnabled();
    dwellTime = settings.getLoiteringDelay();
    transitRadius = settings.getMinDwellRadius();
    transitMaxRadius = settings.getMaxDwellRadius();
    radius = settings.getPredictorRadius();
    maxRadius = settings.getMaxPredictorRadius();
    latency = settings.getMinAlarmInterval();
    maxLatency = settings.getMaxAlarmInterval();
    maxRuns = settings.getMaxAlarmCount();
    expThreshold = settings.getBackOffThreshold();
    transitBackoff = backoffTypeName(settings.getBackOffMode());
    responsivenessDelay = settings.getResponsivenessDelay();
    activityTransitionsEnabled = settings.isActivityTransitionEnabled();
    sgEnabled = settings.isPredictorModeEnabled();

    // The collections are always created here, even when the settings' sources are empty, so an
    // object built this way never has null lists or sets.
    meaningfulTimes = new ArrayList<>();
    wakeupAlarmEnabled = settings.isAlarmWakeupEnabled();
    geofenceDuration = settings.getGeofenceExpiration();

    for (ScheduleEntry scheduleEntry : settings.getScheduleSettings())
    {
      meaningfulTimes.add(new TimeOfDayJson(scheduleEntry));
    }

    stationaryTransitions = new HashSet<>();
    for (ActivityTransition transition : settings.getStillActivityTypes())
    {
      stationaryTransitions.add(new ActivityTransitionRecord(transition));
    }
    
    transitTransitions = new HashSet<>();
    for (ActivityTransition transition : settings.getMovingActivityTypes())
    {
      transitTransitions.add(new ActivityTransitionRecord(transition));
    }
  }

  /**
   * Resets every field, including the collections, to null so that toSettings treats each as
   * absent.
   */
  public void clear()
  {
    enabled = null;
    dwellTime = null;
    transitRadius = null;
    transitBackoff = null;
    tgEnabled = null;
    transitMaxRadius = null;
    radius = null;
    maxRadius = null;
    latency = null;
    maxLatency = null;
    maxRuns = null;
    expThreshold = null;
    meaningfulTimes = null;
    responsivenessDelay = null;
    sgEnabled = null;
    stationaryTransitions = null;
    transitTransitions = null;
    activityTransitionsEnabled = null;
    paEnabled = null;
    wakeupAlarmEnabled = null;
    geofenceDuration = null;
  }

  public AccuracySettings toSettings()
  {
    // An absent list is passed on as null, while a present but empty list becomes an empty set, so
    // the builder receives the two cases differently.
    Set<ScheduleEntry> times = null;

    if (meaningfulTimes != null)
    {
      times = new HashSet<>();

      // The list is collected into a HashSet, so the order of the JSON entries is not kept.
      for (TimeOfDayJson time : meaningfulTimes)
      {
        times.add(time.toModel());
      }
    }

    Set<ActivityTransition> stationaryTransitionsEvents = null;
    if (stationaryTransitions != null)
    {
      stationaryTransitionsEvents = new HashSet<>();

      for (ActivityTransitionRecord record : stationaryTransitions)
      {
        stationaryTransitionsEvents.add(record.toModel());
      }
    }

    Set<ActivityTransition> transitTransitionsEvents = null;
    if (transitTransitions != null)
    {
      transitTransitionsEvents = new HashSet<>();

      for (ActivityTransitionRecord record : transitTransitions)
      {
        transitTransitionsEvents.add(record.toModel());
      }
    }

    // Resolved before the builder chain; this is null when "transit_backoff" was absent.
    Integer backoffMode = getTransitBackoffType();

    return new AccuracySettings.Builder()
      .setEnabled(enabled)
      .setLoiteringDelay(dwellTime)
      .setMinDwellRadius(transitRadius)
      .setMaxDwellRadius(transitMaxRadius)
      .setPredictorRadius(radius)
      .setMaxPredictorRadius(maxRadius)
      .setMinAlarmInterval(latency)
      .setMaxAlarmInterval(maxLatency)
      .setMaxAlarmCount(maxRuns)
      .setBackOffThreshold(expThreshold)
      .setBackOffMode(backoffMode)
      .setScheduleSettings(times)
      .setAlarmWakeupEnabled(wakeupAlarmEnabled)
      .setGeofenceExpiration(geofenceDuration)
      .setResponsivenessDelay(responsivenessDelay)
      .setPredictorModeEnabled(sgEnabled)
      .setStillActivityTypes(stationaryTransitionsEvents)
      .setMovingActivityTypes(transitTransitionsEvents)
      .setActivityTransitionEnabled(activityTransitionsEnabled)
      .setTrackingEnabled(paEnabled)
      .setDwellModeEnabled(tgEnabled)
      .build();
  }

  // 0 is the constant backoff, 1 the linear one
  private Integer getTransitBackoffType()
  {
    // Any string other than "constant", for example "exponential" or a misspelling, maps to 1 just
    // as "linear" does. Only a missing value gives null.
    Integer backoffMode = null;
    
    if (transitBackoff != null)
    {
      switch (transitBackoff)
      {
        case "constant":
          backoffMode = 0;
          break;
        case "linear":
        default:
          backoffMode = 1;
          break;
      }
    }

    return backoffMode;
  }

  /**
   * 0 gives "constant" and every other int gives "linear". For example, mode 2 is written as
   * "linear" and read back as 1, so a round trip turns any nonzero mode into 1.
   */
  @VisibleForTesting
  static String backoffTypeName(int type)
  {
    if (type == 0)
    {
      return "constant";
    }
    else
    {
      return "linear";
    }
  }
}
