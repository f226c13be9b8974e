package com.nornera.android.location;

import android.content.Context;

import com.nornera.android.core.SdkModule;
import com.nornera.android.core.CoreSdk;
import com.nornera.android.location.visits.LocationModules;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Starts the SDK in a test as an app does. Tests share one process, so the modules are first put
 * back in their state before any start.
 */
public final class SdkStarter {

    private SdkStarter() {
    }

    public static Context start(String key) {
        return startWith(new InLocoOptions().setLocationKey(key));
    }

    /**
     * Starts the SDK with the app's options.
     */
    public static Context startWith(InLocoOptions options) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            Field initialized = SdkModule.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            for (SdkModule<?> module : LocationModules.ALL_MODULES) {
                module.enable();
                initialized.setBoolean(module, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        CoreSdk.Modules.MAIN.enable();
        InLoco.init(context, options);
        return context;
    }
}
