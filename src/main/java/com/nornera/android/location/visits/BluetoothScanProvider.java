/*
 * Runs Bluetooth LE scans on request from the event bus and hands the devices found to every
 * waiting listener when a timer expires. register subscribes to WifiScanDataRequest events, and
 * each request goes to handleListener. handleListener either queues the listener, starts the scan
 * and restarts the timer, or answers at once with a service-unavailable error when permissions,
 * configuration, location or the scanner are missing. On timeout, deliverResults stops the
 * scanner, publishes one WifiScanData to all queued listeners, passes it to the callback and
 * empties the queue. Scanner errors reach the same queue through errorListener, and onStop cancels
 * the timer, stops the scan and unsubscribes.
 */
package com.nornera.android.location.visits;

import android.Manifest;
import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.core.util.Timer;
import com.nornera.android.core.util.TimerCallback;
import com.nornera.android.core.util.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Handle bluetooth scan in a separate handler.
 */
public class BluetoothScanProvider extends BaseLocationService
{
    private static final String TAG = Logger.getTag(BluetoothScanProvider.class);

    private TimeProvider timeProvider;

    /**
     * Receives each WifiScanData that is published to listeners, so results also reach it outside
     * the event bus.
     */
    private AddressProvider callback;

    /**
     * Created only on Android 21 and above and null otherwise; canStartScan and onStop both check
     * it for null before use.
     */
    @VisibleForTesting
    protected BleScanner scanner;

    private ConfigProvider config;

    private LocationManagerWrapper locationManager;

    private Timer timer;

    /**
     * Handed to the scanner; on a scanner error it sends the error to the listeners queued so far
     * and empties the queue, inside runIfRunning.
     */
    @VisibleForTesting
    protected ScanEventListener errorListener;

    @VisibleForTesting
    ListenerAdapter<WifiScanDataRequest> scanRequestListener;

    /**
     * Listeners waiting for the current scan; filled by handleListener and emptied by
     * deliverResults or errorListener.
     */
    @VisibleForTesting
    protected List<ListenerAdapter<WifiScanData>> pendingListeners;

