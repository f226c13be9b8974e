package com.nornera.android.ads.private_;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.ViewTreeObserver.OnWindowFocusChangeListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.ads.core.ErrorSources;
import com.nornera.android.ads.models.Ad;
import com.nornera.android.core.log.ErrorLogger;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.TimeProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.WeakHashMap;

/**
 * Tracks ad views on the main thread, checking visibility every 200 ms while a check is due and
 * firing impressions once the required visible time is met.
 */
public class ViewabilityManager
{

  private static final String TAG = Logger.getTag(ViewabilityManager.class);
  private static final int CHECK_INTERVAL_MS = 200;

  // Visibility states reported by ViewabilityChecker
  private static final int VIEWABLE_TIMED = 3;
  private static final int PARTLY_VISIBLE = 2;

  public interface ViewabilityListener
  {
    void onViewableStart();
    void onViewableChanged(boolean viewable);
  }

  @NonNull
  private final ViewabilityChecker visibilityChecker;
  private ErrorLogger logger;
  private AdsConfigProvider configProvider;
  private TimeProvider clock;
  @VisibleForTesting
  HashMap<Ad, AdViewTracker> trackersByAd;
  @VisibleForTesting
  WeakHashMap<View, AdViewTracker> trackersByView;
  @VisibleForTesting
  WeakHashMap<View, AdViewTracker> pendingTrackers;
  @NonNull
  @VisibleForTesting
  WeakReference<View> rootView;

  @NonNull
  private final ViewabilityManager.VisibilityCheckTask checkTask;
  @NonNull
  private final Handler handler;
  private boolean checkScheduled;

  @VisibleForTesting
  OnPreDrawListener preDrawListener;
  @VisibleForTesting
  OnWindowFocusChangeListener focusChangeListener;

  public ViewabilityManager()
  {
    this(new ViewabilityChecker());
  }

