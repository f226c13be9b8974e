/*
 * Serves Wi-Fi scan results to listeners on the event bus, reusing a recent result when possible
 * and otherwise running one scan shared by all concurrent requests. register subscribes to
 * WifiScanRequest, registers a receiver for scan-result and Wi-Fi-state broadcasts, and seeds
 * cachedResult from the system's existing results if they are new and recent. handleScanRequest
 * answers from cachedResult when it is at most minScanInterval old; otherwise it queues the
 * listener and either starts a scan with a timeout or joins the one in progress. When the receiver
 * fires, handleScanResults builds a WifiScanEvent, caches it and publishes it to every queued
 * listener and the callback, or sends an error; the timer sends a timeout error if no broadcast
 * arrives. scanInProgress, pendingListeners, cachedResult and the timer are shared by these paths
 * and reset in onStop.
 */
package com.nornera.android.location.visits;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.core.util.Timer;
import com.nornera.android.core.util.TimerCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Service in charge of handling requests for Wi-Fi scan results
 */
public class WifiScanProvider extends BaseLocationService
{
    public static final String TAG = Logger.getTag(WifiScanProvider.class);

    /**
     * At register, system results whose newest entry is older than this are not turned into
     * cachedResult.
     */
    private static long maxScanResultAge = TimeUnit.MINUTES.toMillis(60);

    /**
     * A cachedResult at most this old answers a request without scanning.
     */
    private static long minScanInterval = TimeUnit.SECONDS.toMillis(2);

    private ConfigProvider config;

    private TimeProvider timeProvider;

    private AddressProvider callback;

    private WifiDataSource wifiDataProvider;

    /**
     * The last published result, or one seeded at register; its timestamp decides whether requests
     * are served from it.
     */
    @VisibleForTesting
    WifiScanEvent cachedResult;

    @VisibleForTesting
    ScanResultReceiver scanReceiver;

    @VisibleForTesting
    ListenerAdapter<WifiScanRequest> scanRequestListener;

    /**
     * Guards unregistering, since unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    @VisibleForTesting
    boolean receiverRegistered;

    @VisibleForTesting
    Set<ListenerAdapter<WifiScanEvent>> pendingListeners;

    /**
     * Set when requestScan succeeds and cleared by results, errors or onStop; while true, new
     * requests join the queue instead of starting another scan.
     */
    @VisibleForTesting
    boolean scanInProgress;

    private Timer timeout;

    /**
     * Holds the raw results last cached so an identical set can be rejected.
     */
    @VisibleForTesting
    ScanResultsCache scanHistory;

    @VisibleForTesting
    WifiScanProvider(Builder builder)
    {
        super(builder.dispatcher);
        CoreContext.setContext(builder.context);

        scanReceiver = new ScanResultReceiver();

        pendingListeners = new HashSet<>();
        scanInProgress = false;

        config = builder.config;
        timeProvider = builder.timeProvider;
        callback = builder.callback;
        wifiDataProvider = builder.wifiDataProvider;

        scanRequestListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handle((WifiScanRequest) event);
            }