    @VisibleForTesting
    BluetoothScanProvider(Builder builder)
    {
        super(builder.dispatcher);

        // The permission checks read this context back through CoreContext.getContext(), so it
        // must be set before they run.
        CoreContext.setContext(builder.context);

        timeProvider = builder.timeProvider;
        callback = builder.callback;
        config = builder.config;
        locationManager = builder.locationManager;

        pendingListeners = new ArrayList<>();

        errorListener = new ScanEventListener()
        {
            @Override
            public void handleEvent(final ServiceError event)
            {
                runIfRunning(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A copy is published so that the clear on the next line cannot empty the
                        // recipient list handed to publish.
                        eventBus.publish(event, new ArrayList<>(pendingListeners));
                        pendingListeners.clear();
                    }
                });
            }
        };

        if (isBluetoothSupported())
        {
            // Without this, scanner stays null, canStartScan is always false and every request
            // gets an error.
            scanner = new BleScanner(new ThreadedScanCallback(this), errorListener);
        }
    }

    @Override
    public void onStop()
    {
        if (timer != null)
        {
            timer.cancel();
        }
        if (scanner != null)
        {
            scanner.stopScan();
        }
        // After this, new requests are no longer routed to handleListener.
        eventBus.unsubscribe(WifiScanDataRequest.class, scanRequestListener);
        unregister();
    }

    @Override
    public void onStart()
    {
        // do nothing
    }

    @Override
    public void onPause()
    {
        // do nothing
    }

    @Override
    public void register()
    {
        super.register();
        // The scanner is initialised only if both Bluetooth permissions are held at registration;
        // requests still go through canStartScan each time.
        if (hasBluetoothPermissions() && scanner != null)
        {
            scanner.initialize();
        }

        // Each WifiScanDataRequest carries the adapter that must receive the result or error.
        scanRequestListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handle((WifiScanDataRequest) event);
            }

            public void handle(WifiScanDataRequest event)
            {
                handleListener(event.getListenerAttributes());
            }
        });

        eventBus.subscribe(WifiScanDataRequest.class, scanRequestListener);
    }

    private boolean isBluetoothSupported()
    {
        return Validator.isAboveOrEqualsToAndroid21();
    }

    long getScanTimeout()
    {
        // Used when no ScanConfig is available.
        long timeout = ScanConfig.DEFAULT_BLUETOOTH_SCAN_TIMEOUT;
        ScanConfig scanConfig = config.getScanConfig();

        if (scanConfig != null)
        {
            timeout = scanConfig.getBluetoothScanTimeout();
        }

        return timeout;
    }

    boolean isScanEnabled()
    {
        // Scanning is off by default: with no ScanConfig this stays false, canStartScan fails and
        // requests get an error.
        boolean isEnabled = false;
        ScanConfig scanConfig = config.getScanConfig();

        if (scanConfig != null)
        {
            isEnabled = scanConfig.isBluetoothEnabled();
        }

        return isEnabled;
    }

    boolean hasBluetoothPermissions()
    {
        // Both BLUETOOTH and BLUETOOTH_ADMIN must be granted.
        return Validator.isPermissionEnabled(CoreContext.getContext(), Manifest.permission.BLUETOOTH) &&
                Validator.isPermissionEnabled(CoreContext.getContext(), Manifest.permission.BLUETOOTH_ADMIN);
    }

    boolean hasLocationPermissions()
    {
        // Either fine or coarse location permission is enough.
        return Validator.isPermissionEnabled(CoreContext.getContext(), Manifest.permission
                .ACCESS_FINE_LOCATION) ||
                Validator.isPermissionEnabled(CoreContext.getContext(), Manifest.permission
                        .ACCESS_COARSE_LOCATION);
    }

    private boolean canStartScan()
    {
        // All five conditions are re-checked on every request, so a permission or setting change
        // takes effect on the next request.
        return hasBluetoothPermissions() && hasLocationPermissions() &&
                isScanEnabled() && locationManager.isLocationEnabled() && scanner != null;
    }

    private void handleListener(ListenerAdapter<WifiScanData> listenerAdapter)
    {
        if (canStartScan())
        {
            // The listener is queued before startScan; if startScan returns false no timer is
            // started, so it waits for a later request's timer or a scanner error.
            pendingListeners.add(listenerAdapter);
            if (scanner.startScan())
            {
                TimerCallback timerCallback = new TimerCallback()
                {
                    @Override
                    public void onTimeout()
                    {
                        deliverResults();
                    }
                };

                // Each accepted request restarts the timer, so results arrive one timeout after
                // the latest request: with timeout T, requests at times 0 and 4 both receive
                // results at 4 + T.
                if (timer != null)
                {
                    timer.cancel();
                }
                // The timer is given this service's handler thread, the one named by
                // getServiceName().
                timer = new Timer(eventBus.getHandlerThread(getServiceName()), timerCallback);
                timer.start(getScanTimeout());
            }
        }
        else
        {
            eventBus.publish(ServiceError.serviceUnavailable(7), Collections
                    .singletonList(listenerAdapter));
        }
    }

    private void deliverResults()
    {
        // Runs even when no listener is waiting, so the scan still ends at the timeout.
        scanner.stopScan(); // Stop scan before deliver results
        // If errorListener has already emptied the queue, nothing is published and the callback is
        // not called.
        if (!pendingListeners.isEmpty())
        {
            Set<BleDevice> devices = scanner.getScanResults();
            // The timestamp is the delivery time, not the time any device was seen.
            WifiScanData wifiScanData = new WifiScanData(devices, timeProvider.currentTimeMillis());
            eventBus.publish(wifiScanData, new ArrayList<>(pendingListeners));

            callback.onResult(wifiScanData);

            pendingListeners.clear();
        }
    }

    /**
     * Fields whose setters are not called stay null; config, locationManager, timeProvider and
     * callback are used later without null checks.
     */
    public static class Builder
    {
        private Context context;

        private ConfigProvider config;

        private TimeProvider timeProvider;

        private AddressProvider callback;

        private LocationManagerWrapper locationManager;

        private EventBus dispatcher;

        public Builder(Context context, EventBus dispatcher)
        {
            this.context = context;
            this.dispatcher = dispatcher;
        }

        public Builder setTimeProvider(TimeProvider timeProvider)
        {
            this.timeProvider = timeProvider;
            return this;
        }

        public Builder setCallback(AddressProvider callback)
        {
            this.callback = callback;
            return this;
        }

        public Builder setConfig(ConfigProvider config)
        {
            this.config = config;
            return this;
        }

        public Builder setLocationManager(LocationManagerWrapper locationManager)
        {
            this.locationManager = locationManager;
            return this;
        }

        public BluetoothScanProvider build()
        {
            return new BluetoothScanProvider(this);
        }
    }
}
