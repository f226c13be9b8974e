package com.nornera.android.ads.core;

import android.content.Context;
import android.view.View;

/**
 * A view showing ad content that can be playing or not; content that is not playing counts as not
 * visible for viewability.
 */
public abstract class AdContentView
    extends View
{

  public AdContentView(Context context)
  {
    super(context);
  }

  /**
   * False makes the content count as not visible, however much of the view is on screen.
   */
  public abstract boolean isAdPlaying();
}
