package com.nornera.android.ads.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.nornera.android.ads.models.Ad;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityManagerTest
{

  private final ViewabilityManager manager = new ViewabilityManager();
  private final Ad ad = new Ad("ad-1", false);
  private ScrollView scroll;
  private View adView;

  /** Shows a 100x100 ad view at the top of a tall scrolling column. */
  private ActivityController<Activity> show()
  {
    // The 100 x 100 ad sits above a 3000-pixel filler, so the column is tall enough to scroll the
    // ad partly off screen.
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    Activity activity = controller.get();
    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    adView = new View(activity);
    column.addView(adView, new LinearLayout.LayoutParams(100, 100));
    column.addView(new View(activity), new LinearLayout.LayoutParams(100, 3000));
    scroll = new ScrollView(activity);
    scroll.addView(column);
    activity.setContentView(scroll);
    // Runs the pending layout so the views have sizes before tracking starts.
    idle(0);
    return controller;
  }

  /** Scrolls the column. Robolectric draws nothing, so a layout pass stands in for the redraw. */
  private void scrollTo(int y)
  {
    scroll.scrollTo(0, y);
    scroll.requestLayout();
  }

  private static void idle(long ms)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static int impressions()
  {
    // Impressions are counted by the log lines written under this tag.
    return ShadowLog.getLogsForTag("NRN.ImpressionTracker").size();
  }

  @Test
  public void visibleAdFiresImpressionOnceAndUntrackReportsTiming()
  {
    show();
    ViewabilityManager.ViewabilityListener listener = mock(ViewabilityManager.ViewabilityListener.class);
    manager.trackAdViewWithListener(ad, adView, listener);
    // At 800 ms of full visibility no impression yet; by 1200 ms exactly one, so the threshold
    // lies between them.
    idle(800);
    assertEquals(0, impressions());

    idle(400);
    assertEquals(1, impressions());
    assertTrue(manager.isAdStarted(ad));
    verify(listener).onViewableStart();
    verify(listener).onViewableChanged(true);

    // Staying visible longer must not fire a second impression.
    idle(2000);
    assertEquals(1, impressions());

    manager.untrackAd(ad);
    String report = ShadowLog.getLogsForTag("NRN.ViewabilityReporter").get(0).msg;
    // The report written on untrack must carry a visible time above zero.
    assertTrue(report, report.matches(".*visible [1-9][0-9]* ms.*"));
    assertFalse(manager.isAdStarted(ad));
  }

  @Test
  public void timePartlyVisibleDoesNotCountTowardImpression()
  {
    show();
    manager.trackAdView(ad, adView);
    idle(400);
    // Only 30% of the ad stays on screen.
    scrollTo(70);
    // Three seconds at 30% would pass the threshold many times over if partly visible time
    // counted.
    idle(3000);
    scrollTo(0);
    idle(400);
    assertEquals(0, impressions());
    idle(1000);
    assertEquals(1, impressions());
  }

  @Test
  public void focusLossOfPreviousWindowDoesNotPauseAdInNewWindow()
  {
    ActivityController<Activity> first = show();
    // The first window's ad is tracked on the view that the second show() then replaces.
    manager.trackAdView(new Ad("ad-0", false), adView);
    show();
    manager.trackAdView(ad, adView);
    idle(600);
    // Focus leaves only the first window; the ad in the second must keep counting.
    first.windowFocusChanged(false);
    idle(600);
    assertTrue(manager.isAdStarted(ad));
  }
}
