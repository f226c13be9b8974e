/*
 * Copies a detected activity's type and confidence, plus the event's timestamp, into primitive
 * fields at construction, then exports them as a string-keyed map with the type turned into a
 * name.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ActivityRecord
{
  private long timestamp;
  private int activityType;
  private int confidence;

  /**
   * The values are read once here and held as primitives, so later calls to toMap do not consult
   * the event again.
   */
  public ActivityRecord(@NonNull ActivityDetectedEvent event)
  {
    DetectedActivity detectedActivity = event.getDetectedActivity();
    this.timestamp = event.getTimestamp();
    this.activityType = detectedActivity.getType();
    this.confidence = detectedActivity.getConfidence();
  }

  public Map<String, Serializable> toMap()
  {
    Map<String, Serializable> map = new HashMap<>();

    // The type is stored as its name string rather than the raw code, while confidence and
    // timestamp are boxed to Integer and Long, which are Serializable.
    map.put("activity_type", toActivityName(activityType));
    map.put("activity_confidence", confidence);
    map.put("activity_ts", timestamp);

    return map;
  }

  /**
   * Codes not listed, such as 4 or 6, fall through to "unknown"; for example, 3 gives "still" and
   * 7 gives "walking".
   */
  private String toActivityName(int activityType)
  {
    switch (activityType)
    {
      case 0:
        return "in_vehicle";
      case 1:
        return "on_bicycle";
      case 2:
        return "on_foot";
      case 3:
        return "still";
      case 5:
        return "tilting";
      case 7:
        return "walking";
      case 8:
        return "running";
      default:
        return "unknown";
    }
  }
}
