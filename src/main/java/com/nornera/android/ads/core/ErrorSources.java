package com.nornera.android.ads.core;

/**
 * Sources named when an ads error is logged.
 */
public enum ErrorSources
{
  /**
   * The one source this enum offers for ads errors.
   */
  ADS
}
