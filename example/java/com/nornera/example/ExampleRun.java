package com.nornera.example;

import com.nornera.android.location.visits.LocationModules;
import com.nornera.android.location.visits.SdkRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs {@link ExampleApplication} under Robolectric, as Android would start the app, and prints
 * what the SDK started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {

    @Test
    public void start() {
        // Robolectric creates ExampleApplication before the test runs, so init has already run and
        // these states are what it left.
        for (LocationModules.LocationModule module : LocationModules.ALL_MODULES) {
            System.out.println(module.getLogTag() + ": " + (module.isEnabled() ? "enabled" : "disabled"));
        }
        // The hub is asked whether it runs only after the registry reports itself registered.
        System.out.println("Location services: "
                + (SdkRegistry.isRegistered() && SdkRegistry.getLocationHubInstance().isRunning()
                ? "running on the event bus" : "not running"));
    }
}
