package com.nornera.android.ads.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.util.Pair;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdJsonTest
{

  @Test
  public void videoTrackingJsonFillsListsAndProgressPairsAndWritesThemBack() throws Exception
  {
    // The progress time is a JSON string, "5", and comes back as a string in the pair.
    JSONObject json = new JSONObject("{\"video_impression_urls\":[\"https://t.example/i\"],"
        + "\"video_completed_urls\":[\"https://t.example/c1\",\"https://t.example/c2\"],"
        + "\"video_progress_urls\":[{\"video_progress_url\":\"https://t.example/p\","
        + "\"video_progress_time\":\"5\"}]}");
    VideoTrackingUrls urls = new VideoTrackingUrls(json);
    assertEquals(Arrays.asList("https://t.example/i"), urls.getImpressionUrls());
    assertEquals(Arrays.asList("https://t.example/c1", "https://t.example/c2"), urls.getCompletedUrls());
    // A list absent from the JSON stays null rather than becoming empty.
    assertNull(urls.getSkipUrls());
    List<Pair<String, String>> progress = urls.getProgressUrls();
    assertEquals("https://t.example/p", progress.get(0).getFirst());
    assertEquals("5", progress.get(0).getSecond());

    // Round trip: what parseToJSON() writes must parse back into the same lists and pairs.
    VideoTrackingUrls copy = new VideoTrackingUrls(urls.parseToJSON());
    assertEquals(urls.getCompletedUrls(), copy.getCompletedUrls());
    assertEquals("5", copy.getProgressUrls().get(0).getSecond());
  }

  /**
   * One progress entry without "video_progress_time" fails the whole parse instead of being
   * skipped.
   */
  @Test(expected = ConfigParseException.class)
  public void progressEntryWithoutTimeFailsTheParse() throws Exception
  {
    new VideoTrackingUrls(new JSONObject(
        "{\"video_progress_urls\":[{\"video_progress_url\":\"https://t.example/p\"}]}"));
  }
}
