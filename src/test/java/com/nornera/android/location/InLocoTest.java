package com.nornera.android.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornera.android.location.visits.LocationModules;
import com.nornera.android.location.visits.SdkRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InLocoTest {

    @Test
    public void initWithAKeyStartsEveryModuleAndTheServices() {
        // start stops any earlier SDK and resets every module first, so the checks below see only
        // what this start turned on.
        Context context = SdkStarter.start("test-key");

        for (LocationModules.LocationModule module : LocationModules.ALL_MODULES) {
            assertTrue(module.getLogTag(), module.isEnabled());
        }
        assertTrue(SdkRegistry.getLocationHubInstance().isRunning());
        assertTrue(InLocoOptions.getInstance(context).getLocationKey().equals("test-key"));
    }

    @Test
    public void initWithoutAKeyDisablesTheSdk() {
        // A null key is passed as an app would pass it. The SDK and location modules then stay
        // disabled, and the hub never runs.
        SdkStarter.start(null);

        assertFalse(LocationModules.SDK_MODULE.isEnabled());
        assertFalse(LocationModules.LOCATION_MODULE.isEnabled());
        assertFalse(SdkRegistry.getLocationHubInstance().isRunning());
    }
}
