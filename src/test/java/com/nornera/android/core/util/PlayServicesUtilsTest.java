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

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import com.nornera.android.location.SdkStarter;
import com.nornera.android.location.visits.LocationFetcher;
import com.nornera.android.location.visits.ServiceError;
import com.nornera.android.stubs.PlayServicesStandIn;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesUtilsTest
{
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Object> received = new ArrayList<>();

    @Test
    public void withoutPlayServicesNothingIsAvailableAndTheFusedFetcherReportsIt()
    {
        // With no Play services installed, every check is false and the version is 0.
        assertFalse(PlayServicesUtils.isPlayServicesAvailable(context));
        assertFalse(PlayServicesUtils.isLocationServiceAvailable(context));
        assertEquals(0, PlayServicesUtils.getPlayServicesVersion(context));

        requestOneFix();
        shadowOf(Looper.getMainLooper()).idle();
        // The request yields exactly one answer, an error, and no location.
        assertEquals(1, received.size());
        assertEquals("Service Unavailable", ((ServiceError) received.get(0)).describeError());
    }

    @Test
    public void withPlayServicesTheFusedFetcherGetsTheRunsLocationOnce()
    {
        // Installs Play services for this test and grants fine location, so the fused fetcher may
        // run.
        PlayServicesStandIn.install(context);
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(PlayServicesUtils.isLocationServiceAvailable(context));
        assertTrue(PlayServicesUtils.isActivityRecognitionAvailable(context));
        // The advertising-id library is not part of this build.
        assertFalse(PlayServicesUtils.isAdvertisingAvailable(context));
        // The version reported is the library's own version code.
        assertEquals(GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE, PlayServicesUtils.getPlayServicesVersion(context));

        requestOneFix();
        Location fix = location(-23.5, -46.6);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        // A second location arrives after the first; one request must deliver only the first.
        shadowOf(manager).simulateLocation(location(-23.6, -46.7));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // A delta of 0 requires the exact latitude of the first location.
        assertEquals(fix.getLatitude(), ((Location) received.get(0)).getLatitude(), 0);
    }

    /**
     * Asks the SDK's fused location fetcher for one fix, its answers delivered on the main thread.
     */
    private void requestOneFix()
    {
        // The SDK is started before the fetcher is built.
        SdkStarter.start("k");
        LocationFetcher fetcher = new LocationFetcher(context);
        fetcher.setListener(new LocationFetcher.Listener()
        {
            @Override
            public void onLocationRequestSuccess()
            {
            }

            @Override
            public void onLocation(Location location)
            {
                received.add(location);
            }

            @Override
            public void onError(ServiceError error)
            {
                received.add(error);
            }

            @Override
            public void onAvailabilityChanged(boolean isLocationAvailable)
            {
            }
        });
        // Runs the fetcher's work on the main looper, so the tests see its answers only after
        // idling that looper.
        fetcher.start(new ThreadRunner(Looper.getMainLooper()));
        fetcher.requestLocation();
    }

    /**
     * Builds a GPS-provider location with only latitude and longitude set.
     */
    static Location location(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
