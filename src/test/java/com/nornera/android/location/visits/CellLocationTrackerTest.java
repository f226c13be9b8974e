package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.location.InLocoOptions;
import com.nornera.android.location.SdkStarter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The cell scan and the network snapshot: through the started SDK's bus, and on a tracker built
 * on a bus of its own for the error, pause and consent paths.
 */
@RunWith(RobolectricTestRunner.class)
public class CellLocationTrackerTest {

    /**
     * Matches what connectWifi sets up: SSID "home", RSSI -55, state CONNECTED.
     */
    private static final CellSnapshot WIFI = CellSnapshot.forWifi(State.CONNECTED.ordinal(), "home", -55);

    private final Application app = RuntimeEnvironment.getApplication();

    private final BlockingQueue<Event> received = new LinkedBlockingQueue<>();

    private final AddressProvider reports = mock(AddressProvider.class);

    /**
     * A bus of its own for the tracker tests. The first test replaces it with the SDK's bus.
     */
    private EventBus bus = new EventBus();

    /** A service on the bus that asks for cells and keeps what it gets. */
    static class Requester extends BaseLocationService {
        /**
         * Registers on construction, since the listeners in these tests take a Requester where
         * they are built.
         */
        Requester(EventBus bus) {
            super(bus);
            register();
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onPause() {
        }
    }

    @Before
    public void giveCells() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Arrays.asList(
                CellInfoGsmBuilder.newBuilder()
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(4001).setLac(17).setMcc("724").setMnc("05").build())
                        .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-81).build())
                        .build(),
                CellInfoLteBuilder.newBuilder()
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(90210).setTac(311).setMcc("724").setMnc("11").build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).build())
                        .build()));
    }

    @After
    public void requireNoConsent() {
        // Consent lives on the shared options instance, so it is turned off again before later
        // tests.
        InLocoOptions.getInstance(app).setUserPrivacyConsentRequired(false);
    }

    @Test
    public void startedSdkAnswersCellRequestsAndPostsNetworkChanges() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SdkStarter.start("test-key");
        bus = SdkRegistry.getEventBus();
        BlockingQueue<CellSnapshot> snapshots = new LinkedBlockingQueue<>();
        bus.subscribe(CellSnapshot.class, new ListenerAdapter<>(new DefaultEventListener<CellSnapshot>(new Requester(bus)) {
            @Override
            public void onEvent(CellSnapshot snapshot) {
                snapshots.add(snapshot);
            }
        }));

        Set<String> cells = new HashSet<>();
        // GSM comes as type 1 and LTE as type 2. MNC "05" is read as the number 5.
        for (MobileNetworkInfo cell : ((MobileNetworkScanEvent) request()).getMobileNetworkInfo()) {
            cells.add(cell.getNetworkType() + " " + cell.getCellId() + " " + cell.getAreaCode() + " "
                    + cell.getMcc() + " " + cell.getMnc() + " " + cell.getSignalStrength());
        }
        assertEquals(new HashSet<>(Arrays.asList("1 4001 17 724 5 -81", "2 90210 311 724 11 -97")), cells);

        request(); // answered after the tracker's start, and after its snapshot reached the requester
        // Drops the snapshots made so far, so the poll sees only the one from connectWifi.
        snapshots.clear();
        connectWifi();
        assertTrue(WIFI.isSameAs(snapshots.poll(5, TimeUnit.SECONDS)));
    }

    @Test
    public void withoutLocationPermissionTheRequesterGetsTheServiceError() throws Exception {
        startTracker();
        // No location permission is granted here, so the cell request gets serviceUnavailable 10.
        assertEquals(ServiceError.serviceUnavailable(10), request());
    }

    @Test
    public void networkChangesArePostedAfterPauseAndResume() throws Exception {
        startTracker();
        bus.post(new PauseEvent());
        bus.post(new ResumeEvent());
        request();
        request(); // answered after the pause and the resume have run on the tracker's queue

        connectWifi();
        // The tracker answers on its own thread, hence the 5 s wait.
        verify(reports, timeout(5000)).onSnapshotChanged(argThat(WIFI::isSameAs));
    }

    @Test
    public void withoutConsentASnapshotKeepsOnlyTheNetworkType() {
        connectWifi();
        startTracker();
        // No wait is needed: Wi-Fi was connected before the start, and startTracker has already
        // waited for the first snapshot.
        verify(reports).onSnapshotChanged(argThat(WIFI::isSameAs));

        InLocoOptions.getInstance(app).setUserPrivacyConsentRequired(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With consent required, the snapshot keeps only the network type.
        verify(reports, timeout(5000)).onSnapshotChanged(argThat(CellSnapshot.create(2, 7)::isSameAs));
    }

    private void startTracker() {
        LocationHistory settings = mock(LocationHistory.class);
        when(settings.isCellScanEnabled()).thenReturn(true);
        // Built on the system clock, with mocked settings that turn cell scans on.
        new CellLocationTracker.CellLocationTrackerBuilder(app, bus)
                .withClock(TimeProvider.SYSTEM)
                .withListener(reports)
                .withWifiSource(new ActivityTracker(app))
                .withSettings(settings)
                .withNetworkSource(new NetworkInfo(app))
                .build()
                .register();
        bus.post(new StartEvent());
        // Returns only once the tracker has made its first snapshot.
        verify(reports, timeout(5000)).onSnapshotChanged(any(CellSnapshot.class));
    }

    /** Connects the phone to the Wi-Fi "home" and tells the apps that the network changed. */
    private void connectWifi() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setRssi(-55);
        shadowOf(wifi).setNetworkId(3);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private Event request() throws InterruptedException {
        bus.post(MobileNetworkScanRequest.create(new ListenerAdapter<>(new MobileNetworkScanListener(new Requester(bus)) {
            @Override
            public void handleMobileNetworkEvent(MobileNetworkScanEvent event) {
                received.add(event);
            }

            @Override
            public void handleEvent(ServiceError error) {
                received.add(error);
            }
        })));
        // poll returns null if no answer arrives within 5 s.
        return received.poll(5, TimeUnit.SECONDS);
    }
}
