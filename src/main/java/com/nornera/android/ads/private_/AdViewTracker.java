package com.nornera.android.ads.private_;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.ads.models.Ad;
import com.nornera.android.core.private_.TimeProvider;

/**
 * Keeps the viewability timing of one ad: accumulated visible time from elapsedRealtime ticks, and
 * a one-shot impression once started.
 */
public class AdViewTracker
{

  private Ad ad;
  private long visibleStartTime;
  private long visibleDuration;
  private long totalDuration;
  private long adShowTime;
  private long lastTickRealtime;
  private long visibleStartRealtime;
  private boolean started;
  private boolean stopNotified;
  @Nullable
  private ImpressionTracker impressionTracker;
  private ViewabilityConfig config;
  private TimeProvider clock;
  @Nullable
  private ViewabilityManager.ViewabilityListener listener;

  AdViewTracker(@NonNull Ad ad, @NonNull ViewabilityConfig config,
                @NonNull TimeProvider clock, @Nullable ViewabilityManager.ViewabilityListener listener)
  {
    this.ad = ad;
    this.visibleStartTime = 0L;
    this.adShowTime = 0L;
    this.lastTickRealtime = 0L;
    this.visibleDuration = 0L;
    this.totalDuration = 0L;
    this.started = false;
    this.stopNotified = false;
    impressionTracker = new ImpressionTracker(ad);
    this.config = config;
    this.clock = clock;
    this.listener = listener;
  }

  public Ad getAd()
  {
    return ad;
  }

  public long getAdShowTime()
  {
    return adShowTime;
  }

  public long getVisibleStartTime()
  {
    return visibleStartTime;
  }

  public long getVisibleDuration()
  {
    return visibleDuration;
  }

  public long getTotalDuration()
  {
    return totalDuration;
  }

  int getViewablePercent()
  {
    return config == null ? 0 : config.getViewablePercent();
  }

  int getRequiredDurationMs()
  {
    if (ad == null)
    {
      // Defaults here match the ViewabilityConfig defaults: 1000 ms normally, 2000 ms for video.
      return config != null ? config.getDefaultIntervalMs() : 1000;
    }
    if (ad.isVideo())
    {
      return config == null ? 2000 : config.getVideoIntervalMs();
    }
    return config != null ? config.getDefaultIntervalMs() : 1000;
  }

  void startTracking(@NonNull Context context)
  {
    // Runs at most once per tracker and is skipped after release nulls the impression tracker.
    if (!started && impressionTracker != null)
    {
      adShowTime = clock.currentTimeMillis();
      impressionTracker.track(context);
      started = true;
      if (listener != null)
      {
        listener.onViewableStart();
      }
    }
  }

  protected void unregister(@Nullable Context context)
  {
    if (ad != null && context != null)
    {
      AdsServiceLocator.getViewabilityReporter().report(ad, this);
    }
  }

  long getAccumulatedVisibleMs()
  {
    return visibleDuration;
  }

  void resumeTracking()
  {
    long tickNow = SystemClock.elapsedRealtime();
    // A zero last tick means the ad has just become visible: no time is added and the listener is
    // told it is viewable.
    if (lastTickRealtime > 0)
    {
      long elapsed = tickNow - lastTickRealtime;
      // Example: ticks at 10000 and then 10200 ms add 200 ms to visibleDuration.
      this.visibleDuration += elapsed;
    }
    else
    {
      if (listener != null)
      {
        listener.onViewableChanged(true);
      }
      stopNotified = true;
    }

    // Only the first visible moment is recorded; later resumes keep the original start.
    if (visibleStartRealtime == 0)
    {
      visibleStartTime = clock.currentTimeMillis();
      visibleStartRealtime = SystemClock.elapsedRealtime();
    }
    lastTickRealtime = tickNow;
  }

  void markVisibleStart()
  {
    // Ends the current span, so the time until the next resume is not added.
    lastTickRealtime = 0;
    if (visibleStartRealtime == 0)
    {
      visibleStartTime = clock.currentTimeMillis();
      visibleStartRealtime = SystemClock.elapsedRealtime();
    }
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  protected void pauseTracking()
  {
    long tickNow = SystemClock.elapsedRealtime();
    if (lastTickRealtime > 0)
    {
      this.visibleDuration += tickNow - lastTickRealtime;
      // Measured from the first visible moment, so it includes the time the view was hidden.
      this.totalDuration = tickNow - visibleStartRealtime;
      if (listener != null)
      {
        listener.onViewableChanged(false);
      }
    }
    // Reset so the next resume starts a fresh span instead of counting the hidden gap.
    lastTickRealtime = 0;
    if (!started)
    {
      // Before the impression fires, visibility must be continuous: any pause throws away the time
      // gathered so far.
      this.visibleDuration = 0L;
    }
    if (!stopNotified)
    {
      if (listener != null)
      {
        listener.onViewableChanged(false);
      }
      stopNotified = true;
    }
  }

  public boolean isStarted()
  {
    return started;
  }

  public void release()
  {
    // The tracker is unusable afterwards; getAd returns null.
    ad = null;
    impressionTracker = null;
  }
}
