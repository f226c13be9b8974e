package com.nornera.android.location.visits;

import androidx.annotation.VisibleForTesting;

/**
 * Routes activity-recognition callbacks to two abstract hooks. Results go to handleLocationState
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
    handleLocationState(event);
  }

  @Override
  public void onError(ServiceError event)
  {
    handleStatus(event);
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public abstract void handleLocationState(ActivityDetectedEvent event);

  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public abstract void handleStatus(ServiceError error);

}