  public ViewabilityManager(@NonNull ViewabilityChecker visibilityChecker)
  {
    this.visibilityChecker = visibilityChecker;

    logger = AdsServiceLocator.getErrorLogger();
    configProvider = AdsServiceLocator.getConfigProvider();
    clock = AdsServiceLocator.getClock();

    trackersByAd = new HashMap<>();
    trackersByView = new WeakHashMap<>();
    pendingTrackers = new WeakHashMap<>();
    rootView = new WeakReference<>(null);
    checkTask = new ViewabilityManager.VisibilityCheckTask();
    handler = new Handler(Looper.getMainLooper());
    checkScheduled = false;

    preDrawListener = new OnPreDrawListener()
    {
      @Override
      public boolean onPreDraw()
      {
        try
        {
          // Only schedules a check, so frequent draws give at most one pending check.
          scheduleCheck();
          return true;
        }
        catch (Throwable e)
        {
          logger.logError(TAG, e, ErrorSources.ADS);
          // Returning false cancels the current draw pass.
          return false;
        }
      }
    };

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      focusChangeListener = new OnWindowFocusChangeListener()
      {
        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus)
        {
          if (!hasWindowFocus)
          {
            try
            {
              // Losing window focus pauses every tracker, which also discards time for ads not yet
              // started.
              for (AdViewTracker tracker : trackersByAd.values())
              {
                tracker.pauseTracking();
              }
            }
            catch (Throwable e)
            {
              logger.logError(TAG, e, ErrorSources.ADS);
            }
          }
        }
      };
    }
  }

  public void trackAdView(@NonNull Ad ad, @NonNull View view)
  {
    trackAdViewWithListener(ad, view, null);
  }

  public void trackAdViewWithListener(@NonNull Ad ad,
                                      @NonNull View view, ViewabilityListener listener)
  {
    // Registering the same ad again on the same view does nothing.
    if (trackersByView.containsKey(view) && trackersByView.get(view).getAd().equals(ad))
    {
      return;
    }

    AdViewTracker tracker = trackersByAd.get(ad);
    // One tracker per ad, so moving an ad to a new view keeps its accumulated state and the first
    // listener.
    if (tracker == null)
    {
      tracker = new AdViewTracker(ad, configProvider.getViewabilityConfig(), clock, listener);
      trackersByAd.put(ad, tracker);
    }

    if (ViewUtils.isAttachedToWindow(view))
    {
      attachTracker(view, tracker);
    }
    else
    {
      pendingTrackers.put(view, tracker);
      // Views that are not yet attached wait here and are attached on first attach. The listener
      // removes itself, so it runs once.
      view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
      {
        @Override
        public void onViewAttachedToWindow(View v)
        {
          try
          {
            v.removeOnAttachStateChangeListener(this);
            AdViewTracker pending = pendingTrackers.remove(v);
            if (pending != null)
            {
              attachTracker(v, pending);
            }
          }
          catch (Throwable e)
          {
            logger.logError(TAG, e, ErrorSources.ADS);
          }
        }

        @Override
        public void onViewDetachedFromWindow(View v)
        {
        }
      });
    }
  }

  private void attachTracker(@NonNull View view, @NonNull AdViewTracker tracker)
  {
    View newRootView = view.getRootView();
    if (!newRootView.equals(rootView.get()))
    {
      removeListeners(rootView.get(), preDrawListener, focusChangeListener);
      rootView = new WeakReference<>(newRootView);
      // If listeners cannot be added, no checks would ever be triggered, so the impression is
      // counted at once.
      if (!addListeners(newRootView, preDrawListener, focusChangeListener))
      {
        tracker.startTracking(view.getContext());
      }
    }
    if (trackersByView.containsValue(tracker))
    {
      // Makes sure a tracker is mapped to only one view: the old view for this ad is dropped.
      trackersByView.values().remove(tracker);
    }
    trackersByView.put(view, tracker);
    scheduleCheck();
  }

  public void untrackAd(@NonNull Ad ad)
  {
    AdViewTracker tracker = trackersByAd.get(ad);
    if (tracker != null)
    {
      releaseTracker(getContext(), tracker);
    }
  }

  private void releaseTracker(@Nullable Context context, @NonNull AdViewTracker tracker)
  {
    tracker.pauseTracking();
    tracker.unregister(context);
    if (trackersByView.containsValue(tracker))
    {
      trackersByView.values().remove(tracker);
    }
    if (pendingTrackers.containsValue(tracker))
    {
      pendingTrackers.values().remove(tracker);
    }
    // The ad is read before release, because release nulls it.
    trackersByAd.remove(tracker.getAd());
    tracker.release();
  }
  public boolean isAdStarted(Ad ad)
  {
    AdViewTracker adViewTracker = trackersByAd.get(ad);
    return adViewTracker != null && adViewTracker.isStarted();
  }

  public void releaseAll()
  {
    removeListeners(rootView.get(), preDrawListener, focusChangeListener);
    preDrawListener = null;
    focusChangeListener = null;
    Context context = getContext();
    // Copied because releaseTracker removes entries from trackersByAd during the loop.
    List<AdViewTracker> trackers = new ArrayList<AdViewTracker>(trackersByAd.values());
    for (AdViewTracker tracker : trackers)
    {
      releaseTracker(context, tracker);
    }
    trackersByAd.clear();
    trackersByView.clear();
    pendingTrackers.clear();
  }

  @Nullable
  private Context getContext()
  {
    View root = rootView.get();
    return root != null ? root.getContext() : null;
  }

  private void scheduleCheck()
  {
    // At most one pending check, and none while no view is tracked.
    if (checkScheduled || trackersByView.isEmpty())
    {
      return;
    }
    checkScheduled = true;
    handler.postDelayed(checkTask, CHECK_INTERVAL_MS);
  }

  private static boolean addListeners(@Nullable View view,
                                      @Nullable OnPreDrawListener preDrawListener,
                                      @Nullable OnWindowFocusChangeListener focusListener)
  {
    if (view == null)
    {
      return false;
    }
    ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
    if (!viewTreeObserver.isAlive())
    {
      return false;
    }
    if (preDrawListener != null)
    {
      viewTreeObserver.addOnPreDrawListener(preDrawListener);
    }
    // The window focus listener API needs API 18 or newer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
        && focusListener != null)
    {
      viewTreeObserver.addOnWindowFocusChangeListener(focusListener);
    }
    return true;
  }

  private static boolean removeListeners(@Nullable View view,
                                         @Nullable OnPreDrawListener preDrawListener,
                                         @Nullable OnWindowFocusChangeListener focusListener)
  {
    if (view == null || preDrawListener == null)
    {
      return false;
    }
    ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
    if (!viewTreeObserver.isAlive())
    {
      return false;
    }
    viewTreeObserver.removeOnPreDrawListener(preDrawListener);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      viewTreeObserver.removeOnWindowFocusChangeListener(focusListener);
    }
    return true;
  }

  class VisibilityCheckTask
      implements Runnable
  {
    @Override
    public void run()
    {
      try
      {
        // Cleared first so scheduleCheck inside the loop can post the next run.
        checkScheduled = false;
        boolean reschedule = false;
        for (Entry<View, AdViewTracker> entry : trackersByView.entrySet())
        {
          if (checkTracker(entry.getKey(), entry.getValue()))
          {
            reschedule = true;
          }
        }
        if (reschedule)
        {
          scheduleCheck();
        }
      }
      catch (Throwable e)
      {
        logger.logError(TAG, e, ErrorSources.ADS);
      }
    }

    private boolean checkTracker(@Nullable View view, @Nullable AdViewTracker tracker)
    {
      if (view == null || tracker == null)
      {
        return false;
      }
      int visibility = visibilityChecker.getVisibilityState(view, tracker.getViewablePercent());
      if (visibility == VIEWABLE_TIMED)
      {
        tracker.resumeTracking();
        if (!tracker.isStarted())
        {
          if (visibilityChecker.isDurationMet(tracker.getAccumulatedVisibleMs(),
              tracker.getRequiredDurationMs()))
          {
            tracker.startTracking(view.getContext());
          }
          else
          {
            // Only a visible but not yet started ad asks for another check. Other states wait for
            // the next draw.
            return true;
          }
        }
      }
      else if (visibility == PARTLY_VISIBLE)
      {
        // Starts the visible clock without adding ticks, so it does not count toward the duration.
        tracker.markVisibleStart();
      }
      else
      {
        tracker.pauseTracking();
      }
      return false;
    }
  }
}
