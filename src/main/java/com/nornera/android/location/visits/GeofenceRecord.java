/*
 * Immutable value object for one stored geofence: a center, a radius, an expiry and several
 * integer settings, all boxed so any of them may be null. Instances are made only through the
 * nested Builder, whose current field values the private constructor copies. equals and hashCode
 * compare all ten fields null-safely, so records can be compared and deduplicated by value.
 */
package com.nornera.android.location.visits;

public class GeofenceRecord
{

	private final String geofenceId;

	private final Double latitude;

	private final Double longitude;

	private final Double radius;

	private final Long expirationDate;

	private final Integer transitionTypes;

	private final Integer initialTrigger;

	private final Integer monitoredTransition;

	private final Integer loiteringDelay;

	private final Integer respDelay;

	/**
	 * Copies the builder's values at build time, so changing or reusing the builder afterwards
	 * does not alter a record that is already built.
	 */
	private GeofenceRecord(Builder builder)
	{
		this.geofenceId = builder.geofenceId;
		this.latitude = builder.latitude;
		this.longitude = builder.longitude;
		this.radius = builder.radius;
		this.expirationDate = builder.expirationDate;
		this.transitionTypes = builder.transitionTypes;
		this.initialTrigger = builder.initialTrigger;
		this.monitoredTransition = builder.monitoredTransition;
		this.loiteringDelay = builder.loiteringDelay;
		this.respDelay = builder.respDelay;
	}

	public String getGeofenceId()
	{
		return geofenceId;
	}

	public Double getLatitude()
	{
		return latitude;
	}

	public Double getLongitude()
	{
		return longitude;
	}

	public Double getRadius()
	{
		return radius;
	}

	public Long getExpirationDate()
	{
		return expirationDate;
	}

	public Integer getTransitionTypes()
	{
		return transitionTypes;
	}

	public Integer getInitialTrigger()
	{
		return initialTrigger;
	}

	public Integer getMonitoredTransition()
	{
		return monitoredTransition;
	}

	public Integer getLoiteringDelay()
	{
		return loiteringDelay;
	}

	public Integer getRespDelay()
	{
		return respDelay;
	}

	/**
	 * Returns a fresh builder on every call, so callers never share one.
	 */
	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * Double.equals compares bit patterns, so a NaN latitude equals another NaN latitude, while
	 * 0.0 and -0.0 differ. Two records with every field null are equal.
	 */
	@Override public boolean equals(Object o)
	{
		if(this == o) return true;
		if(o == null || getClass() != o.getClass()) return false;

		GeofenceRecord that = (GeofenceRecord) o;

		if(geofenceId != null ? !geofenceId.equals(that.geofenceId) : that.geofenceId != null) return false;
		if(latitude != null ? !latitude.equals(that.latitude) : that.latitude != null) return false;
		if(longitude != null ? !longitude.equals(that.longitude) : that.longitude != null) return false;
		if(radius != null ? !radius.equals(that.radius) : that.radius != null) return false;
		if(expirationDate != null ? !expirationDate.equals(that.expirationDate) : that.expirationDate != null)
			return false;
		if(transitionTypes != null ? !transitionTypes.equals(that.transitionTypes) : that.transitionTypes != null)
			return false;
		if(initialTrigger != null ? !initialTrigger.equals(that.initialTrigger) : that.initialTrigger != null)
			return false;
		if(monitoredTransition != null
				? !monitoredTransition.equals(that.monitoredTransition)
				: that.monitoredTransition != null)
			return false;
		if(loiteringDelay != null ? !loiteringDelay.equals(that.loiteringDelay) : that.loiteringDelay != null)
			return false;
		return respDelay != null ? respDelay.equals(that.respDelay) : that.respDelay == null;
	}

	/**
	 * Uses the same fields as equals and counts null as 0. For example, a record with only
	 * geofenceId set hashes to that id's hash multiplied by 31 nine times, wrapping on int
	 * overflow.
	 */
	@Override public int hashCode()
	{
		int result = geofenceId != null ? geofenceId.hashCode() : 0;
		result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
		result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
		result = 31 * result + (radius != null ? radius.hashCode() : 0);
		result = 31 * result + (expirationDate != null ? expirationDate.hashCode() : 0);
		result = 31 * result + (transitionTypes != null ? transitionTypes.hashCode() : 0);
		result = 31 * result + (initialTrigger != null ? initialTrigger.hashCode() : 0);
		result = 31 * result + (monitoredTransition != null ? monitoredTransition.hashCode() : 0);
		result = 31 * result + (loiteringDelay != null ? loiteringDelay.hashCode() : 0);
		result = 31 * result + (respDelay != null ? respDelay.hashCode() : 0);
		return result;
	}

	/**
	 * Mutable, chainable holder. Its fields are public and can also be set directly, and anything
	 * left unset stays null in the built record. One builder can build several records.
	 */
	public static class Builder
	{

		public String geofenceId;

		public Double latitude;

		public Double longitude;

		public Double radius;

		public Long expirationDate;

		public Integer transitionTypes;

		public Integer monitoredTransition;

		public Integer initialTrigger;

		public Integer loiteringDelay;

		public Integer respDelay;

		public GeofenceRecord build()
		{
			return new GeofenceRecord(this);
		}

		public Builder setGeofenceId(String geofenceId)
		{
			this.geofenceId = geofenceId;
			return this;
		}

		public Builder setLatitude(Double latitude)
		{
			this.latitude = latitude;
			return this;
		}

		public Builder setLongitude(Double longitude)
		{
			this.longitude = longitude;
			return this;
		}

		public Builder setRadius(Double radius)
		{
			this.radius = radius;
			return this;
		}

		public Builder setExpirationDate(Long expirationDate)
		{
			this.expirationDate = expirationDate;
			return this;
		}

		public Builder setTransitionTypes(Integer transitionTypes)
		{
			this.transitionTypes = transitionTypes;
			return this;
		}

		public Builder setMonitoredTransition(Integer monitoredTransition)
		{
			this.monitoredTransition = monitoredTransition;
			return this;
		}

		public Builder setInitialTrigger(Integer initialTrigger)
		{
			this.initialTrigger = initialTrigger;
			return this;
		}

		public Builder setLoiteringDelay(Integer loiteringDelay)
		{
			this.loiteringDelay = loiteringDelay;
			return this;
		}

		public Builder setRespDelay(Integer respDelay)
		{
			this.respDelay = respDelay;
			return this;
		}
	}

}
