package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiManager;

import com.nornera.android.location.SdkStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The Wi-Fi and location provider snapshot, read through the started SDK's Wi-Fi and location
 * monitors.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsStateManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theSnapshotChangesWhenWifiIsSwitchedOffAndExpiresAfterTheTimeout() {
        // Granted before the SDK starts and before the manager is made, because the Wi-Fi reading
        // below depends on it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        SdkStarter.start("k");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        SensorsStateManager sensors = new SensorsStateManager(app);

        // Enabled is the int 1, not a boolean.
        assertEquals(1, sensors.getWifiState().getWifiEnabled());
        // Both readings are taken before hasChanged, so the Wi-Fi switch is the only difference
        // afterwards.
        sensors.getLocationState();
        assertFalse(sensors.hasChanged());
        wifi.setWifiEnabled(false);
        assertTrue(sensors.hasChanged());

        // The timeout is in milliseconds: 60000 is 1 min, and the 2 min advance passes it.
        assertFalse(sensors.isExpired(60000));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertTrue(sensors.isExpired(60000));
    }
}
