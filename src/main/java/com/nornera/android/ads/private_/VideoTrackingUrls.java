package com.nornera.android.ads.private_;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;
import com.nornera.android.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracking URL lists per video event, mapped from JSON keys, plus progress URLs that pair a URL
 * with a time and are parsed by hand.
 */
public class VideoTrackingUrls extends JsonConfig
{

  @Nullable
  @JsonKey(key = "video_click_thru_urls")
  private List<String> clickThruUrls;

  @Nullable
  @JsonKey(key = "video_impression_urls")
  private List<String> impressionUrls;

  @Nullable
  @JsonKey(key = "video_started_urls")
  private List<String> startedUrls;

  @Nullable
  @JsonKey(key = "video_first_quartile_urls")
  private List<String> firstQuartileUrls;

  @Nullable
  @JsonKey(key = "video_midpoint_urls")
  private List<String> midpointUrls;

  @Nullable
  @JsonKey(key = "video_third_quartile_urls")
  private List<String> thirdQuartileUrls;

  @Nullable
  @JsonKey(key = "video_completed_urls")
  private List<String> completedUrls;

  @Nullable
  @JsonKey(key = "video_playing_urls")
  private List<String> playingUrls;

  @Nullable
  @JsonKey(key = "video_paused_urls")
  private List<String> pausedUrls;

  @Nullable
  @JsonKey(key = "video_error_urls")
  private List<String> errorUrls;

  @Nullable
  @JsonKey(key = "video_mute_urls")
  private List<String> muteUrls;

  @Nullable
  @JsonKey(key = "video_unmute_urls")
  private List<String> unmuteUrls;

  @Nullable
  @JsonKey(key = "video_skip_urls")
  private List<String> skipUrls;

  @Nullable
  @JsonKey(key = "video_restart_urls")
  private List<String> restartUrls;

  @Nullable
  @JsonKey(key = "video_time_spent_viewing_urls")
  private List<String> timeSpentViewingUrls;

  /**
   * Not annotated, so the base mapping skips it; parseFromJSON and parseToJSON handle it. It stays
   * null when "video_progress_urls" is absent.
   */
  @Nullable
  private List<Pair<String, String>> progressUrls;

  public VideoTrackingUrls(@NonNull JSONObject jsonObject)
      throws ConfigParseException
  {
    super();
    parseFromJSON(jsonObject);
  }

  @Override
  public void parseFromJSON(@NonNull JSONObject jsonObject)
      throws ConfigParseException
  {
    // Base mapping runs first so the annotated lists are filled before the progress array is read.
    super.parseFromJSON(jsonObject);
    try
    {
      if (jsonObject.has("video_progress_urls"))
      {
        parseProgressUrls(jsonObject.getJSONArray("video_progress_urls"));
      }
    }
    catch (JSONException e)
    {
      // A progress entry missing either key or of the wrong type surfaces here as a
      // ConfigParseException.
      throw new ConfigParseException("Invalid JSONMapping for VideoTrackingUrls", e);
    }
  }

  @Override
  public JSONObject parseToJSON()
      throws ConfigParseException
  {
    JSONObject jsonObject = super.parseToJSON();
    try
    {
      if (progressUrls != null)
      {
        jsonObject.put("video_progress_urls", toProgressJsonArray());
      }
    }
    catch (JSONException e)
    {
      // A failure here is only logged, so the returned object may lack the progress array while
      // the other keys are still present.
      Log.w("VideoTrackingUrls", "VideoTrackingUrls JSONMapping has failed", e);
    }
    return jsonObject;
  }

  private void parseProgressUrls(@NonNull JSONArray array)
      throws JSONException
  {
    // Replaced, not appended to, so parsing twice leaves only the latest entries. An empty array
    // gives an empty list, not null.
    progressUrls = new ArrayList<>();
    for (int i = 0; i < array.length(); i++)
    {
      JSONObject progress = array.getJSONObject(i);
      String url = progress.getString("video_progress_url");
      String time = progress.getString("video_progress_time");
      // First is the URL and second the time string, e.g.
      // {"video_progress_url":"u","video_progress_time":"5"} becomes ("u","5").
      progressUrls.add(new Pair<>(url, time));
    }
  }

  private JSONArray toProgressJsonArray()
      throws JSONException
  {
    JSONArray array = new JSONArray();
    for (Pair<String, String> progress : progressUrls)
    {
      JSONObject progressObj = new JSONObject();
      progressObj.put("video_progress_url", progress.getFirst());
      progressObj.put("video_progress_time", progress.getSecond());
      array.put(progressObj);
    }
    return array;
  }

  @Nullable
  public List<String> getClickThruUrls()
  {
    return clickThruUrls;
  }

  @Nullable
  public List<String> getImpressionUrls()
  {
    return impressionUrls;
  }

  @Nullable
  public List<String> getStartedUrls()
  {
    return startedUrls;
  }

  @Nullable
  public List<String> getFirstQuartileUrls()
  {
    return firstQuartileUrls;
  }

  @Nullable
  public List<String> getMidpointUrls()
  {
    return midpointUrls;
  }

  @Nullable
  public List<String> getThirdQuartileUrls()
  {
    return thirdQuartileUrls;
  }

  public List<String> getCompletedUrls()
  {
    return completedUrls;
  }

  public List<String> getPlayingUrls()
  {
    return playingUrls;
  }

  public List<String> getPausedUrls()
  {
    return pausedUrls;
  }

  public List<String> getErrorUrls()
  {
    return errorUrls;
  }

  public List<String> getMuteUrls()
  {
    return muteUrls;
  }

  public List<String> getUnmuteUrls()
  {
    return unmuteUrls;
  }

  public List<String> getSkipUrls()
  {
    return skipUrls;
  }

  public List<String> getRestartUrls()
  {
    return restartUrls;
  }

  public List<String> getTimeSpentViewingUrls()
  {
    return timeSpentViewingUrls;
  }

  @Nullable
  public List<Pair<String, String>> getProgressUrls()
  {
    return progressUrls;
  }
}
