package com.nornera.android.ads.private_;

/**
 * Source of the ads config parts the viewability tracking reads.
 */
interface AdsConfigProvider
{
  /**
   * The locator's provider returns a new default config on every call.
   */
  ViewabilityConfig getViewabilityConfig();
}
