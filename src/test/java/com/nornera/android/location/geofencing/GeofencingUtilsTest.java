package com.nornera.android.location.geofencing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofencingUtilsTest
{
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void coarseLocationAloneIsNoGeofencingPermission()
    {
        // Grants accumulate, so the second check runs with both coarse and fine location.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(GeofencingUtils.hasPermission(context));

        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(GeofencingUtils.hasPermission(context));
    }

    @Test
    public void withoutPlayServicesGeofencingIsUnsupportedAndAddFails()
    {
        // No Play services are present here, so the add must fail rather than succeed.
        assertFalse(GeofencingUtils.isSupported(context));
        assertFalse(addHomeGeofence().isSuccessful());
    }

    /**
     * A 100 m geofence around (-23.5, -46.6), added as visits.GeofenceManager adds one.
     */
    private Task<Void> addHomeGeofence()
    {
        // INITIAL_TRIGGER_ENTER fires an enter at once if the device is already inside the circle.
        Geofence geofence = new Geofence.Builder().setRequestId("home")
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setCircularRegion(-23.5, -46.6, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
        GeofencingRequest request = new GeofencingRequest.Builder().addGeofence(geofence)
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .build();
        // Play services adds the geofence event to this intent, so it has to be mutable.
        // setPackage keeps the broadcast inside the app.
        PendingIntent intent = PendingIntent.getBroadcast(context, 0,
                new Intent("com.nornera.android.OA2HSMW8HPZXK5Q6RNIW").setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Task<Void> task = LocationServices.getGeofencingClient(context).addGeofences(request, intent);
        // Idled so that a result posted to the main looper is in before isSuccessful is read.
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }
}
