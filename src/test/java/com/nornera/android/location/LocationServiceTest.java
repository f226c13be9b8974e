package com.nornera.android.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.nornera.android.location.visits.LocationComponents;
import com.nornera.android.location.visits.SdkRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void foregroundStartShowsANotificationAndStopsAfterTheIdleLifespan() {
        SdkStarter.stopRunning();
        // Registered so that getConfigProviderInstance, read below for the lifespan, has
        // components to answer from.
        SdkRegistry.register(new LocationComponents(context, InLocoOptions.getInstance(context), null));
        Intent intent = new Intent(context, LocationService.class)
                .putExtra("com.nornera.android.YSVTR97ZBHO72JCGQ8RQ", true);

        // Flags 0 and start id 1. A notification must be shown by the time the start returns.
        ShadowService service = shadowOf(Robolectric.buildService(LocationService.class, intent)
                .create().startCommand(0, 1).get());

        assertNotNull(service.getLastForegroundNotification());
        assertFalse(service.isStoppedBySelf());
        // Idling the main looper for exactly the configured lifespan runs the service's delayed
        // self-stop. Before that it must still be running.
        shadowOf(Looper.getMainLooper()).idleFor(SdkRegistry.getConfigProviderInstance().getServiceSettings()
                .getIdleServiceLifespan(), TimeUnit.MILLISECONDS);
        assertTrue(service.isStoppedBySelf());
    }
}
