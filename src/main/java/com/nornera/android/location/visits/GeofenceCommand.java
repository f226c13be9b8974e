/*
 * A request posted on the event bus for GeofenceManager: operation 1 adds the given geofence
 * records, 2 removes them, and any other value is ignored. The result, either a GeofenceResult or
 * a ServiceError, is posted to callback.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

import java.util.Collection;

public class GeofenceCommand implements Event
{

  private int operation;
  private ListenerAdapter<GeofenceResult> callback;
  /**
   * For a removal, null means every geofence registered through the manager's pending intent,
   * while an empty collection is rejected with an error.
   */
  private Collection<GeofenceRecord> geofences;

  public GeofenceCommand(int operation, Collection<GeofenceRecord> geofences,
                         ListenerAdapter<GeofenceResult> callback)
  {
    this.operation = operation;
    this.callback = callback;
    this.geofences = geofences;
  }

  public ListenerAdapter<GeofenceResult> getCallback()
  {
    return callback;
  }

  public Collection<GeofenceRecord> getGeofences()
  {
    return geofences;
  }

  public int getOperation()
  {
    return operation;
  }

}
