package com.nornera.android.ads.private_;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * View checks for viewability: how much of a view is on screen, and whether it is attached.
 */
final class ViewUtils
{

  private ViewUtils()
  {
  }

  /**
   * Returns 3 when at least minVisiblePercent of the view's area is on screen, 2 when less of it is
   * on screen, and 1 when none of it is shown.
   */
  static int getVisibilityState(@Nullable View view, int minVisiblePercent)
  {
    Rect visible = new Rect();
    if (view == null || !view.isShown() || !isAttachedToWindow(view)
        || !view.getGlobalVisibleRect(visible))
    {
      return 1;
    }
    // Areas are computed as longs so that large views cannot overflow int.
    long area = (long) view.getWidth() * view.getHeight();
    long visibleArea = (long) visible.width() * visible.height();
    // Compared as products to avoid division: a 100x200 view with 50x200 visible at 50 percent
    // gives 1,000,000 >= 1,000,000, so 3. A zero-area view gives 2.
    return area > 0 && visibleArea * 100 >= area * minVisiblePercent ? 3 : 2;
  }

  static boolean isAttachedToWindow(View view)
  {
    return view.getWindowToken() != null;
  }
}
