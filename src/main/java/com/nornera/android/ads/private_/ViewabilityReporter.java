package com.nornera.android.ads.private_;

import android.util.Log;

import androidx.annotation.NonNull;

import com.nornera.android.ads.models.Ad;
import com.nornera.android.core.log.Logger;

/**
 * Reports the viewability timings of an ad when it stops being tracked, by writing them to the log.
 */
class ViewabilityReporter
{

  private static final String TAG = Logger.getTag(ViewabilityReporter.class);

  void report(@NonNull Ad ad, @NonNull AdViewTracker tracker)
  {
    // Uses Log.i directly, so the report is written whether or not the app turned logging on.
    Log.i(TAG, ad + ": shown at " + tracker.getAdShowTime()
        + ", visible from " + tracker.getVisibleStartTime()
        + ", visible " + tracker.getVisibleDuration() + " ms"
        + ", total " + tracker.getTotalDuration() + " ms");
  }
}
