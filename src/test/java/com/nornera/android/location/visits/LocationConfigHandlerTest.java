package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornera.android.location.Backend;
import com.nornera.android.core.private_.NetworkError;
import com.nornera.android.core.private_.NetworkResponse;
import com.nornera.android.location.SdkStarter;
import com.nornera.android.location.LocationFetcher;
import com.nornera.android.stubs.BackendStub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationConfigHandlerTest {

    // Reload every 2 h, retry after 30 min, idle service lifespan 10 min (3 min by default).
    private static final String CONFIG = "{'ch':{'su_time':7200000,'bo_time':1800000},"
            + "'core':{'server_ts':1700000000000},'serv':{'idle_serv_ls':600000}}";

    @Rule
    public Backend backends = new Backend();

    private final Context context = RuntimeEnvironment.getApplication();

    private BackendStub backend;

    @Test
    public void startDownloadsAppliesAndSavesTheServedConfig() throws Exception {
        serve(CONFIG);

        SdkStarter.start("k");

        LocationConfigHandler handler = (LocationConfigHandler) SdkRegistry.getConfigProviderInstance();
        // Polls up to 200 × 50 ms, about 10 s. reloader stays null until a load has set it, and
        // 7200000 is the served su_time of 2 h.
        for (int i = 0; i < 200 && (handler.reloader == null || handler.reloader.getInterval() != 7200000); i++) {
            Thread.sleep(50);
        }
        assertEquals(7200000, handler.reloader.getInterval());
        assertEquals(600000, handler.getServiceSettings().getIdleServiceLifespan());
        // This reads a new config object, so it shows the value was saved and is not just held in
        // memory.
        assertEquals(600000, savedIdleServiceLifespan());
    }

    @Test
    public void failedDownloadKeepsTheSavedConfigAndRetriesAfterTheBackoff() throws Exception {
        LocationSdkJsonConfig saved = new LocationSdkJsonConfig(context);
        saved.parseFromJSON(new JSONObject(CONFIG));
        saved.save(context);
        // The refused config carries 900000. That value must reach neither the handler nor the
        // saved config.
        serve("{'serv':{'idle_serv_ls':900000}}").setStatus(500);
        LocationConfigHandler handler = new LocationConfigHandler.Builder()
                .setContext(context)
                .setLocationFetcher(new LocationFetcher())
                .setValidator(new LocationConfigLimits())
                .build();
        final CountDownLatch failed = new CountDownLatch(1);

        // Only a failure ends the wait. A success here would leave the latch at 1 and fail the
        // assertion after 10 s.
        handler.loadConfig(new NetworkResponse<byte[]>() {
            @Override
            public void onSuccess(byte[] response) {
            }

            @Override
            public void onFailure(NetworkError error) {
                failed.countDown();
            }
        });

        assertTrue(failed.await(10, TimeUnit.SECONDS));
        // After a failure the reload waits the saved bo_time: 1800000 ms, which is 30 min.
        assertEquals(1800000, handler.reloader.getInterval());
        assertEquals(600000, handler.getServiceSettings().getIdleServiceLifespan());
        assertEquals(600000, savedIdleServiceLifespan());
    }

    @Test
    public void aRestartKeepsTheSavedRemoteDisableWhenTheDownloadFails() throws Exception {
        serve("{'serv':{'location_tracking_enabled':false}}");
        SdkStarter.start("k");
        // Waits up to 10 s for the served disable to stop the hub.
        for (int i = 0; i < 200 && SdkRegistry.getLocationHubInstance().isRunning(); i++) {
            Thread.sleep(50);
        }
        assertFalse(SdkRegistry.getLocationHubInstance().isRunning());
        // The next start's download fails, so only the disable saved by the first start can keep
        // the hub stopped.
        backend.setStatus(500);

        SdkStarter.start("k");

        assertEquals("remotely_disabled", SdkRegistry.getLocationConfigInstance().getStatus());
        assertFalse(SdkRegistry.getLocationHubInstance().isRunning());
    }

    private BackendStub serve(String config) throws Exception {
        backend = backends.serve(config);
        return backend;
    }

    private long savedIdleServiceLifespan() {
        // A new instance, so the value comes from storage and not from the handler.
        return new LocationSdkJsonConfig(context).toLocationConfig().getServiceConfig().getIdleServiceLifespan();
    }
}
