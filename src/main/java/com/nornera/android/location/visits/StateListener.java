package com.nornera.android.location.visits;

import androidx.annotation.VisibleForTesting;

/**
 * Routes activity-recognition callbacks to two abstract hooks. Results go to handleDetectedActivity
 * and failures go to handleStatus, so a subclass handles both paths.
 */
public abstract class StateListener extends ServiceEventListener<ActivityDetectedEvent>
{

  public StateListener(BaseLocationService service)
  {
    super(service);
  }

  @Override
  public void onEvent(ActivityDetectedEvent event)
  {
    handleDetectedActivity(event);
  }

  @Override
  public void onError(ServiceError error)
  {
    handleStatus(error);
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public abstract void handleDetectedActivity(ActivityDetectedEvent event);

  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public abstract void handleStatus(ServiceError error);

}
