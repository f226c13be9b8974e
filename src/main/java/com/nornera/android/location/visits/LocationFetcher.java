package com.nornera.android.location.visits;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.DeviceUtils;
import com.nornera.android.core.util.ThreadRunner;
import com.nornera.android.core.util.Validator;

/**
 * Provides methods to collect user location using the fused location provider.
 *
 * @see #start(ThreadRunner)
 * @see #requestLocation()
 * @see #stopLocationUpdates()
 */
public class LocationFetcher
{

    private static final String TAG = Logger.getTag(LocationFetcher.class);

    private Listener listener;

    private FusedLocationProviderClient locationClient;

    private LocationCallback locationCallback;

    private boolean available;

    private ThreadRunner mainThreadRunner;

    /**
     * Create a new LocationFetcher instance.
     */
    public LocationFetcher(Context context)
    {
        // The shared context has to be set up before any method calls CoreContext.getContext().
        CoreContext.setContext(context);
    }

    /**
     * Start the fetcher.
     *
     * @param mainThreadRunner used to post listener notifications and to provide the looper
     *                         for location updates.
     */
    public void start(@Nullable final ThreadRunner mainThreadRunner)
    {
        this.mainThreadRunner = mainThreadRunner;

        // Checked once here; if location or the fused provider is off at start, the fetcher does
        // nothing until start is called again.
        available = isLocationEnabled();

        if (available)
        {
            // Client and callback are created only when available, so the other methods check for
            // null.
            locationClient = LocationServices.getFusedLocationProviderClient(CoreContext.getContext());

            locationCallback = new LocationCallback()
            {
                @Override
                public void onLocationResult(final LocationResult locationResult)
                {
                    if (locationResult != null)
                    {
                        // Read on every delivery, so a runner given to a later start call is
                        // picked up; with no runner the listener is called on the delivering
                        // thread.
                        if (LocationFetcher.this.mainThreadRunner != null)
                        {
                            LocationFetcher.this.mainThreadRunner.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    notifyLocation(locationResult.getLastLocation());
                                }
                            });
                        }
                        else
                        {
                            notifyLocation(locationResult.getLastLocation());
                        }
                    }
                }

                @Override
                public void onLocationAvailability(
                        final LocationAvailability locationAvailability)
                {
                    if (locationAvailability != null)
                    {
                        // Availability changes follow the same threading rule as locations.
                        if (LocationFetcher.this.mainThreadRunner != null)
                        {
                            LocationFetcher.this.mainThreadRunner.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    notifyAvailability(locationAvailability.isLocationAvailable());
                                }
                            });
                        }
                        else
                        {
                            notifyAvailability(locationAvailability.isLocationAvailable());
                        }
                    }
                }
            };
        }
    }

    /**
     * Request current location asynchronously. The request stops by itself after
     * a first location is fetched.
     *
     * @see #stopLocationUpdates()
     */
    @SuppressLint("MissingPermission")
    public void requestLocation()
    {
        // Both an unavailable fetcher and a missing fine location permission are reported as
        // service unavailable with request type 5, never as a system error.
        if (available && locationClient != null)
        {
            if (this.hasLocationPermission())
            {
                // A single high accuracy fix; notifyLocation also removes the updates once it
                // arrives.
                LocationRequest request = LocationRequest.create().setNumUpdates(1)
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                // A null looper leaves the choice of delivery thread to the fused provider.
                locationClient.requestLocationUpdates(request, locationCallback,
                        mainThreadRunner != null ? mainThreadRunner.getLooper() : null)
                        .addOnSuccessListener(new OnSuccessListener<Void>()
                        {
                            @Override
                            public void onSuccess(Void aVoid)
                            {
                                if (mainThreadRunner != null)
                                {
                                    mainThreadRunner.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            notifySuccess();
                                        }
                                    });
                                }
                                else
                                {
                                    notifySuccess();
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener()
                        {
                            @Override
                            public void onFailure(@NonNull Exception e)
                            {
                                // Failures to register the request are reported as a system
                                // service error, unlike the unavailable error used for the checks
                                // before it.
                                if (mainThreadRunner != null)
                                {
                                    mainThreadRunner.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            notifyError(ServiceError.systemServiceError(5));
                                        }
                                    });
                                }
                                else
                                {
                                    notifyError(ServiceError.systemServiceError(5));
                                }
                            }
                        });
            }
            else
            {
                notifyError(ServiceError.serviceUnavailable(5));
            }
        }
        else
        {
            notifyError(ServiceError.serviceUnavailable(5));
        }
    }

    /**
     * Stop an already running location request.
     */
    public void stopLocationUpdates()
    {
        // Asks the provider to remove the callback even when no request is active; whether that
        // succeeds or fails is ignored.
        if (available && locationClient != null)
        {
            locationClient.removeLocationUpdates(locationCallback)
                    .addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void aVoid)
                        {

                        }
                    })
                    .addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {

                        }
                    });
        }
    }

    /**
     * Set a listener to be notified on location events:
     * - When a request is successfully initialized.
     * - When a location arrives.
     * - When an availability state change happens.
     * - When an error occurs.
     *
     * @param listener to be set to this fetcher instance.
     */
    public void setListener(@NonNull Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Indicates whether the fetcher is available or not. If this returns {@code false} the fetcher
     * is not initialized at all - no location fetching will be gathered.
     *
     * @return {@code true} if location can be gathered, {@code false} otherwise.
     */
    public boolean isAvailable()
    {
        // Permission is checked on every call, so this can turn false after start without the
        // fetcher being told.
        return available && hasLocationPermission();
    }

    private void notifyError(@NonNull ServiceError error)
    {
        if (listener != null)
        {
            listener.onError(error);
        }
    }

    private void notifySuccess()
    {
        if (listener != null)
        {
            listener.onLocationRequestSuccess();
        }
    }

    private boolean isLocationEnabled()
    {
        boolean locationEnabled = DeviceUtils.isLocationEnabled(CoreContext.getContext());
        // With no scan config yet, the fused provider is treated as enabled.
        ScanConfig scanConfig = SdkRegistry.getConfigProviderInstance().getScanConfig();
        boolean fusedLocationEnabled =
                scanConfig != null ? scanConfig.isFusedLocationEnabled() : true;

        return locationEnabled && fusedLocationEnabled;
    }

    private void notifyAvailability(boolean availability)
    {
        if (listener != null)
        {
            listener.onAvailabilityChanged(availability);
        }
    }

    private void notifyLocation(Location location)
    {
        // Stopped before the listener runs so that no more updates come while it handles this one.
        stopLocationUpdates();

        if (listener != null)
        {
            listener.onLocation(location);
        }
    }

    private boolean hasLocationPermission()
    {
        // Coarse location alone does not count; fine location is required.
        return Validator.isPermissionEnabled(CoreContext.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Listener that allows an object to be notified of location state changes.
     */
    public interface Listener
    {
        /**
         * Called when the request initializes successfully.
         */
        void onLocationRequestSuccess();

        /**
         * Called when a location is delivered.
         *
         * @param location that was delivered to the listener.
         */
        void onLocation(Location location);

        /**
         * Called when an error occurs when requesting location.
         *
         * @param error that occurred.
         */
        void onError(ServiceError error);

        /**
         * Called when an availability state change happens.
         *
         * @param isLocationAvailable if location is now available or not.
         */
        void onAvailabilityChanged(boolean isLocationAvailable);
    }
}
