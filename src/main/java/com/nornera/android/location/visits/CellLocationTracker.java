/*
 * Reads the cells the phone can see and a snapshot of the current network connection, and pushes
 * both to the event bus and to the AddressProvider listener. The builder collects the
 * collaborators. register subscribes to scan requests and adds the consent listener, and onStart
 * then publishes a first cell scan and snapshot. Consent changes rebuild the snapshot through
 * runIfRunning. A scan request answers only the subscriber that asked, with either cells or an
 * error. The last published snapshot is kept in the snapshot field so that publishSnapshot skips
 * repeats, and onStop clears it and unregisters.
 */
package com.nornera.android.location.visits;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.profile.Device;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class CellLocationTracker extends BaseLocationService
{

    private final static String LOG_TAG = Logger.getTag(CellLocationTracker.class);

    /**
     * Supplies the current Wi-Fi connection whose SSID and RSSI go into type 2 snapshots.
     */
    private ActivityTracker wifiSource;
    /**
     * Provides the current CellSnapshotRequest and is where consentListener is added and removed.
     */
    private NetworkInfo networkSource;

    /**
     * Timestamps both cell scan events and accepted snapshots.
     */
    private TimeProvider clock;
    /**
     * Gets each snapshot that publishSnapshot accepts and each successful cell scan, in addition
     * to the event bus.
     */
    private AddressProvider listener;

    /**
     * Added in register and onResume and removed in onPause and onStop; each consent change it
     * receives rebuilds the snapshot.
     */
    @VisibleForTesting
    PrivacyConsentListener consentListener;

    /**
     * Last published snapshot. It is null before the first publish and after onStop, and in that
     * case fallbackSnapshot falls back to type 1.
     */
    @VisibleForTesting
    CellSnapshot snapshot;

    /**
     * Only its cell-scan switch is read, as the last gate in isCellScanEnabled.
     */
    private LocationHistory settings;

    /**
     * Subscribed to MobileNetworkScanRequest in register and unsubscribed in onStop; it is not
     * touched by onPause.
     */
    @VisibleForTesting
    ListenerAdapter<MobileNetworkScanRequest> scanRequestListener;

    /**
     * The tracker calls each of the five collaborators without a null check, so build expects
     * every with* setter to have been used.
     */
    public static class CellLocationTrackerBuilder
    {

        private Context context;
        private EventBus eventBus;

        private TimeProvider clock;
        private AddressProvider listener;
        private ActivityTracker wifiSource;
        private LocationHistory settings;
        private NetworkInfo networkSource;

        public CellLocationTrackerBuilder(Context context, EventBus eventBus)
        {
            this.context = context;
            this.eventBus = eventBus;
        }

        public CellLocationTrackerBuilder withClock(TimeProvider clock)
        {
            this.clock = clock;
            return this;
        }

        public CellLocationTrackerBuilder withListener(AddressProvider listener)
        {
            this.listener = listener;
            return this;
        }

        public CellLocationTrackerBuilder withWifiSource(ActivityTracker wifiSource)
        {
            this.wifiSource = wifiSource;
            return this;
        }

        public CellLocationTrackerBuilder withSettings(LocationHistory settings)
        {
            this.settings = settings;
            return this;
        }

        public CellLocationTrackerBuilder withNetworkSource(NetworkInfo networkSource)
        {
            this.networkSource = networkSource;
            return this;
        }

        public CellLocationTracker build()
        {
            return new CellLocationTracker(this);
        }

    }

    /**
     * Copies the builder's collaborators and sets the shared CoreContext, which readCellInfos and
     * createSnapshot later read system services from. Both listeners are created here but attached
     * only in register.
     */
    @VisibleForTesting
    CellLocationTracker(CellLocationTrackerBuilder builder)
    {
        super(builder.eventBus);

        CoreContext.setContext(builder.context);
        this.listener = builder.listener;
        this.wifiSource = builder.wifiSource;
        this.networkSource = builder.networkSource;
        this.settings = builder.settings;
        this.clock = builder.clock;

        this.consentListener = new PrivacyConsentListener()
        {
            @Override
            public void onConsentChanged(boolean privacyConsentGiven)
            {
                refreshSnapshot(privacyConsentGiven);
            }
        };

        // The cast in onEvent relies on register subscribing this adapter only for
        // MobileNetworkScanRequest.
        this.scanRequestListener = new ListenerAdapter<MobileNetworkScanRequest>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                onScanRequest((MobileNetworkScanRequest) event);
            }

            public void onScanRequest(MobileNetworkScanRequest event)
            {
                notifyCellSubscribers(event.getListenerAttributes());
            }
        });
    }

    /**
     * The consent listener is given the handler of this service's own event-bus thread, looked up
     * by getServiceName.
     */
    @Override
    public void register()
    {
        super.register();

        eventBus.subscribe(MobileNetworkScanRequest.class, scanRequestListener);

        networkSource.addListener(consentListener, eventBus.getHandlerThread(getServiceName()).getHandler());
    }

    /**
     * Publishes a scan first and then a snapshot built from the network source's current request.
     * A disabled or failed scan yields null cells, which publishCells ignores.
     */
    @Override
    public void onStart()
    {
        publishCells(scanCells().getCells());

        publishSnapshot(createSnapshot(networkSource.getCurrentRequest()));
    }

    /**
     * Takes one last scan before detaching both listeners, then clears snapshot so that a later
     * start compares against null rather than a stale value.
     */
    @Override
    public void onStop()
    {
        publishCells(scanCells().getCells());

        networkSource.removeListener(consentListener);

        eventBus.unsubscribe(MobileNetworkScanRequest.class, scanRequestListener);

        snapshot = null;

        unregister();
    }

    /**
     * Only consent updates stop while paused; scan requests are still answered because the bus
     * subscription stays in place.
     */
    @Override
    public void onPause()
    {
        networkSource.removeListener(consentListener);
    }

    /**
     * Adds back the consent listener that onPause dropped.
     */
    @Override
    public void onResume()
    {
        networkSource.addListener(consentListener, eventBus.getHandlerThread(getServiceName()).getHandler());
    }

    /**
     * Chooses the factory by request type. A null request gives an empty CellSnapshot. Type 2 adds
     * the current Wi-Fi SSID and RSSI, type 3 adds the request's operator and the carrier names
     * from TelephonyManager, and any other type keeps just type and state. For example, a type 2
     * request with no Wi-Fi connection gives forWifi(state, null, 0).
     */
    @NonNull
    @VisibleForTesting
    CellSnapshot createSnapshot(CellSnapshotRequest request)
    {
        CellSnapshot result;
        if (request == null)
        {
            result = new CellSnapshot();
        }
        else if (request.getType() == 2)
        {
            // A null SSID and zero strength are what forWifi receives when there is no current
            // connection.
            String ssid = null;
            int strength = 0;
            WifiConnection connection = wifiSource.getCurrentConnection();
            if (connection != null)
            {
                ssid = connection.getSsid();
                strength = connection.getRssi();
            }
            result = CellSnapshot.forWifi(request.getState(), ssid, strength);
        }
        else if (request.getType() == 3)
        {
            String simOperator = request.getOperator();
            List<String> names = Device.getNetworkCarrierName((TelephonyManager) CoreContext.getContext().getSystemService(Context.TELEPHONY_SERVICE));
            result = CellSnapshot.forMobile(request.getState(), simOperator, names);
        }
        else
        {
            result = CellSnapshot.create(request.getType(), request.getState());
        }

        return result;
    }

    /**
     * Null snapshots and snapshots that isSameAs reports equal to the last one are dropped. The
     * field is updated before the bus and listener see the new value, and the timestamp is set
     * only on accepted snapshots.
     */
    private void publishSnapshot(CellSnapshot newSnapshot)
    {
        if (newSnapshot != null && !newSnapshot.isSameAs(snapshot))
        {
            newSnapshot.setTimestamp(clock.currentTimeMillis());

            this.snapshot = newSnapshot;
            eventBus.post(newSnapshot);
            listener.onSnapshotChanged(newSnapshot);
        }
    }

    /**
     * A null event comes from a disabled or failed scan, and in that case nothing is posted.
     */
    private void publishCells(MobileNetworkScanEvent event)
    {
        if (event != null)
        {
            eventBus.post(event);
            listener.onCellsScanned(event);
        }
    }

    /**
     * Keeps the last published type, or 1 if there is none, and picks state 5 for type 1 and state
     * 7 otherwise. For example, a last snapshot of type 3 gives create(3, 7), and no snapshot
     * gives create(1, 5).
     */
    private CellSnapshot fallbackSnapshot()
    {
        int networkType = snapshot != null ? snapshot.getType() : 1;
        int state = networkType == 1 ? 5 : 7;

        return CellSnapshot.create(networkType, state);
    }

    /**
     * Exactly one of cells or error is non-null, as scanCells builds it.
     */
    class CellScanResult
    {

        private MobileNetworkScanEvent cells;
        private ServiceError error;

        CellScanResult(MobileNetworkScanEvent cells, ServiceError error)
        {
            this.cells = cells;
            this.error = error;
        }

        MobileNetworkScanEvent getCells()
        {
            return cells;
        }

        ServiceError getError()
        {
            return error;
        }
    }

    /**
     * Three outcomes. If scanning is disabled the result is serviceUnavailable(10). If
     * readCellInfos returns null the result is systemServiceError(10). Otherwise the cells are
     * wrapped in an event timestamped now, and an empty set still counts as success.
     */
    @NonNull
    private CellScanResult scanCells()
    {
        CellScanResult result;

        if (isCellScanEnabled())
        {
            Collection<MobileNetworkInfo> cells = readCellInfos();
            if (cells != null)
            {
                MobileNetworkScanEvent scanEvent = new MobileNetworkScanEvent(cells, clock.currentTimeMillis());
                result = new CellScanResult(scanEvent, null);
            }
            else
            {
                result = new CellScanResult(null, ServiceError.systemServiceError(10));
            }
        }
        else
        {
            result = new CellScanResult(null, ServiceError.serviceUnavailable(10));
        }

        return result;
    }

    /**
     * Returns null when TelephonyManager or its cell list is unavailable; otherwise it returns the
     * set of valid GSM, LTE and WCDMA wrappers. Other cell kinds are skipped, and the HashSet
     * drops entries that MobileNetworkInfo's equality treats as duplicates. scanCells calls this
     * only after isCellScanEnabled has confirmed a location permission.
     */
    @SuppressLint({"NewApi", "MissingPermission"})
    protected Collection<MobileNetworkInfo> readCellInfos()
    {
        TelephonyManager telephony = (TelephonyManager) CoreContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null)
        {
            return null;
        }

        List<CellInfo> cellInfos = telephony.getAllCellInfo();
        if (cellInfos == null)
        {
            return null;
        }

        HashSet<MobileNetworkInfo> wrappers = new HashSet<>();
        for (CellInfo cellInfo : cellInfos)
        {
            MobileNetworkInfo cellInfoWrapper = null;

            if (cellInfo instanceof CellInfoGsm)
            {
                cellInfoWrapper = new MobileNetworkInfo((CellInfoGsm) cellInfo);
            }
            else if (cellInfo instanceof CellInfoLte)
            {
                cellInfoWrapper = new MobileNetworkInfo((CellInfoLte) cellInfo);
            }
            else if (cellInfo instanceof CellInfoWcdma)
            {
                cellInfoWrapper = new MobileNetworkInfo((CellInfoWcdma) cellInfo);
            }

            if (cellInfoWrapper != null && cellInfoWrapper.isValid())
            {
                wrappers.add(cellInfoWrapper);
            }
        }

        return wrappers;
    }

    /**
     * Either a fine or a coarse location grant is enough.
     */
    @VisibleForTesting
    protected boolean hasLocationPermission()
    {
        return LocationValidator.hasLocationPermission(CoreContext.getContext());
    }

    /**
     * Requires API 17 or higher, a location permission and the cell-scan setting. The settings
     * call comes last and is skipped when either earlier check fails.
     */
    @SuppressLint("ObsoleteSdkInt")
    private boolean isCellScanEnabled()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && hasLocationPermission() && settings.isCellScanEnabled();
    }

    /**
     * Without consent it publishes the fallback snapshot. With consent it rebuilds from the
     * current request, and publishes nothing if there is no request. The flag is captured as final
     * for the Runnable.
     */
    private void refreshSnapshot(final boolean privacyConsentGiven)
    {
        runIfRunning(new Runnable()
        {
            @Override
            public void run()
            {
                CellSnapshot newSnapshot = null;
                if (!privacyConsentGiven)
                {
                    newSnapshot = fallbackSnapshot();
                }
                else
                {
                    CellSnapshotRequest request = networkSource.getCurrentRequest();
                    if (request != null)
                    {
                        newSnapshot = createSnapshot(request);
                    }
                }

                if (newSnapshot != null)
                {
                    publishSnapshot(newSnapshot);
                }
            }
        });
    }

    /**
     * Answers only the requesting subscriber. A successful scan goes to that subscriber and to
     * listener, and a failed or disabled scan sends the subscriber the ServiceError instead. Other
     * bus subscribers receive nothing.
     */
    private void notifyCellSubscribers(ListenerAdapter<MobileNetworkScanEvent> subscriber)
    {
        CellScanResult result = scanCells();
        if (result.getCells() != null)
        {
            eventBus.postTo(result.getCells(), Collections.singletonList(subscriber));
            listener.onCellsScanned(result.getCells());
        }
        else
        {
            eventBus.postTo(result.getError(), Collections.singletonList(subscriber));
        }
    }
}
