/*
 * Moves the single refresh-latency setting between a VisitManagerConfig and a JSON-keyed nullable
 * field. A fresh instance or a cleared one leaves it null, and toSettings passes that straight to
 * the VisitManagerConfig constructor.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.JsonConfig;

public class VisitManagerJsonConfig extends JsonConfig
{
  @JsonKey(key = "refresh_latency")
  private Long refreshLatency;

  public VisitManagerJsonConfig()
  {
  }

  public VisitManagerJsonConfig(@NonNull VisitManagerConfig config)
  {
    refreshLatency = config.getRefreshLatency();
  }

  public void clear()
  {
    refreshLatency = null;
  }

  public VisitManagerConfig toSettings()
  {
    return new VisitManagerConfig(refreshLatency);
  }
}
