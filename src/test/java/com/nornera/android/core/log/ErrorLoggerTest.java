package com.nornera.android.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornera.android.core.private_.EventBus;
import com.nornera.android.location.Backend;
import com.nornera.android.location.SdkStarter;
import com.nornera.android.location.visits.LocationLogConfigs;
import com.nornera.android.location.visits.LocationModules;
import com.nornera.android.location.visits.SdkRegistry;
import com.nornera.android.stubs.BackendStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The critical errors reach the backend stand-in's critical-error endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorLoggerTest {

    private static final String CRITICAL_ERRORS = "/v1/critical_errors";

    @Rule
    public Backend backends = new Backend();

    private BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        // The backend answers "{}" to every request.
        backend = backends.serve("{}");
    }

    @Test
    public void aThrowInALocationServiceTaskReachesTheCriticalErrorEndpointAndTheQueueGoesOn() throws Exception {
        // Starting the SDK supplies the registry's event bus and the logger that uploads to the
        // backend.
        SdkStarter.start("k");
        EventBus bus = SdkRegistry.getEventBus();
        CountDownLatch next = new CountDownLatch(1);
        // The first task throws; the second, queued behind it on the same module, must still run,
        // or the latch times out.
        bus.enqueue("LocationLimitedModeController", LocationModules.LOCATION_MODULE, () -> {
            throw new IllegalArgumentException("latitude == 95.0");
        });
        bus.enqueue("LocationLimitedModeController", LocationModules.LOCATION_MODULE, next::countDown);
        assertTrue(next.await(5, TimeUnit.SECONDS));

        JSONObject error = null;
        // The upload is asynchronous, so this polls up to 100 × 50 ms, five seconds, for the
        // matching error.
        for (int i = 0; i < 100 && error == null; i++) {
            Thread.sleep(50);
            for (JSONObject sent : sentErrors()) {
                error = sent.getString("error").contains("latitude == 95.0") ? sent : error;
            }
        }
        // The error carries the module's log tag, and its text starts with the exception's class
        // name.
        assertEquals(LocationModules.LOCATION_MODULE.getLogTag(), error.getString("tag"));
        assertTrue(error.getString("error").startsWith("java.lang.IllegalArgumentException"));
    }

    @Test
    public void errorsStayQueuedUntilAnUploadIsTaken() throws Exception {
        // An error logged before start() waits in the queue.
        ErrorLogger logger = new ErrorLogger(RuntimeEnvironment.getApplication(), LocationLogConfigs.createCriticalErrorLogConfig());
        logger.logError("first", new IllegalStateException(), "test");
        // With 500 answers the first upload is refused, and "first" must stay queued for the next
        // one.
        backend.setStatus(500);
        logger.start();
        // Gives the refused upload time to happen before the backend starts accepting.
        Thread.sleep(500);

        backend.setStatus(200);
        logger.logError("second", new IllegalStateException(), "test");
        for (int i = 0; i < 100 && sentErrors().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Both in the one upload that was taken.
        assertEquals(1, backend.getPosts(CRITICAL_ERRORS).size());
        List<JSONObject> sent = sentErrors();
        assertEquals(2, sent.size());
        assertEquals("first", sent.get(0).getString("tag"));
        assertEquals("second", sent.get(1).getString("tag"));
    }

    private List<JSONObject> sentErrors() throws Exception {
        List<JSONObject> errors = new ArrayList<>();
        for (byte[] post : backend.getPosts(CRITICAL_ERRORS)) {
            // Each post body is a UTF-8 JSON object whose "errors" array holds the sent entries.
            JSONArray sent = new JSONObject(new String(post, "UTF-8")).getJSONArray("errors");
            for (int i = 0; i < sent.length(); i++) {
                errors.add(sent.getJSONObject(i));
            }
        }
        return errors;
    }
}
