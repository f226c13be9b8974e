package com.nornera.android.core.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornera.android.location.visits.BaseLocationService;
import com.nornera.android.location.visits.DefaultEventListener;
import com.nornera.android.location.visits.ListenerAdapter;
import com.nornera.android.location.visits.ServiceError;
import com.nornera.android.location.visits.ServiceEventListener;
import com.nornera.android.location.visits.ServiceRunningEvent;
import com.nornera.android.location.visits.StartEvent;
import com.nornera.android.location.visits.StopEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    private final EventBus bus = new EventBus();

    /**
     * Callbacks arrive on the service's thread, so a blocking queue hands them to the test thread.
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    /**
     * Records the name of the thread each callback runs on; the tests expect a thread named after
     * the service.
     */
    private class TestService extends BaseLocationService {

        TestService() {
            super(bus);
        }

        @Override
        public void onStart() {
            calls.add("start on " + Thread.currentThread().getName());
        }

        @Override
        public void onStop() {
            calls.add("stop on " + Thread.currentThread().getName());
        }

        @Override
        public void onPause() {
        }
    }

    private static class Ping implements Event {
    }

    private ListenerAdapter<Event> recorder(BaseLocationService service, final String name) {
        return new ListenerAdapter<>(new ServiceEventListener<Event>(service) {
            @Override
            public void onEvent(Event event) {
                calls.add(name + " got " + event.getClass().getSimpleName());
            }

            @Override
            public void onError(ServiceError error) {
                calls.add(name + " error " + error.describeError());
            }
        });
    }

    /**
     * Waits up to five seconds, so a missing call fails the test instead of hanging it.
     */
    private String next() throws InterruptedException {
        return calls.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void startAndStopRunOnTheServiceQueue() throws Exception {
        TestService service = new TestService();
        service.register();
        ListenerAdapter<Event> observer = recorder(service, "observer");
        bus.subscribe(ServiceRunningEvent.class, observer);
        bus.subscribe(Ping.class, observer);

        // The start must run onStart first and then tell subscribers the service is running, in
        // that order.
        bus.post(new StartEvent());
        assertEquals("start on TestService", next());
        assertEquals("observer got ServiceRunningEvent", next());
        assertTrue(service.isRunning());

        bus.post(new StopEvent());
        assertEquals("stop on TestService", next());
        bus.post(new Ping());
        // After the stop, a subscribed event must not reach the service's listener within 300 ms.
        assertTrue(calls.poll(300, TimeUnit.MILLISECONDS) == null);
        assertTrue(service.isStopped());
    }

    @Test
    public void postToReachesOnlyTheGivenListenersPublishAlsoTheSubscribersEachOnce() throws Exception {
        TestService service = new TestService();
        service.register();
        bus.post(new StartEvent());
        assertEquals("start on TestService", next());
        ListenerAdapter<Event> first = recorder(service, "first");
        ListenerAdapter<Event> second = recorder(service, "second");
        bus.subscribe(Ping.class, first);
        bus.subscribe(Ping.class, second);

        // postTo() reaches only the listed listeners, even though both are subscribed to Ping.
        bus.postTo(new Ping(), Collections.singletonList(second));
        // An error goes to onError(), which describes it as "Timeout".
        bus.postTo(ServiceError.timeout(5), Collections.singletonList(first));
        assertEquals("second got Ping", next());
        assertEquals("first error Timeout", next());

        ListenerAdapter<Event> requester = recorder(service, "requester");
        // publish() serves the listed listeners first, then the subscribers; "first" is in both,
        // yet gets the Ping once.
        bus.publish(new Ping(), Arrays.asList(first, requester));
        assertEquals("first got Ping", next());
        assertEquals("requester got Ping", next());
        assertEquals("second got Ping", next());

        bus.unsubscribe(Ping.class, second);
        bus.post(new Ping());
        assertEquals("first got Ping", next());
        // After unsubscribing, 200 ms with nothing more shows "second" is no longer served.
        assertTrue(calls.poll(200, TimeUnit.MILLISECONDS) == null);
    }
}
