package com.nornera.android.ads.private_;

import com.nornera.android.core.log.ErrorLogger;
import com.nornera.android.core.private_.TimeProvider;

/**
 * Holds the services the ads viewability tracking uses: error logger, config, clock and reporter.
 */
final class AdsServiceLocator
{

  /**
   * Created once when the class loads and shared by every caller.
   */
  private static final ErrorLogger errorLogger = new ErrorLogger();
  private static final ViewabilityReporter viewabilityReporter = new ViewabilityReporter();
  /**
   * A new default ViewabilityConfig per call, so no caller sees changes another caller made.
   */
  private static final AdsConfigProvider configProvider = new AdsConfigProvider()
  {
    @Override
    public ViewabilityConfig getViewabilityConfig()
    {
      return new ViewabilityConfig();
    }
  };

  private AdsServiceLocator()
  {
  }

  static ErrorLogger getErrorLogger()
  {
    return errorLogger;
  }

  static AdsConfigProvider getConfigProvider()
  {
    return configProvider;
  }

  static TimeProvider getClock()
  {
    return TimeProvider.SYSTEM;
  }

  static ViewabilityReporter getViewabilityReporter()
  {
    return viewabilityReporter;
  }
}
