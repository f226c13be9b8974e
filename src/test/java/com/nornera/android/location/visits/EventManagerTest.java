package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.nornera.android.location.Backend;
import com.nornera.android.core.log.ErrorLogger;
import com.nornera.android.core.private_.AnalyticsConfig;
import com.nornera.android.core.private_.EventConfig;
import com.nornera.android.core.private_.EventEntry;
import com.nornera.android.location.SdkStarter;
import com.nornera.android.stubs.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The analytics queue: reports of the running SDK go into the event database and, sent, to the
 * backend stand-in; the config's request size, enabled, forced and real-time settings.
 */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    private static final String ANALYTICS = "/location/v2";

    @Rule
    public Backend backends = new Backend();

    private final Application app = RuntimeEnvironment.getApplication();

    private BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = backends.serve("{}");
    }

    @Test
    public void aCellScanOfTheRunningSdkIsQueuedThenSentAndDeleted() throws Exception {
        // The permission and the GSM cell are set up before the start, so the SDK's cell scan can
        // already see them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.singletonList(
                CellInfoGsmBuilder.newBuilder()
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(4001).setLac(17).setMcc("724").setMnc("05").build())
                        .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-81).build())
                        .build()));
        SdkStarter.start("k");
        EventManager events = SdkRegistry.getEventManagerInstance();

        // The start's real-time events (privacy, data collection) send the queue at once, with the
        // cell event when it is there already: it goes in that request or in the next send.
        JSONObject sent = null;
        // This polls up to 100 × 50 ms, about 5 s. If the cell event never arrives, sent stays
        // null and the test fails on the read below.
        for (int n = 0; n < 100 && sent == null; n++) {
            Thread.sleep(50);
            // send runs on its own thread, off the main thread, the same way the queue is read.
            GeofenceDatabaseTest.off(() -> {
                events.send();
                return null;
            });
            // getPosts lists every post so far, so each pass checks them all again. The ternary
            // keeps an earlier match when a later event has another type.
            for (byte[] post : backend.getPosts(ANALYTICS)) {
                JSONObject body = new JSONObject(new String(post, "UTF-8"));
                assertEquals("k", body.getString("app_id"));
                for (int i = 0; i < body.getJSONArray("events").length(); i++) {
                    JSONObject event = body.getJSONArray("events").getJSONObject(i);
                    sent = "mobile_network_info_event".equals(event.getString("event_type")) ? event : sent;
                }
            }
        }
        JSONObject sentCell = sent.getJSONObject("event_values").getJSONArray("mobile_network_info").getJSONObject(0);
        assertEquals(4001, sentCell.getInt("cell_id"));
        assertEquals(-81, sentCell.getInt("signal_strength"));
        assertEquals("gsm", sentCell.getString("network_type"));
        // A send the backend accepted has deleted the cell event from the queue.
        assertEquals(null, find(queue(events), "mobile_network_info_event"));
    }

    @Test
    public void eventsGoInRequestsOfTheMaximumSizeAndARefusedRequestKeepsThem() throws Exception {
        // One event is about 70 characters: two fit in a request of 150.
        EventManager events = manager(new AnalyticsConfig.AnalyticsConfigBuilder().withMaxRequestSize(150L).build());
        for (int n = 1; n <= 3; n++) {
            events.record("counted", Collections.<String, Serializable>singletonMap("n", n));
        }
        // record reaches the database asynchronously, so all three events have to be queued before
        // the send. This loop has no time limit.
        while (queue(events).size() < 3) {
            Thread.sleep(20);
        }

        // A 500 refuses the request, and all three events stay queued.
        backend.setStatus(500);
        GeofenceDatabaseTest.off(() -> {
            events.send();
            return null;
        });
        assertEquals(3, queue(events).size());

        backend.setStatus(200);
        GeofenceDatabaseTest.off(() -> {
            events.send();
            return null;
        });
        // The assertions expect only the accepted requests: a full one of 2 events, then the 1
        // that was left.
        List<byte[]> posts = backend.getPosts(ANALYTICS);
        assertEquals(2, posts.size());
        assertEquals(2, new JSONObject(new String(posts.get(0), "UTF-8")).getJSONArray("events").length());
        assertEquals(1, new JSONObject(new String(posts.get(1), "UTF-8")).getJSONArray("events").length());
        assertTrue(queue(events).isEmpty());
    }

    @Test
    public void withAnalyticsDisabledOnlyForcedEventsAreKeptAndRealTimeOnesGoAtOnce() throws Exception {
        Map<String, EventConfig> configs = new HashMap<>();
        // Only "urgent" has a config. "ordinary" falls under the disabled analytics setting and is
        // not kept.
        configs.put("urgent", new EventConfig.EventConfigBuilder().withForced(true).withRealTime(true).build());
        EventManager events = manager(new AnalyticsConfig.AnalyticsConfigBuilder()
                .withEnabled(false).withEventConfigs(configs).build());

        events.record("ordinary", Collections.<String, Serializable>singletonMap("n", 1));
        events.record("urgent", Collections.<String, Serializable>singletonMap("n", 2));

        // No send call is made here. The real-time event has to send itself, so this waits up to 5
        // s for a post and an empty queue.
        for (int i = 0; i < 100 && (backend.getPosts(ANALYTICS).isEmpty() || !queue(events).isEmpty()); i++) {
            Thread.sleep(50);
        }
        assertTrue(queue(events).isEmpty());
        JSONArray sent = new JSONObject(new String(backend.getPosts(ANALYTICS).get(0), "UTF-8")).getJSONArray("events");
        assertEquals(1, sent.length());
        assertEquals("urgent", sent.getJSONObject(0).getString("event_type"));
    }

    /**
     * The mock answers only getAnalyticsConfig. Any other ConfigProvider call gets Mockito's
     * default, which is null for objects.
     */
    private EventManager manager(AnalyticsConfig settings) {
        ConfigProvider config = mock(ConfigProvider.class);
        when(config.getAnalyticsConfig()).thenReturn(settings);
        return new EventManager(app, config, new ErrorLogger(), "k");
    }

    /** The queued events, read off the main thread, as the SDK reads them. */
    static List<EventEntry> queue(EventManager events) throws Exception {
        // This is a copy, so later changes to the database do not change the list a test already
        // holds.
        return GeofenceDatabaseTest.off(() -> new ArrayList<>(events.getDatabase().getEvents(true)));
    }

    /**
     * Returns the first queued event of the type, or null when there is none.
     */
    private static EventEntry find(List<EventEntry> events, String type) {
        for (EventEntry event : events) {
            if (type.equals(event.getEventType())) {
                return event;
            }
        }
        return null;
    }
}
