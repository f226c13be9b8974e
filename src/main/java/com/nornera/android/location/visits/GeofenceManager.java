/*
 * Adds and removes Google Play geofences when GeofenceCommand events arrive on the event bus, and
 * reports each outcome to the command's callback. register checks device support, creates the
 * GeofencingClient and subscribes; onPause removes every geofence tied to the shared pending
 * intent, and onStop unsubscribes. An add is split into one GeofencingRequest per initial trigger,
 * and pendingCounts tracks the batches still outstanding for each callback so that success is
 * reported once, after the last batch succeeds.
 */
package com.nornera.android.location.visits;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.util.CollectionUtils;
import com.nornera.android.location.PendingIntentFactory;
import com.nornera.android.location.geofencing.GeofenceHelper;
import com.nornera.android.location.geofencing.GeofenceIds;
import com.nornera.android.location.geofencing.GeofencingUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofenceManager extends BaseLocationService
{
  private static final String logTag = Logger.getTag(GeofenceManager.class);

  private GeofencingClient geofencingClient;
  /**
   * Every add and the remove-all path use this one intent, so removing by it drops every geofence
   * this manager added.
   */
  private final PendingIntent geofencePendingIntent;

  /**
   * Holds the number of outstanding add batches per callback; an entry exists only from
   * addGeofencesGrouped until the last success or the first failure.
   */
  private Map<ListenerAdapter<GeofenceResult>, Integer> pendingCounts;

  private ListenerAdapter<GeofenceCommand> requestObserver;
  /**
   * Set again on each register from GeofencingUtils.isSupported.
   */
  private boolean geofencingEnabled;

  public GeofenceManager(Context context, EventBus eventBus)
  {
    super(eventBus);
    CoreContext.setContext(context);

    this.geofencePendingIntent = PendingIntentFactory.createGeofencePendingIntent(CoreContext.getContext());
    this.requestObserver = new ListenerAdapter<>(new DefaultEventListener(this)
    {
      @Override
      public void onEvent(Event event)
      {
        GeofenceCommand command = (GeofenceCommand) event;
        // Without geofencing support the command is dropped and its callback receives no result
        // and no error.
        if (geofencingEnabled)
        {
          switch (command.getOperation())
          {
            case 1:
              addGeofences(command.getGeofences(), command.getCallback());
              break;
            case 2:
              removeGeofences(command.getGeofences(), command.getCallback());
              break;
            default:
              break;
          }
        }
      }
    });

    this.pendingCounts = new HashMap<>();
  }

  @Override
  public void register()
  {
    super.register();
    eventBus.register(getServiceName());

    this.geofencingEnabled = GeofencingUtils.isSupported(CoreContext.getContext());

    if (this.geofencingEnabled)
    {
      // The client is created only through runIfRunning; while it is null, add and remove both
      // report serviceUnavailable.
      runIfRunning(new Runnable()
      {
        @Override
        public void run()
        {
          geofencingClient = LocationServices.getGeofencingClient(CoreContext.getContext());
        }
      });
    }

    eventBus.subscribe(GeofenceCommand.class, requestObserver);
  }

  @Override
  public void onStart()
  {

  }

  @Override
  public void onPause()
  {
    // No callback is passed, so nothing is reported whether the removal succeeds or fails.
    clearGeofences(null);
  }


  @Override
  public void onStop()
  {
    eventBus.unsubscribe(GeofenceCommand.class, requestObserver);
    unregister();
  }

  @VisibleForTesting
  void clearGeofences(ListenerAdapter<GeofenceResult> callback)
  {
    // A null collection removes by pending intent instead of by ids.
    removeGeofences(null, callback);
  }

  @VisibleForTesting
  private void removeGeofences(Collection<GeofenceRecord> geofences, ListenerAdapter<GeofenceResult> callback)
  {
    if (GeofencingUtils.hasPermission(CoreContext.getContext()) && geofencingClient != null)
    {
      // An empty collection is answered with an error and never reaches the client, unlike null,
      // which means remove all.
      if (geofences != null && geofences.isEmpty())
      {
        if (callback != null)
        {
          eventBus.postTo(ServiceError.systemServiceError(6),
              Collections.singletonList(callback));
        }
      } else
      {
        doRemoveGeofences(geofences, callback);
      }
    } else
    {
      if (callback != null)
      {
        eventBus.postTo(ServiceError.serviceUnavailable(6),
            Collections.singletonList(callback));
      }
    }
  }

  private void doRemoveGeofences(@Nullable final Collection<GeofenceRecord> geofences, final ListenerAdapter<GeofenceResult> callback)
  {
    Task<Void> task;
    if (geofences != null)
    {
      // Removes by request id, using ids taken from these records.
      task = geofencingClient.removeGeofences(GeofenceIds.ofRecords(geofences));

    } else
    {
      task = geofencingClient.removeGeofences(geofencePendingIntent);
    }
    task.addOnSuccessListener(new OnSuccessListener<Void>()
    {
      @Override
      public void onSuccess(final Void aVoid)
      {
        // Success is reported through runIfRunning, while the failure listener below reports right
        // away.
        runIfRunning(new Runnable()
        {
          @Override
          public void run()
          {
            notifyRemoved(geofences, callback, true);
          }
        });
      }
    }).addOnFailureListener(new OnFailureListener()
    {
      @Override
      public void onFailure(@NonNull Exception e)
      {
        notifyRemoved(geofences, callback, false);
      }
    });
  }

  private void addGeofences(@NonNull final Collection<GeofenceRecord> geofences, final ListenerAdapter<GeofenceResult> callback)
  {
    // Only add geofences if they're enabled
    if (GeofencingUtils.hasPermission(CoreContext.getContext()) && geofencingClient != null)
    {
      // A single null or invalid record rejects the whole add, and nothing is sent to the client.
      if (allValid(geofences))
      {
        addGeofencesGrouped(geofences, callback);
      } else
      {
        eventBus.postTo(ServiceError.systemPolicyError(6),
            Collections.singletonList(callback));
      }
    } else
    {
      // Reached when the permission is missing or the client was never created.
      eventBus.postTo(ServiceError.serviceUnavailable(6),
          Collections.singletonList(callback));
    }
  }

  private boolean allValid(@NonNull Collection<GeofenceRecord> geofences)
  {
    for (GeofenceRecord record : geofences)
    {
      if (record == null || !GeofenceHelper.isValid(CoreContext.getContext(), record))
        return false;
    }
    // By this point every record is valid, so this fails only for an empty collection, which is
    // rejected like an invalid one.
    return !geofences.isEmpty();
  }

  private void addGeofencesGrouped(Collection<GeofenceRecord> geofences, ListenerAdapter<GeofenceResult> callback)
  {
    // A GeofencingRequest has a single initial trigger, so records are grouped by trigger and each
    // group becomes its own request.
    SparseArray<List<Geofence>> geofencesByTrigger = new SparseArray<>();

    for (GeofenceRecord record : geofences)
    {
      CollectionUtils.addToList(geofencesByTrigger, record.getInitialTrigger(), toGeofence(record));
    }

    // The count is set before any batch is sent so that every listener finds it; for example, five
    // records spread over two triggers start the count at 2.
    pendingCounts.put(callback, geofencesByTrigger.size());
    for (int i = 0; i < geofencesByTrigger.size(); i++)
    {
      int initialTrigger = geofencesByTrigger.keyAt(i);
      // Every batch receives the full collection, so the final success report lists all the
      // records and not only the last group.
      addGeofenceBatch(geofences, geofencesByTrigger.get(initialTrigger), initialTrigger, callback);
    }
  }

  private void notifyAdded(Collection<GeofenceRecord> geofences, ListenerAdapter<GeofenceResult> callback, boolean success)
  {
    if (callback != null)
    {
      if (success)
      {
        eventBus.postTo(new GeofenceResult(1, geofences), Collections.singletonList(callback));
      } else
      {
        eventBus.postTo(ServiceError.externalApiError(), Collections.singletonList(callback));
      }
    }
  }

  private void notifyRemoved(Collection<GeofenceRecord> geofences, ListenerAdapter<GeofenceResult> callback, boolean success)
  {
    if (callback != null)
    {
      if (success)
      {
        eventBus.postTo(new GeofenceResult(2, geofences), Collections.singletonList(callback));
      } else
      {
        eventBus.postTo(ServiceError.externalApiError(), Collections.singletonList(callback));
      }
    }
  }

  private void addGeofenceBatch(final Collection<GeofenceRecord> geofences, List<Geofence> activeFences,
                                int initialTrigger, final ListenerAdapter<GeofenceResult> callback)
  {
    GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
        .addGeofences(activeFences)
        .setInitialTrigger(initialTrigger)
        .build();

    geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
        .addOnSuccessListener(new OnSuccessListener<Void>()
        {
          @Override
          public void onSuccess(final Void aVoid)
          {
            runIfRunning(new Runnable()
            {
              @Override
              public void run()
              {
                // A missing key means an earlier batch already failed and was reported, so later
                // successes are ignored.
                if (pendingCounts.containsKey(callback))
                {
                  // Example: a count of 2 drops to 1 after the first success and to 0 after the
                  // second, which removes the entry and reports success once.
                  int count = pendingCounts.get(callback) - 1;
                  if (count == 0)
                  {
                    pendingCounts.remove(callback);
                    notifyAdded(geofences, callback, true);
                  } else
                  {
                    pendingCounts.put(callback, count);
                  }
                }
              }
            });
          }
        }).addOnFailureListener(new OnFailureListener()
    {
      @Override
      public void onFailure(@NonNull Exception e)
      {
        runIfRunning(new Runnable()
        {
          @Override
          public void run()
          {
            // The first failure reports an error and removes the counter; a later failure finds
            // none and is ignored. The remaining batches stay registered with the system.
            if (pendingCounts.remove(callback) != null)
              notifyAdded(geofences, callback, false);
          }
        });
      }
    });
  }

  private Geofence toGeofence(GeofenceRecord record)
  {
    Geofence.Builder builder = new Geofence.Builder()
        .setRequestId(record.getGeofenceId());

    if (record.getTransitionTypes() != null)
      builder.setTransitionTypes(record.getTransitionTypes());
    // A circular region is set only when latitude, longitude and radius are all present.
    if (record.getLatitude() != null && record.getLongitude() != null && record.getRadius() != null)
      builder.setCircularRegion(record.getLatitude(), record.getLongitude(), record.getRadius().floatValue());
    if (record.getLoiteringDelay() != null)
      builder.setLoiteringDelay(record.getLoiteringDelay());
    // The expiration date is read as an elapsed-realtime instant; for example, 9,000,000 with the
    // clock at 8,400,000 gives a 600,000 ms duration.
    if (record.getExpirationDate() != null)
      builder.setExpirationDuration(record.getExpirationDate() - SystemClock.elapsedRealtime());
    if (record.getRespDelay() != null)
      builder.setNotificationResponsiveness(record.getRespDelay());

    return builder.build();
  }

  public static GeofencingEvent fromIntent(Intent intent)
  {
    // Reads the geofence transition data from an intent delivered through the pending intent.
    return GeofencingEvent.fromIntent(intent);
  }


}
