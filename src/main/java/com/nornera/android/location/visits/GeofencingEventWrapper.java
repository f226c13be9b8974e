/*
 * Bus event describing one geofence transition: the transition type, the location that triggered
 * it, and the stored records involved. The fields are set only in the constructor. equals and
 * hashCode cover all three, so two wrappers match only when their record collections are equal;
 * the ArrayLists built by GeofenceDatabase compare element by element, in order.
 */
package com.nornera.android.location.visits;

import android.location.Location;

import com.nornera.android.core.private_.Event;

import java.util.Collection;

public class GeofencingEventWrapper implements Event
{

	private int transitionType;

	private Location triggeringLocation;

	private Collection<GeofenceRecord> triggeringGeofences;

	public GeofencingEventWrapper(Location location,
	                              int transitionType,
	                              Collection<GeofenceRecord> triggeredGeofences)
	{
		this.transitionType = transitionType;
		this.triggeringLocation = location;
		this.triggeringGeofences = triggeredGeofences;
	}

	public int getTransitionType()
	{
		return transitionType;
	}

	public Location getTriggeringLocation()
	{
		return triggeringLocation;
	}

	@Override public boolean equals(Object o)
	{
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		GeofencingEventWrapper that = (GeofencingEventWrapper) o;

		if(transitionType != that.transitionType) return false;
		if(triggeringLocation != null
				? !triggeringLocation.equals(that.triggeringLocation)
				: that.triggeringLocation != null)
			return false;
		return triggeringGeofences != null
		       ? triggeringGeofences.equals(that.triggeringGeofences)
		       : that.triggeringGeofences == null;
	}

	@Override public int hashCode()
	{
		int result = transitionType;
		result = 31 * result + (triggeringLocation != null ? triggeringLocation.hashCode() : 0);
		result = 31 * result + (triggeringGeofences != null ? triggeringGeofences.hashCode() : 0);
		return result;
	}

	@Override public String toString()
	{
		return "GeofencingEventWrapper{"
				+ "transitionType="
				+ transitionType
				+ ", triggeringLocation="
				+ triggeringLocation
				+ ", triggeringGeofences="
				+ triggeringGeofences
				+ '}';
	}
}
