/*
 * Bus-driven service that adds and removes geofences for client listeners and routes geofence
 * transitions back to them. Requests arrive as GeofenceRequest events and custom actions as
 * CustomActionEvent, and both are acted on only after register has set geofencingEnabled. Added
 * geofences are stored in GeofenceDatabase under the listener's class name before a
 * GeofenceCommand is posted, while removals delete the rows before posting. Results come back
 * through per-command listeners that notify the requester. When a transition arrives, stored rows
 * are grouped by listener class, so each registered listener first gets only its own geofences,
 * and then one event with all of them is broadcast.
 */
package com.nornera.android.location.visits;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.location.GeofencingEvent;
import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.location.geofencing.GeofenceIds;
import com.nornera.android.location.geofencing.GeofencingUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class GeofenceRequestManager extends BaseLocationService
{

	private static final String TAG = Logger.getTag(GeofenceRequestManager.class);

	@VisibleForTesting GeofenceDatabase geofenceDatabase;

	/**
	 * Listeners that have added geofences. The set keeps insertion order and holds each adapter
	 * once, as judged by its equals. Adapters are matched to rows through the class name of the
	 * wrapped listener.
	 */
	@VisibleForTesting Collection<ListenerAdapter<GeofencingEventWrapper>> listeners;

	/**
	 * Stays false until register runs, and while it is false both observers ignore every event.
	 */
	@VisibleForTesting boolean geofencingEnabled;

	@VisibleForTesting ListenerAdapter<CustomActionEvent> actionObserver;

	@VisibleForTesting ListenerAdapter<GeofenceRequest> geofenceObserver;

	private AddressProvider locationListener;

	private LocationValidator locationChecker;

	/**
	 * CoreContext is set first because the database instance is created from
	 * CoreContext.getContext(). This object is passed to the database as its uncaught exception
	 * handler.
	 */
	@VisibleForTesting GeofenceRequestManager(Builder builder)
	{
		super(builder.eventBus);
		CoreContext.setContext(builder.context);
		this.locationListener = builder.locationListener;
		this.locationChecker = builder.locationChecker;
		geofenceDatabase = GeofenceDatabase
				.getInstance(CoreContext.getContext(), this);
		listeners = new LinkedHashSet<>();
		 actionObserver = new ListenerAdapter<>(
				new DefaultEventListener(this)
				{
					@Override
					public void onEvent(Event event)
					{
						onAction((CustomActionEvent) event);
					}

					public void onAction(CustomActionEvent event)
					{
						if(geofencingEnabled) GeofenceRequestManager.this.onActionReceived(event.getAction(), event.getExtras());
					}
				});
		geofenceObserver = new ListenerAdapter<>(new DefaultEventListener(this) {
			@Override public void onEvent(Event event)
			{
				onRequest((GeofenceRequest) event);
			}

			public void onRequest(GeofenceRequest request)
			{
				// Event types other than 1 and 2 match no case and are ignored. For type 2, if
				// geofencing listener attributes are present, every row stored under that
				// listener's class is removed; otherwise the request's own geofences are removed.
				if(geofencingEnabled) {
					// 1 adds geofences, 2 removes them
					switch(request.getEventType()) {
						case 1:
							addGeofences(request.getGeofences(),
							             request.getRequestListenerAttributes(),
							             request.getGeofencingListenerAttributes());
							break;
						case 2:
							if(request.getGeofencingListenerAttributes() != null) {
								submitListenerGeofences(request.getRequestListenerAttributes(),
								                        request.getGeofencingListenerAttributes());
							} else {
								submitGeofenceRequest(request.getGeofences(),
								                      request.getRequestListenerAttributes());
							}
							break;

					}
				}
			}
		});
	}

	/**
	 * Must run before any event is handled: it subscribes both observers and reads isEnabled once,
	 * so a change in support after register is not seen.
	 */
	@Override public void register()
	{
		super.register();
		eventBus.register(getServiceName());
		eventBus.subscribe(CustomActionEvent.class, actionObserver);
		eventBus.subscribe(GeofenceRequest.class, geofenceObserver);
		geofencingEnabled = isEnabled();
	}

	@Override public void onStart()
	{

	}

	/**
	 * Rows are written before the add command is posted, keyed by class name, so two listener
	 * instances of one class share them. On success the requester gets the geofences with type 1;
	 * on error the requester gets externalApiError and the rows are deleted. The geofencing
	 * listener is recorded even when geofences is null. Without permission nothing is stored or
	 * posted, and the same failure path runs.
	 */
	private void addGeofences(
		Collection<GeofenceRecord> geofences,
		final ListenerAdapter<RequestListenerAttributes> requestListener,
		@NonNull final ListenerAdapter<GeofencingEventWrapper> geofencingListener)
	{
		if(hasPermission()) {
			if(geofences != null) {
				geofenceDatabase.insertGeofences(geofences, geofencingListener.getListener().getClass().getName());
				ListenerAdapter<GeofenceResult> resultListenerAdapter = new ListenerAdapter<>(new ServiceEventListener(
						this){
					@Override public void onEvent(Event event)
					{
						onResult((GeofenceResult) event);
					}

					public void onResult(GeofenceResult geofenceResult)
					{
						notifyGeofencesAdded(geofences,requestListener);
					}

					@Override public void onError(ServiceError error)
					{
						removeGeofences(geofences, requestListener);
					}
				});
				GeofenceCommand operation = new GeofenceCommand(1,
				                                                    geofences,
				                                                    resultListenerAdapter);
				eventBus.post(operation);
			}
			listeners.add(geofencingListener);
		} else {
			removeGeofences(geofences, requestListener);
		}
	}

	@VisibleForTesting void submitGeofenceRequest(
		final Collection<GeofenceRecord> geofences,
		final ListenerAdapter<RequestListenerAttributes> requestListenerAttributes)
	{
		GeofenceCommand operation = createRequest(geofences, requestListenerAttributes);
		eventBus.post(operation);
	}

	/**
	 * Looks the rows up by the listener's class name, so geofences added by any instance of that
	 * class are removed together.
	 */
	private void submitListenerGeofences(final ListenerAdapter<RequestListenerAttributes> requestListenerAttributes,
	                                     final ListenerAdapter<GeofencingEventWrapper> geofencingListenerAttributes)
	{
		final Collection<GeofenceRecord> geofences = geofenceDatabase.getGeofencesByListener(geofencingListenerAttributes.getListener().getClass().getName());
		GeofenceCommand operation = createRequest(geofences, requestListenerAttributes);
		eventBus.post(operation);
	}

	/**
	 * Undoes register: clears the routed listeners, unsubscribes both observers, then unregisters
	 * from the bus.
	 */
	@Override public void onStop()
	{
		listeners.clear();
		eventBus.unsubscribe(CustomActionEvent.class, actionObserver);
		eventBus.unsubscribe(GeofenceRequest.class, geofenceObserver);
		unregister();
	}

	/**
	 * Pausing posts a removal for every stored geofence and deletes their rows.
	 */
	@Override public void onPause()
	{
		removeAllGeofences();
	}

	/**
	 * Trace: if geofences a and b trigger, with a stored under class L1 and b under L2, a
	 * registered L1 listener receives a wrapper holding only record a, an L2 listener receives
	 * only b, and then one wrapper with both records is posted to the whole bus. Registered
	 * listeners whose class has no triggered rows receive nothing directly.
	 */
	private void handleGeofencingEvent(GeofencingEvent event)
	{
		Location triggeredLocation = event.getTriggeringLocation();
		List<String> eventGeofences = GeofenceIds.ofGeofences(event.getTriggeringGeofences());
		Map<String, Collection<String>> listenerGroups = geofenceDatabase.groupGeofenceIdsByListener(eventGeofences);
		for(ListenerAdapter<GeofencingEventWrapper> listener : listeners) {
			Collection<String> intersection = listenerGroups.get(listener.getListener().getClass().getName());
			if(intersection != null) {
				GeofencingEventWrapper wrapper = new GeofencingEventWrapper(triggeredLocation,
				                                                            event.getGeofenceTransition(),
				                                                            geofenceDatabase.getGeofencesById(intersection));
				eventBus.postTo(wrapper, Collections.singletonList(listener));
			}
		}
		GeofencingEventWrapper wrapper = new GeofencingEventWrapper(triggeredLocation,
		                                                            event.getGeofenceTransition(),
		                                                            geofenceDatabase.getGeofencesById(eventGeofences));
		// Before the broadcast, the triggering location is also handed to the location listener,
		// flagged as mock or not. Events without a location skip this step.
		if(triggeredLocation != null){
			boolean isMock = locationChecker.isMockLocation(triggeredLocation);
			GpsLocationEvent gpsLocationEvent = new GpsLocationEvent(triggeredLocation, false, isMock);
			locationListener.onLocationReceived(gpsLocationEvent);
		}
		eventBus.post(wrapper);
	}

	/**
	 * Failure path shared by add errors and missing permission: the requester, if any, gets
	 * externalApiError, and then the rows for these records are deleted.
	 */
	private void removeGeofences(Collection<GeofenceRecord> geofences,
	                             final ListenerAdapter<RequestListenerAttributes> listenerAdapter)
	{
		if(listenerAdapter != null) {
			eventBus.postTo(ServiceError.externalApiError(), Collections.singletonList(listenerAdapter));
		}
		if(geofences != null) {
			geofenceDatabase.deleteGeofences(geofences);
		}
	}

	/**
	 * Reports a successful add to the requester with type 1; a null adapter means nobody is told.
	 */
	private void notifyGeofencesAdded(Collection<GeofenceRecord> geofenceList,
	                                  final ListenerAdapter<RequestListenerAttributes> attributesAdapter)
	{
		if(attributesAdapter != null) {
			RequestListenerAttributes attributes = new RequestListenerAttributes(
					1, geofenceList);
			eventBus.postTo(attributes, Collections.singletonList(attributesAdapter));
		}
	}

	/**
	 * Reports a successful removal to the requester with type 2; a null adapter means nobody is
	 * told.
	 */
	private void notifyGeofencesRemoved(
		Collection<GeofenceRecord> geofenceRecords,
		final ListenerAdapter<RequestListenerAttributes> attributes)
	{
		if(attributes != null) {
			RequestListenerAttributes requestListenerAttributes = new RequestListenerAttributes(2,
			                                                                              geofenceRecords);
			eventBus.postTo(requestListenerAttributes, Collections.singletonList(attributes));
		}
	}

	/**
	 * Sent when a removal command reports an error. The rows have already been deleted by
	 * createRequest at that point.
	 */
	private void notifyStatus(final ListenerAdapter<RequestListenerAttributes> attributesAdapter)
	{
		if(attributesAdapter != null) eventBus.postTo(ServiceError.externalApiError(), Collections.singletonList(
				attributesAdapter));
	}

	/**
	 * Builds a type 2 removal command. On success the listener gets the removed records, and on
	 * error it gets externalApiError; a null listener receives nothing either way.
	 */
	private GeofenceCommand createRequest(final Collection<GeofenceRecord> geofences,
	                                      final ListenerAdapter<RequestListenerAttributes> listener)
	{
		// The rows go now, in turn with the requests that follow: deleted when the removal is
		// answered, they would take along a geofence added again meanwhile under the same id.
		if(geofences != null) {
			geofenceDatabase.deleteGeofences(geofences);
		}
		ListenerAdapter<GeofenceResult> resultListenerAdapter = new ListenerAdapter<>(new ServiceEventListener(this){
			@Override public void onEvent(Event event)
			{
				onResult((GeofenceResult) event);
			}

			public void onResult(GeofenceResult geofenceResult)
			{
				notifyGeofencesRemoved(geofences, listener);
			}

			@Override public void onError(ServiceError error)
			{
				notifyStatus(listener);
			}
		});
		return new GeofenceCommand(2, geofences, resultListenerAdapter);
	}

	/**
	 * Reads every stored row and submits one removal with no listener, so nobody is notified of
	 * the outcome.
	 */
	private void removeAllGeofences()
	{
		Collection<GeofenceRecord> geofences = geofenceDatabase.getAllGeofences();
		submitGeofenceRequest(geofences, null);
	}

	/**
	 * Only the action in the single case is parsed into a GeofencingEvent. Any other action is
	 * ignored, and so are events that report an error.
	 */
	private void onActionReceived(String action, Bundle extras)
	{
		switch(action) {
			case "com.nornera.android.OA2HSMW8HPZXK5Q6RNIW":
				GeofencingEvent event = parseEvent(action, extras);
				if(event.hasError()) {
					return;
				}
				handleGeofencingEvent(event);
		}
	}

	@VisibleForTesting boolean hasPermission()
	{
		return GeofencingUtils.hasPermission(CoreContext.getContext());
	}

	@VisibleForTesting boolean isEnabled()
	{
		return GeofencingUtils.isSupported(CoreContext.getContext());
	}

	/**
	 * The action and extras are packed back into an Intent because GeofenceManager.fromIntent
	 * parses from an Intent.
	 */
	@VisibleForTesting GeofencingEvent parseEvent(
		@NonNull String intentAction, Bundle extras)
	{
		Intent intent = new Intent(intentAction);
		intent.putExtras(extras);
		return GeofenceManager.fromIntent(intent);
	}

	/**
	 * The constructor requires context and eventBus. handleGeofencingEvent calls the location
	 * listener and checker whenever an event carries a location, so both must be set for such
	 * events.
	 */
	public static class Builder
	{

		private Context context;

		private EventBus eventBus;

		private AddressProvider locationListener;

		private LocationValidator locationChecker;

		public Builder(Context context, EventBus eventBus)
		{
			this.context = context;
			this.eventBus = eventBus;
		}

		public Builder setLocationListener(AddressProvider locationListener)
		{
			this.locationListener = locationListener;
			return this;
		}

		public Builder setLocationChecker(LocationValidator locationChecker)
		{
			this.locationChecker = locationChecker;
			return this;
		}

		public GeofenceRequestManager build()
		{
			return new GeofenceRequestManager(this);
		}

	}

}
