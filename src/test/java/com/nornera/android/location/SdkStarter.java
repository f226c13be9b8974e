package com.nornera.android.location;

import android.content.Context;

import com.nornera.android.core.SdkModule;
import com.nornera.android.core.CoreSdk;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.ThreadPools;
import com.nornera.android.location.visits.LocationModules;
import com.nornera.android.location.visits.SdkRegistry;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Starts the SDK in a test as an app does. Tests share one process, so the modules are first put
 * back in their state before any start, and the SDK an earlier start left running is stopped.
 */
public final class SdkStarter {

    /** The bus of the last SDK stopped. */
    private static EventBus stopped;

    private SdkStarter() {
    }

    public static Context start(String key) {
        return startWith(new InLocoOptions().setLocationKey(key));
    }

    /**
     * Starts the SDK with the app's options.
     */
    public static Context startWith(InLocoOptions options) {
        stopRunning();
        Context context = RuntimeEnvironment.getApplication();
        try {
            // initialized is reset on each module so that InLoco.init initializes it again.
            // Otherwise it would keep the state an earlier test's start left.
            Field initialized = SdkModule.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            for (SdkModule<?> module : LocationModules.ALL_MODULES) {
                module.enable();
                initialized.setBoolean(module, false);
            }
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test rather than letting it run on stale modules.
            throw new AssertionError(e);
        }
        // The core's main module is enabled here, apart from the location modules, before init.
        CoreSdk.Modules.MAIN.enable();
        InLoco.init(context, options);
        return context;
    }

    /**
     * Stops the SDK that the last start left running, so that none of it runs in a later test: its
     * config download (due 100 ms after its start, on the timer thread) has run, the threads of its
     * bus have ended, and its background tasks are done. Its endpoints follow nornera.backend at
     * each request, so what it did later (the health report of the hub the download starts again,
     * an error of a service touching the ended test's app, the queued events it then sends) would
     * reach a later test's backend stand-in.
     */
    @SuppressWarnings("unchecked")
    public static void stopRunning() {
        // The bus identifies the SDK, so a second call for an SDK already stopped returns at once.
        // With nothing registered there is nothing to stop.
        if (!SdkRegistry.isRegistered() || SdkRegistry.getEventBus() == stopped) {
            return;
        }
        stopped = SdkRegistry.getEventBus();
        try {
            // A no-op due 100 ms from now on the same timer thread runs after the download due at
            // start + 100 ms. get() blocks until then.
            ThreadPools.timerThread().schedule(() -> null, 100, TimeUnit.MILLISECONDS).get();
            Field queues = EventBus.class.getDeclaredField("queues");
            queues.setAccessible(true);
            for (EventBus.Queue queue : ((Map<String, EventBus.Queue>) queues.get(stopped)).values()) {
                // quitSafely lets messages already queued run before the thread ends. join is
                // bounded at 5 s so a stuck queue cannot hang the suite.
                queue.quitSafely();
                queue.join(5000);
            }
            ThreadPoolExecutor background = (ThreadPoolExecutor) ThreadPools.background();
            // Waits at most 250 × 20 ms = 5 s for active background tasks, then goes on even if
            // some are still running.
            for (int i = 0; i < 250 && background.getActiveCount() > 0; i++) {
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
