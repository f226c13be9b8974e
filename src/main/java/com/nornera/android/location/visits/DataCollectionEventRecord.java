/*
 * Converts a DataCollectionEvent to and from JSON; JsonConfig maps the annotated fields to the
 * keys data_collection_status and elapsed_ts. DataCollectionStatusManager builds one from an event
 * to write it, and parses stored JSON back into one before calling toEvent.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.util.MapUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DataCollectionEventRecord extends JsonConfig
{

  @JsonKey(key = "data_collection_status")
  private String dataCollectionStatus;

  @JsonKey(key = "elapsed_ts")
  private long elapsedTimestamp;


  public DataCollectionEventRecord()
  {
  }

  public DataCollectionEventRecord(@NonNull JSONObject json) throws ConfigParseException
  {
    this();
    // Fills the annotated fields from json; a ConfigParseException goes to the caller, and in
    // DataCollectionStatusManager that clears the storage.
    parseFromJSON(json);
  }

  public DataCollectionEventRecord(@NonNull DataCollectionEvent event)
  {
    this.dataCollectionStatus = event.getStatus();
    this.elapsedTimestamp = event.getElapsedTimestamp();
  }

  public DataCollectionEvent toEvent()
  {
    // Reuses the stored elapsed timestamp instead of taking the current time, so age checks
    // measure from when the event first happened.
    return new DataCollectionEvent(dataCollectionStatus, elapsedTimestamp);
  }

  public Map<String, Serializable> toMap()
  {
    Map<String, Serializable> map = new HashMap<>();
    // The map holds the status under the same key used in the JSON form.
    MapUtils.put(map, "data_collection_status", dataCollectionStatus);

    return map;
  }



}
