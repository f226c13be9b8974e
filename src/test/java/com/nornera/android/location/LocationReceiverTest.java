package com.nornera.android.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nornera.android.core.private_.ErrorEvent;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventHandler;
import com.nornera.android.core.private_.ListenerAttributes;
import com.nornera.android.location.visits.CustomActionEvent;
import com.nornera.android.location.visits.LocationComponents;
import com.nornera.android.location.visits.SdkRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private final BlockingQueue<CustomActionEvent> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        // An SDK left running would keep its own bus. Fresh components are registered so that the
        // receiver posts to the bus this test listens on.
        SdkStarter.stopRunning();
        LocationComponents components = new LocationComponents(context, InLocoOptions.getInstance(context), null);
        SdkRegistry.register(components);
        components.getEventBus().subscribe(CustomActionEvent.class,
                new ListenerAttributes<CustomActionEvent>(null, "test", new EventHandler() {
                    @Override
                    public void handleEvent(Event event) {
                        events.add((CustomActionEvent) event);
                    }

                    @Override
                    public void handleError(ErrorEvent event) {
                    }
                }) {
                });
    }

    private CustomActionEvent nextEvent() throws InterruptedException {
        // Robolectric delivers broadcasts on the main looper, so idling it runs the receiver
        // before the poll. poll returns null after 5 s, and the caller then fails on it.
        shadowOf(Looper.getMainLooper()).idle();
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void bootBroadcastReachesTheBus() throws Exception {
        // The user-handle extra checks that extras travel with the event. The -1 default below
        // tells a missing extra apart from 0.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).putExtra(Intent.EXTRA_USER_HANDLE, 0));

        CustomActionEvent event = nextEvent();
        assertEquals(Intent.ACTION_BOOT_COMPLETED, event.getAction());
        assertEquals(0, event.getExtras().getInt(Intent.EXTRA_USER_HANDLE, -1));
    }

    @Test
    public void bootStartsTheSdkWhenItIsNotRunning() {
        // With nothing registered the SDK counts as not running, so the boot broadcast takes the
        // start path.
        SdkRegistry.register(null);
        // The start itself is the start's to test: run here, it would stay started for the
        // other test classes in this JVM.
        try (MockedStatic<InLoco> inLoco = Mockito.mockStatic(InLoco.class)) {
            context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();

            InLocoOptions options = InLocoOptions.getInstance(context);
            // same() requires the singleton options instance itself, not an equal one.
            inLoco.verify(() -> InLoco.init(Mockito.any(Context.class), Mockito.same(options)));
        }
    }
}
