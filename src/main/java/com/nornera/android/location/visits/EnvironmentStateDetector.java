/*
 * Decides whether the device is indoors or outdoors and posts the answer on the event bus as an
 * EnvironmentStateEvent. After register it keeps the latest mobile-network scan and Wi-Fi
 * statistics, and onStop clears them. onStart asks for activity recognition, and each answer or
 * error runs a fallback chain: the activity result first, then the stored cell scan, then the
 * Wi-Fi classifier. Each answer or error publishes exactly one event, and that event can carry
 * state 0 when no step decided.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.TimeProvider;

import java.util.Collection;

public class EnvironmentStateDetector extends BaseLocationService
{
  private static final String logTag = Logger.getTag(EnvironmentStateDetector.class);

  /**
   * Each new scan event replaces this value, and onStop sets it back to null.
   */
  @VisibleForTesting
  MobileNetworkScanEvent lastScanResults;

  @VisibleForTesting
  LocationAccuracyChecker activityChecker;

  @VisibleForTesting
  WifiScanStats wifiStats;

  @VisibleForTesting
  WifiScanEvaluator cellEvaluator;
  @VisibleForTesting
  EnvironmentStateClassifier stateClassifier;

  @VisibleForTesting
  ListenerAdapter<MobileNetworkScanEvent> scanResultsObserver;

  @VisibleForTesting
  ListenerAdapter<WifiScanEvent> wifiStatsObserver;
  @VisibleForTesting
  ListenerAdapter<ActivityDetectedEvent> activityObserver;

  private ConfigProvider settings;
  private TimeProvider timeProvider;

  private EnvironmentStateDetector(Builder builder)
  {
    super(builder.eventBus);
    CoreContext.setContext(builder.context);
    this.settings = builder.settings;
    this.timeProvider = builder.timeProvider;

    // Thresholds and ranges are read only once, here, so later config changes do not reach these
    // evaluators.
    EnvironmentDetectorConfig config = getConfig();
    // Uses a minimum confidence of 75 when there is no visit-detection config.
    this.activityChecker = new LocationAccuracyChecker(getThreshold());
    this.cellEvaluator = new WifiScanEvaluator(config.getOutdoorRange(), config.getIndoorRange());
    this.stateClassifier = new EnvironmentStateClassifier(config);

    this.scanResultsObserver = new ListenerAdapter<>(new DefaultEventListener(this)
    {
      @Override
      public void onEvent(Event event)
      {
        onScanResults((MobileNetworkScanEvent) event);
      }
    });

    this.wifiStatsObserver = new ListenerAdapter<>(new DefaultEventListener(this)
    {
      @Override
      public void onEvent(Event event)
      {
        onWifiStats((WifiScanEvent) event);
      }
    });

    // A detected activity and a recognition error both lead into the fallback chain, so a failed
    // request still publishes a state.
    this.activityObserver = new ListenerAdapter<>(new StateListener(this)
    {
      @Override
      public void handleDetectedActivity(ActivityDetectedEvent event)
      {
        onActivityDetected(event);
      }

      @Override
      public void handleStatus(ServiceError error)
      {
        onActivityError();
      }
    });
  }

  @Override
  public void register()
  {
    super.register();
    // These subscriptions only fill the stored scan and stats; nothing is published until an
    // activity answer arrives.
    eventBus.subscribe(MobileNetworkScanEvent.class, scanResultsObserver);
    eventBus.subscribe(WifiScanEvent.class, wifiStatsObserver);
  }

  @Override
  public void onStart()
  {
    // Each start asks for one activity recognition pass. The answer arrives on activityObserver.
    eventBus.post(new ActivityRecognitionRequest(activityObserver));
  }

  @Override
  public void onPause()
  {
  }

  @Override
  public void onStop()
  {
    eventBus.unsubscribe(MobileNetworkScanEvent.class, scanResultsObserver);
    eventBus.unsubscribe(WifiScanEvent.class, wifiStatsObserver);

    // After this, a later evaluation finds no stored data and falls through to state 0 unless new
    // scans arrive.
    this.wifiStats = null;
    this.lastScanResults = null;

    unregister();
  }

  private int getThreshold()
  {
    VisitDetectionConfig config = settings.getVisitDetectionConfig();
    return config != null ? config.getActivityRecognitionMinConfidence() : 75;
  }

  private EnvironmentDetectorConfig getConfig()
  {
    EnvironmentDetectorConfig config = settings.getEnvironmentDetectorConfig();
    return config != null ? config : new EnvironmentDetectorConfig();
  }

  private void onScanResults(MobileNetworkScanEvent event)
  {
    this.lastScanResults = event;
  }

  private void onWifiStats(WifiScanEvent event)
  {
    if (event != null)
    {
      // Statistics are computed on every Wi-Fi event, and they replace the earlier ones; a null
      // event leaves them as they were.
      this.wifiStats = WifiScanStats.fromScan(event.getScanResults());
    }
  }

  private void onActivityDetected(ActivityDetectedEvent event)
  {
    if (event != null)
    {
      evaluateEvent(event);
    } else
    {
      // A null activity event goes straight to the cell scan.
      evaluateScan();
    }
  }

  private void onActivityError()
  {
    evaluateScan();
  }

  private void evaluateEvent(@NonNull ActivityDetectedEvent event)
  {
    DetectedActivity detectedActivity = event.getDetectedActivity();
    // Only a confident activity of an accepted type returns 2; anything else returns 0 and moves
    // on to the cell scan.
    int state = activityChecker.evaluateActivity(detectedActivity);

    if (hasResult(state))
    {
      publish(new EnvironmentStateEvent(state, timeProvider.currentTimeMillis()));
    } else
    {
      evaluateScan();
    }
  }

  private void evaluateScan()
  {
    if (lastScanResults != null)
    {
      Collection<MobileNetworkInfo> networks = lastScanResults.getMobileNetworkInfo();
      // The strongest network decides: a signal inside the outdoor range gives 2, a signal inside
      // the indoor range gives 1, and any other signal gives 0.
      int state = cellEvaluator.evaluate(networks);

      if (hasResult(state))
      {
        publish(new EnvironmentStateEvent(state, timeProvider.currentTimeMillis()));
      } else
      {
        evaluateWifiStats();
      }
    } else
    {
      evaluateWifiStats();
    }
  }

  private void evaluateWifiStats()
  {
    // This is the last step of the chain, so it publishes even when the result is 0, either
    // because there are no stored stats or because no rule matched.
    int state = wifiStats != null ? stateClassifier.classify(wifiStats) : 0;
    publish(new EnvironmentStateEvent(state, timeProvider.currentTimeMillis()));
  }

  private void publish(@NonNull EnvironmentStateEvent event)
  {
    eventBus.post(event);
  }

  private boolean hasResult(int state)
  {
    return state != 0;
  }

  // Builder methods

  public static class Builder
  {
    private Context context;
    private EventBus eventBus;
    private TimeProvider timeProvider;
    private ConfigProvider settings;

    /**
     * setSettings must be called before build because the constructor reads settings right away;
     * every publish asks timeProvider for the time, so it must be set too.
     */
    public Builder(Context context, EventBus eventBus)
    {
      this.context = context;
      this.eventBus = eventBus;
    }

    public Builder setTimeProvider(TimeProvider timeProvider)
    {
      this.timeProvider = timeProvider;
      return this;
    }

    public Builder setSettings(ConfigProvider settings)
    {
      this.settings = settings;
      return this;
    }

    public EnvironmentStateDetector build()
    {
      return new EnvironmentStateDetector(this);
    }

  }

}
