package com.nornera.android.location.visits;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.Preferences;
import com.nornera.android.core.util.TimeUtils;
import com.nornera.android.location.InLocoOptions;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class DataCollectionStatusManager
{
  private static final String logTag = Logger.getTag(DataCollectionStatusManager.class);

  @VisibleForTesting
  static final long maxEventAgeMillis = TimeUnit.DAYS.toMillis(7);

  private AddressProvider dispatcher;

  private ConfigProvider privacySettings;

  private LocationConfig locationStatusProvider;

  public DataCollectionStatusManager(Context context, AddressProvider dispatcher,
                                     ConfigProvider privacySettings, LocationConfig locationStatusProvider)
  {
    CoreContext.setContext(context);
    this.dispatcher = dispatcher;
    this.privacySettings = privacySettings;
    this.locationStatusProvider = locationStatusProvider;
  }

  /**
   * Works out the current status in priority order. Remote opt-out beats missing local consent,
   * which beats disabled location. Only when none of these apply is the status "opt_in".
   */
  public void updateStatus(InLocoOptions options)
  {
    DataCollectionEvent event;

    // Remote opt-out
    if(!privacySettings.isEnabled()) {
      event = new DataCollectionEvent("remote_opt_out");
    }
    // Developer API
    else if (options.isUserPrivacyConsentRequired() && !options.hasGivenPrivacyConsent()) {
      event = new DataCollectionEvent("local_opt_out");
    }
    // Location disabled
    else if (!locationStatusProvider.isEnabled()) {
      event = new DataCollectionEvent("location_disabled");
    }
    // Opt-in
    else {
      event = new DataCollectionEvent("opt_in");
    }

    // Only collect and process event if there is any kind of change in relation to the last one
    // or last event recorded is old
    if (saveIfChanged(event)) {
      dispatcher.dispatch(event);
    }
  }

  /**
   * Persists the event and returns true when the stored status differs from the new one, or when
   * isStale(lastEvent) is true. isStale is true when nothing is stored, when the stored
   * timestamp is in the future (for example after a reboot), or when at least maxEventAgeMillis (7
   * days) have passed. A null event is never saved.
   */
  boolean saveIfChanged(DataCollectionEvent event)
  {
    DataCollectionEvent lastEvent = loadLastEvent();
    if(event != null &&
        ( (lastEvent != null && !lastEvent.getStatus().equals(event.getStatus())) || isStale(lastEvent))) {
      persist(event);
      return true;
    }
    return false;
  }

  /**
   * If serialization fails, the whole storage is cleared instead of keeping a partial or stale
   * entry.
   */
  void persist(@NonNull DataCollectionEvent event)
  {
    DataCollectionEventRecord record = new DataCollectionEventRecord(event);
    try {
      getStorage().putString("last_collection_event", record.parseToJSON().toString()).commit();
    } catch (ConfigParseException e) {
      getStorage().clear();
    }
  }

  /**
   * Returns true when the stored event is absent, lies in the future on the
   * elapsed clock, or is older than 7 days.
   */
  private boolean isStale(@Nullable DataCollectionEvent event)
  {
    if(event != null)
    {
      long ts = event.getElapsedTimestamp();
      long now = SystemClock.elapsedRealtime();
      return TimeUtils.isAfter(ts, now) || TimeUtils.hasTimedOut(ts, now, maxEventAgeMillis);
    }
    return true;
  }

  /**
   * Returns null when nothing is stored. Unparsable stored JSON clears the storage and also
   * returns null, which isStale then treats as true.
   */
  @Nullable
  private DataCollectionEvent loadLastEvent()
  {
    String lastEventStr = getStorage().getString("last_collection_event");
    try {
      if(lastEventStr != null) {
        return new DataCollectionEventRecord(new JSONObject(lastEventStr)).toEvent();
      }
    } catch (ConfigParseException|JSONException e) {
      getStorage().clear();
    }
    return null;
  }

  /**
   * A first IllegalArgumentException triggers one identical retry. An exception from the retry
   * propagates to the caller.
   */
  @NonNull
  private Preferences.Editor getStorage()
  {
    try {
      return Preferences.with(CoreContext.getContext()).open("DataCollectionStatusManager");
    } catch (IllegalArgumentException e) {
      return Preferences.with(CoreContext.getContext()).open("DataCollectionStatusManager");
    }
  }
}