            public void handle(WifiScanRequest event)
            {
                handleScanRequest(event.getListenerAttributes());
            }
        });

        scanHistory = new ScanResultsCache();
    }

    @Override
    public void register()
    {
        super.register();
        eventBus.subscribe(WifiScanRequest.class, scanRequestListener);

        if (wifiDataProvider.isAvailable())
        {
            registerScanReceiver();

            WifiConnection wifiConnection = wifiDataProvider.getConnectionInfo();
            Boolean is5GHzSupported = wifiDataProvider.is5GHzBandSupported();
            List<ScanResult> scanResults = wifiDataProvider.getScanResults();

            // Results identical to those already cached seed nothing.
            if (!scanHistory.isSameScanResults(scanResults))
            {
                if (wifiDataProvider.isLocationServiceEnabled())
                {
                    // Cache result
                    scanHistory.setScanResults(scanResults);

                    List<WifiScanEntry> entries = mapScanResults(scanResults);
                    Long maxTimestamp = findMaxTimestamp(entries);

                    // Needs a connection and a newest entry younger than maxScanResultAge: newest
                    // 30 minutes ago is seeded, 90 minutes ago is not. The event keeps that
                    // entry's timestamp, not the current time.
                    if (entries != null && wifiConnection != null && isRecent(maxTimestamp))
                    {
                        cachedResult = new WifiScanEvent.Builder()
                                .setScanResults(entries)
                                .setConnectedInfo(wifiConnection)
                                .setTimestamp(maxTimestamp)
                                .setFiveGHzBandSupported(is5GHzSupported)
                                .build();
                    }
                }
                else if (isScanThrottled() && wifiConnection != null)
                {
                    cachedResult = new WifiScanEvent.Builder()
                            .setScanResults(buildEntriesFromInfo(wifiConnection))
                            .setConnectedInfo(wifiConnection)
                            .setTimestamp(timeProvider.currentTimeMillis())
                            .setFiveGHzBandSupported(is5GHzSupported)
                            .build();
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        if (cachedResult != null)
        {
            // The queue is not cleared here, so these listeners also receive the next scan
            // outcome.
            eventBus.publish(cachedResult, new HashSet<>(pendingListeners));
        }
    }

    @Override
    public void onStop()
    {
        pendingListeners.clear();
        if (timeout != null)
        {
            timeout.cancel();
        }
        if (receiverRegistered)
        {
            unregisterScanReceiver();
        }
        eventBus.unsubscribe(WifiScanRequest.class, scanRequestListener);
        scanInProgress = false;
        // Cleared so the first request after a restart starts a new scan.
        cachedResult = null;
        unregister();
    }

    @Override
    public void onPause()
    {
        // Broadcasts during a pause are missed; a scan in progress then ends through the timeout.
        if (receiverRegistered)
        {
            unregisterScanReceiver();
        }
    }

    @Override
    public void onResume()
    {
        if (!receiverRegistered && wifiDataProvider.isAvailable())
        {
            registerScanReceiver();
        }
    }

    @VisibleForTesting
    @Nullable
    List<WifiScanEntry> mapScanResults(@Nullable List<ScanResult> scanResults)
    {
        if (scanResults != null)
        {
            // The connection is looked up again so the entry matching its BSSID is flagged as
            // connected.
            return buildWifiEntries(scanResults, wifiDataProvider.getConnectionInfo());
        }
        return null;
    }

    private static List<WifiScanEntry> buildWifiEntries(List<ScanResult> scanResults, WifiConnection connection)
    {
        String connectedBssid = null;
        List<WifiScanEntry> entries = new ArrayList<>();

        if (connection != null)
        {
            connectedBssid = connection.getBssid();
        }

        for (ScanResult result : scanResults)
        {
            boolean isConnected = false;

            // Matching is on the exact BSSID string; with no connection no entry is flagged.
            if (connectedBssid != null && connectedBssid.equals(result.BSSID))
            {
                isConnected = true;
            }

            entries.add(WifiScanEntry.fromScanResult(result, isConnected));
        }
        return entries;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private Long findMaxTimestamp(List<WifiScanEntry> entries)
    {
        // Stays null when no entry has a timestamp, which makes isRecent false.
        Long maxTimestamp = null;

        if (entries != null && entries.size() > 0)
        {
            for (WifiScanEntry entry : entries)
            {
                if (entry.hasTimestamp())
                {
                    // Example: timestamps 100, none and 250 give 250.
                    maxTimestamp = Math.max(entry.getTimestamp(), maxTimestamp != null ? maxTimestamp : 0);
                }
            }
        }

        return maxTimestamp;
    }

    private void handleScanRequest(ListenerAdapter<WifiScanEvent> listenerAdapter)
    {
        long now = timeProvider.currentTimeMillis();

        // Example: cachedResult stamped 10 000 and now 11 500 gives 1 500 ≤ 2 000, so the cache is
        // served; at 12 100 a scan is needed.
        if (cachedResult != null && (now - cachedResult.getTimestamp()) <= getMinScanInterval())
        {
            // deliver cache
            eventBus.publish(cachedResult, Collections.singletonList(listenerAdapter));
        }
        else if (!scanInProgress)
        {
            // request scan
            pendingListeners.add(listenerAdapter);
            // The listener is already queued, so the failure error below reaches it as well.
            if (wifiDataProvider.requestScan())
            {
                scanInProgress = true;

                TimerCallback timerCallback = new TimerCallback()
                {
                    @Override
                    public void onTimeout()
                    {
                        // Skipped when results or an error have already ended the scan.
                        if (scanInProgress && !pendingListeners.isEmpty())
                        {
                            notifyListeners(ServiceError.timeout(4));
                        }
                    }
                };

                timeout = new Timer(eventBus.getHandlerThread(getServiceName()), timerCallback);
                timeout.start(getScanTimeout());
            }
            else
            {
                // No timer was started on this path, so none needs cancelling.
                notifyListeners(ServiceError.serviceUnavailable(4));
            }
        }
        else
        {
            // on going scan
            pendingListeners.add(listenerAdapter);
        }
    }

    private void notifyListeners(ServiceError error)
    {
        // Cleared so the next request can start a new scan.
        scanInProgress = false;
        eventBus.publish(error, new HashSet<>(pendingListeners));
        pendingListeners.clear();
    }

    class ScanResultReceiver extends BroadcastReceiver
    {

        public ScanResultReceiver()
        {
        }

        @Override
        public void onReceive(Context context, final Intent intent)
        {
            runIfRunning(new Runnable()
            {
                @Override
                public void run()
                {
                    // Wi-Fi state broadcasts count only when the state is DISABLED, giving queued
                    // listeners an answer without waiting for the timeout; broadcasts without that
                    // extra are always processed.
                    if (intent.hasExtra(WifiManager.EXTRA_WIFI_STATE))
                    {
                        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager
                                .WIFI_STATE_DISABLING);
                        boolean wifiDisabled = state == WifiManager.WIFI_STATE_DISABLED;
                        if (wifiDisabled)
                        {
                            handleScanResults();
                        }
                    }
                    else
                    {
                        handleScanResults();
                    }
                }
            });
        }
    }

    private void handleScanResults()
    {
        scanInProgress = false;
        if (timeout != null)
        {
            timeout.cancel();
        }

        List<ScanResult> scanResults = wifiDataProvider.getScanResults();

        // An identical set is answered with a policy error and the cache is left unchanged.
        if (scanHistory.isSameScanResults(scanResults))
        {
            // Don't make a result available if scan is the same as previous
            ServiceError error = ServiceError.systemPolicyError(4);
            eventBus.publish(error, new HashSet<>(pendingListeners));
            pendingListeners.clear();
        }
        else
        {
            WifiConnection wifiConnection = wifiDataProvider.getConnectionInfo();
            Boolean is5GHzSupported = wifiDataProvider.is5GHzBandSupported();
            boolean isLocationEnabled = wifiDataProvider.isLocationServiceEnabled();
            Collection<WifiScanEntry> entries = mapScanResults(scanResults);

            // With location history enabled the full list is used; without it, a single connected
            // entry is used if the config flag is set and a connection exists.
            boolean hasWifiScanResults = isLocationEnabled && entries != null;
            boolean isThrottled = (!isLocationEnabled && isScanThrottled()) && wifiConnection != null;

            if (hasWifiScanResults || isThrottled)
            {
                // cache scan results
                scanHistory.setScanResults(scanResults);

                // Stamped with the current time, not with any entry's own timestamp.
                long now = timeProvider.currentTimeMillis();
                cachedResult = new WifiScanEvent.Builder()
                        .setScanResults(hasWifiScanResults ? entries : buildEntriesFromInfo
                                (wifiConnection))
                        .setConnectedInfo(wifiConnection)
                        .setTimestamp(now)
                        .setFiveGHzBandSupported(is5GHzSupported)
                        .build();

                eventBus.publish(cachedResult, new HashSet<>(pendingListeners));

                callback.onResult(cachedResult); // notify change callback

                pendingListeners.clear();
            }
            else
            {
                // Reached when location history is off and no throttled fallback applies, or when
                // no results could be read.
                ServiceError error = ServiceError.serviceUnavailable(4);
                eventBus.publish(error, new HashSet<>(pendingListeners));
                pendingListeners.clear();
            }
        }
    }

    @VisibleForTesting
    protected void registerScanReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Broadcasts are handled on this service's handler thread, named by getServiceName().
        CoreContext.getContext().registerReceiver(scanReceiver, filter, "", eventBus.getHandlerThread(getServiceName()).getHandler());
        receiverRegistered = true;
    }

    private void unregisterScanReceiver()
    {
        if (receiverRegistered)
        {
            CoreContext.getContext().unregisterReceiver(scanReceiver);
            receiverRegistered = false;
        }
    }

    @VisibleForTesting
    protected long getMinScanInterval()
    {
        return minScanInterval;
    }

    @VisibleForTesting
    protected long getScanTimeout()
    {
        long timeout = ScanConfig.DEFAULT_WIFI_SCAN_TIMEOUT;
        ScanConfig scanConfig = config.getScanConfig();

        if (scanConfig != null)
        {
            timeout = scanConfig.getWifiScanTimeout();
        }

        return timeout;
    }

    private boolean isScanThrottled()
    {
        boolean isScanThrottled = false;
        ScanConfig scanConfig = config.getScanConfig();

        if (scanConfig != null)
        {
            // Returns the config's Wi-Fi location flag; false when no ScanConfig exists.
            isScanThrottled = scanConfig.isWifiLocationEnabled();
        }

        return isScanThrottled;
    }

    /**
     * Checks if the new found scan results are recent.
     *
     * @param timestamp the max timestamp received
     * @return true is timestamp is recent else false
     */
    private boolean isRecent(Long timestamp)
    {
        // Strict comparison: a result exactly 60 minutes old is not recent; 59 minutes old is.
        return timestamp != null && maxScanResultAge > (timeProvider.currentTimeMillis() - timestamp);
    }

    @VisibleForTesting
    Collection<WifiScanEntry> buildEntriesFromInfo(@NonNull WifiConnection wifiConnection)
    {
        Collection<WifiScanEntry> entries = new ArrayList<>();
        // A single entry marked connected, using the connection's RSSI as its level.
        WifiScanEntry scanEntry = new WifiScanEntry.Builder()
                .setBssid(wifiConnection.getBssid())
                .setSsid(wifiConnection.getSsid())
                .setLevel(wifiConnection.getRssi())
                .setFrequency(wifiConnection.getFrequency())
                .setConnected(true)
                .build();
        entries.add(scanEntry);
        return entries;
    }

    /**
     * Fields whose setters are not called stay null; config, timeProvider, callback and
     * wifiDataProvider are used without null checks.
     */
    public static class Builder
    {
        private Context context;

        private ConfigProvider config;

        private TimeProvider timeProvider;

        private AddressProvider callback;

        private WifiDataSource wifiDataProvider;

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

        public Builder setWifiDataProvider(WifiDataSource wifiDataProvider)
        {
            this.wifiDataProvider = wifiDataProvider;
            return this;
        }

        public Builder setConfig(ConfigProvider config)
        {
            this.config = config;
            return this;
        }

        public WifiScanProvider build()
        {
            return new WifiScanProvider(this);
        }
    }

}
