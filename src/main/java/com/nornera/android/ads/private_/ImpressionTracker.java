package com.nornera.android.ads.private_;

import android.content.Context;

import androidx.annotation.NonNull;

import com.nornera.android.ads.models.Ad;
import com.nornera.android.core.log.Logger;

/**
 * Fires the impression of one ad. With no ad server here, firing records the impression in the log.
 */
class ImpressionTracker
{

  private static final String TAG = Logger.getTag(ImpressionTracker.class);

  @NonNull
  private final Ad ad;

  ImpressionTracker(@NonNull Ad ad)
  {
    this.ad = ad;
  }

  /**
   * Each call logs again; nothing here keeps an impression from firing twice.
   */
  void track(@NonNull Context context)
  {
    Logger.log(context, TAG, "Impression fired for " + ad);
  }
}
