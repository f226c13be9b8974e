package com.nornera.android.ads.private_;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

import org.json.JSONObject;

/**
 * Holds the optional text and icon fields of a native ad, filled from JSON by the JsonConfig key
 * mapping. Any of the four may be null when the key is absent.
 */
public class NativeAdAssets extends JsonConfig
{

  @Nullable
  @VisibleForTesting
  @JsonKey(key = "title", optional = true)
  public String title;

  @Nullable
  @VisibleForTesting
  @JsonKey(key = "description", optional = true)
  public String description;

  @Nullable
  @VisibleForTesting
  @JsonKey(key = "icon_url", optional = true)
  public String iconUrl;

  @Nullable
  @VisibleForTesting
  @JsonKey(key = "call_to_action", optional = true)
  public String callToAction;

  public NativeAdAssets(@NonNull JSONObject jsonObject)
      throws ConfigParseException
  {
    super();
    // Parsing runs in the constructor, so a malformed object throws ConfigParseException and no
    // half-built instance escapes.
    super.parseFromJSON(jsonObject);
  }

  @Nullable
  public String getTitle()
  {
    return title;
  }

  @Nullable
  public String getDescription()
  {
    return description;
  }

  @Nullable
  public String getIconUrl()
  {
    return iconUrl;
  }

  @Nullable
  public String getCallToAction()
  {
    return callToAction;
  }
}
