/*
 * The result of a geofence command: operation code 1 after an add or 2 after a removal, plus the
 * records that were handled.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

import java.util.Collection;

public class GeofenceResult implements Event
{

  private int operation;
  private Collection<GeofenceRecord> geofences;

  public GeofenceResult(int operation, Collection<GeofenceRecord> geofences)
  {
    this.operation = operation;
    this.geofences = geofences;
  }

}
