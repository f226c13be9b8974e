package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.location.SdkStarter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Wi-Fi scans asked on the started SDK's bus, answered from the results the WifiManager reports.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiScanProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    private final BlockingQueue<Event> received = new LinkedBlockingQueue<>();

    private EventBus bus;

    @Before
    public void startSdk() {
        // All three are granted before start; the error test below takes them back one at a time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        SdkStarter.start("k");
        bus = SdkRegistry.getEventBus();
    }

    @Test
    public void startedSdkAnswersAScanRequestWithTheAccessPointsFound() throws Exception {
        // A WPA2 capability gives authenticated true, [ESS] alone false. 5180 MHz is a 5 GHz
        // channel.
        WifiScanEvent scan = (WifiScanEvent) scan(
                ShadowScanResult.newInstance("home", "aa:bb:cc:00:00:01", "[WPA2-PSK-CCMP][ESS]", -52, 2412),
                ShadowScanResult.newInstance("cafe", "aa:bb:cc:00:00:02", "[ESS]", -77, 5180));

        // Collected in a set because the result order is not fixed.
        Set<String> aps = new HashSet<>();
        for (WifiScanEntry ap : scan.getScanResults()) {
            aps.add(ap.getSsid() + " " + ap.getBssid() + " " + ap.getLevel() + " " + ap.getFrequency() + " " + ap.isAuthenticated());
        }
        assertEquals(new HashSet<>(Arrays.asList("home aa:bb:cc:00:00:01 -52 2412 true",
                "cafe aa:bb:cc:00:00:02 -77 5180 false")), aps);
    }

    @Test
    public void scansAreAnsweredAfterPauseAndResume() throws Exception {
        bus.post(new PauseEvent());
        bus.post(new ResumeEvent());
        CountDownLatch resumed = new CountDownLatch(1);
        // Queued behind the provider's pause and resume handling, so the scan below goes to the
        // resumed provider.
        bus.enqueue("WifiScanProvider", LocationModules.LOCATION_MODULE, resumed::countDown);
        resumed.await(5, TimeUnit.SECONDS);

        assertTrue(scan(ShadowScanResult.newInstance("home", "aa:bb:cc:00:00:01", "[ESS]", -52, 2412)) instanceof WifiScanEvent);
    }

    @Test
    public void withWifiOffOrWithoutPermissionTheRequesterGetsTheServiceError() throws Exception {
        wifi.setWifiEnabled(false);
        // Scan-always-available is switched off too, because with it on, Android can scan while
        // Wi-Fi is off.
        shadowOf(wifi).setIsScanAlwaysAvailable(false);
        // Both cases give the same error, code 4.
        assertEquals(ServiceError.serviceUnavailable(4), request());

        wifi.setWifiEnabled(true);
        // Wi-Fi is on, so the missing permission alone causes the error.
        shadowOf(app).denyPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        assertEquals(ServiceError.serviceUnavailable(4), request());
    }

    @Test
    public void aWifiStatePermissionGrantedAfterTheProviderWasMadeGivesNoConnection() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        // Made while the permission is denied; the later grant does not change the null it gives.
        WifiDataProvider provider = new WifiDataProvider(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);

        assertNull(provider.getConnectionInfo());
    }

    private Event scan(ScanResult... results) throws InterruptedException {
        scan(bus, received, results);
        // Null when no answer comes within 5 s.
        return received.poll(5, TimeUnit.SECONDS);
    }

    /** The phone finds these access points while a request, answered into received, waits. */
    static void scan(EventBus bus, BlockingQueue<Event> received, ScanResult... results) {
        Application app = RuntimeEnvironment.getApplication();
        // The results are set before the request so the answer holds them.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
        bus.post(WifiScanRequest.create(listener(bus, received)));
        // The system sends this broadcast and passes the permission the receiver asks for ("").
        shadowOf(app).grantPermissions("");
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Delivers the broadcast to the provider's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Event request() throws InterruptedException {
        // No scan broadcast is sent; the only answer expected here is the error.
        bus.post(WifiScanRequest.create(listener(bus, received)));
        return received.poll(5, TimeUnit.SECONDS);
    }

    private static ListenerAdapter<WifiScanEvent> listener(EventBus bus, final BlockingQueue<Event> received) {
        // Scan results and errors go into the same queue, so callers tell them apart by type.
        return new ListenerAdapter<>(new WifiScanListener(new CellLocationTrackerTest.Requester(bus)) {
            @Override
            public void handleWifiScanEvent(WifiScanEvent event) {
                received.add(event);
            }

            @Override
            public void handleEvent(ServiceError error) {
                received.add(error);
            }
        });
    }
}
