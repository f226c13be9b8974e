package com.nornera.android.ads.private_;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.ads.core.AdContentView;

/**
 * Stateless helper that reports a view's visibility state, treating ad content that is not
 * playing as not visible, and checks whether a required visible duration was reached.
 */
class ViewabilityChecker
{

  /**
   * Returns the state code from ViewUtils. Content that is not playing is forced to state 1
   * without being measured.
   */
  int getVisibilityState(@Nullable View view, int minVisiblePercent)
  {
    if (!isViewPlaying(view))
    {
      return 1;
    }
    return ViewUtils.getVisibilityState(view, minVisiblePercent);
  }

  @VisibleForTesting
  protected boolean isViewPlaying(View view)
  {
    // Views that are not AdContentView are treated as always playing.
    return view instanceof AdContentView ? ((AdContentView) view).isAdPlaying() : true;
  }

  boolean isDurationMet(long visibleMs, int requiredDurationMs)
  {
    return visibleMs >= requiredDurationMs;
  }
}
