package com.nornera.android.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import com.nornera.android.stubs.PlayServicesStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesUtilsTest
{
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Location> received = new ArrayList<>();

    @Test
    public void withoutPlayServicesNothingIsAvailableAndFusedRequestsFail()
    {
        assertFalse(PlayServicesUtils.isPlayServicesAvailable(context));
        assertFalse(PlayServicesUtils.isLocationServiceAvailable(context));
        assertEquals(0, PlayServicesUtils.getPlayServicesVersion(context));

        Task<Void> task = requestOneFix();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionResult.SERVICE_MISSING, ((ApiException) task.getException()).getStatusCode());
    }

    @Test
    public void withPlayServicesTheFusedProviderGivesTheRunsLocationOnce()
    {
        PlayServicesStandIn.install(context);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(PlayServicesUtils.isLocationServiceAvailable(context));
        assertTrue(PlayServicesUtils.isActivityRecognitionAvailable(context));
        // The advertising-id library is not part of this build.
        assertFalse(PlayServicesUtils.isAdvertisingAvailable(context));
        assertEquals(GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE, PlayServicesUtils.getPlayServicesVersion(context));

        Task<Void> task = requestOneFix();
        Location fix = location(-23.5, -46.6);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        shadowOf(manager).simulateLocation(location(-23.6, -46.7));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isSuccessful());
        assertEquals(1, received.size());
        assertEquals(fix.getLatitude(), received.get(0).getLatitude(), 0);
    }

    /**
     * Asks for one high-accuracy fix as visits.LocationFetcher does.
     */
    private Task<Void> requestOneFix()
    {
        LocationRequest request = LocationRequest.create().setNumUpdates(1)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request, new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult result)
            {
                received.add(result.getLastLocation());
            }
        }, Looper.getMainLooper());
    }

    static Location location(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
