package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.location.SdkStarter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth LE scans asked on the started SDK's bus, with the remote config turning them on.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScanProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    private final BlockingQueue<Event> received = new LinkedBlockingQueue<>();

    private EventBus bus;

    @Before
    public void enableBluetoothScans() throws Exception {
        LocationSdkJsonConfig config = new LocationSdkJsonConfig(app);
        // Saved before the SDK starts, so the start already reads Bluetooth scans as enabled.
        config.parseFromJSON(new JSONObject("{'scan':{'bluetooth_enabled':true}}"));
        config.save(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }

    @Test
    public void startedSdkAnswersABleRequestWithTheDevicesFound() throws Exception {
        // The adapter is turned on only here. The error test leaves it in its initial state.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        startSdk();
        request();

        Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        // The scan is started off the test thread, so this polls up to 100 × 50 ms = 5 s for its
        // callback. If none comes, next() below throws.
        for (int i = 0; i < 100 && callbacks.isEmpty(); i++) {
            Thread.sleep(50);
            callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        }
        ScanCallback scan = callbacks.iterator().next();
        // Two devices at -60 and -85 dBm, fed straight into the callback the SDK registered.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:01"), null, -60, 0));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:02"), null, -85, 0));
        // Moving the clock past the default scan timeout ends the scan and delivers the devices
        // found.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ScanConfig.DEFAULT_BLUETOOTH_SCAN_TIMEOUT));

        Set<String> devices = new HashSet<>();
        for (BleDevice device : ((WifiScanData) received.poll(5, TimeUnit.SECONDS)).getScanResults()) {
            devices.add(device.getAddress() + " " + device.getRssi());
        }
        assertEquals(new HashSet<>(Arrays.asList("00:11:22:33:44:01 -60", "00:11:22:33:44:02 -85")), devices);
    }

    @Test
    public void withBluetoothOffOrWithoutPermissionTheRequesterGetsTheServiceError() throws Exception {
        // With the adapter off, the requester gets systemServiceError 7.
        startSdk();
        request();
        assertEquals(ServiceError.systemServiceError(7), received.poll(5, TimeUnit.SECONDS));

        // With BLUETOOTH_ADMIN denied as well, the answer becomes serviceUnavailable 7, so the
        // permission check comes before the adapter state.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        request();
        assertEquals(ServiceError.serviceUnavailable(7), received.poll(5, TimeUnit.SECONDS));
    }

    private void startSdk() {
        SdkStarter.start("k");
        bus = SdkRegistry.getEventBus();
    }

    private void request() {
        bus.post(WifiScanDataRequest.create(new ListenerAdapter<>(new ServiceEventListener<WifiScanData>(new CellLocationTrackerTest.Requester(bus)) {
            @Override
            public void onEvent(WifiScanData data) {
                received.add(data);
            }

            @Override
            public void onError(ServiceError error) {
                received.add(error);
            }
        })));
    }
}
