/*
 * Answers visit requests from activity recognition results and manages a persisted set of
 * activity-transition scan targets. Requests arrive as EventBus events through three listener
 * adapters, and a LocationMonitor reports results and availability back through its Listener.
 * Visit requests wait in visitListeners until an activity result satisfies them, or a timeout or
 * disabled scan config fails them. Scan targets are saved through ScanTracker after each change so
 * that register can reload them. register subscribes and reloads state before onStart or onResume
 * ask for activity updates; onPause drops pending visit requests, and onStop undoes register.
 */
package com.nornera.android.location.visits;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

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

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class VisitService extends BaseLocationService
{

    private static final String TAG = Logger.getTag(VisitService.class);

    /**
     * Window passed to LocationMonitor.requestActivityUpdates; the failure timer for visit
     * requests uses getScanTimeout instead.
     */
    @VisibleForTesting
    static final long VISIT_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * A visit detected at most this long ago answers a new request at once. With a visit at t=0, a
     * request at t=180000 ms gets it, while one at t=180001 ms waits for fresh updates.
     */
    private static long visitMergeMillis = TimeUnit.MINUTES.toMillis(3);

    /**
     * Last detected visit; it is kept after delivery so requestVisit can reuse it, and only onStop
     * clears it.
     */
    @VisibleForTesting
    ActivityDetectedEvent currentVisit;

    /**
     * Set by the monitor's onUpdatePending callback; while it is true, requestVisit only queues
     * listeners without a new update request or timer. clearVisitRequests resets it.
     */
    @VisibleForTesting
    boolean updatePending;

    /**
     * True once onStart or onResume has requested activity updates, so onResume does not start the
     * monitor again; only onStop resets it.
     */
    @VisibleForTesting
    boolean monitoring;

    private Timer timer;

    /**
     * Starts empty and is replaced in register by the targets ScanTracker saved earlier.
     */
    @VisibleForTesting
    Set<ActivityTransition> scanTargets;

    @VisibleForTesting
    Set<ListenerAdapter<ActivityDetectedEvent>> visitListeners;

    @VisibleForTesting
    Set<ListenerAdapter<ScanEvent>> scanListeners;

    private TimeProvider timeProvider;
    private AddressProvider addressProvider;
    private ConfigProvider configProvider;

    @VisibleForTesting
    ScanTracker scanTracker;

    @VisibleForTesting
    LocationMonitor locationMonitor;

    @VisibleForTesting
    ActivityResultParser resultParser;

    @VisibleForTesting
    ListenerAdapter<CustomActionEvent> customActionListener;

    @VisibleForTesting
    ListenerAdapter<ActivityRecognitionRequest> activityRecognitionListener;

    @VisibleForTesting
    ListenerAdapter<ScanRequestEvent> scanRequestListener;

    @VisibleForTesting
    LocationMonitor.Listener locationMonitorListener;

    private VisitService(Builder builder)
    {
        super(builder.eventBus);
        // Publishes the context globally; handleAction later reads it back through
        // CoreContext.getContext.
        CoreContext.setContext(builder.context);
        scanTargets = new HashSet<>();
        visitListeners = new HashSet<>();
        scanListeners = new HashSet<>();
        timeProvider = builder.timeProvider;
        addressProvider = builder.addressProvider;
        configProvider = builder.configProvider;
        scanTracker = new ScanTracker(builder.context);
        locationMonitor = new LocationMonitor(builder.context);
        resultParser = new ActivityResultParser();
        // The adapters are kept in fields so onStop unsubscribes the same objects that register
        // subscribed.
        customActionListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleCustomAction((CustomActionEvent) event);
            }

            public void handleCustomAction(CustomActionEvent customAction)
            {
                handleAction(customAction.getAction(), customAction.getExtras());
            }
        });

        activityRecognitionListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleActivityRecognition((ActivityRecognitionRequest) event);
            }

            public void handleActivityRecognition(ActivityRecognitionRequest request)
            {
                requestVisit(request.getListenerAttributes());
            }
        });

        scanRequestListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                handleScanRequest((ScanRequestEvent) event);
            }

            public void handleScanRequest(ScanRequestEvent scanRequest)
            {
                // Type 1 starts and type 2 stops scanning for the given targets; any other type is
                // ignored.
                switch (scanRequest.getType())
                {
                    case 1:
                        startScanning(scanRequest.getTargets(), scanRequest.getListener());
                        break;
                    case 2:
                        stopScanning(scanRequest.getTargets(), scanRequest.getListener());
                        break;
                }
            }
        });

        locationMonitorListener = new LocationMonitor.Listener()
        {
            @Override
            public void onUpdatePending()
            {
                updatePending = true;
            }

            @Override
            public void onServiceUnavailable()
            {
                ServiceError error = ServiceError.serviceUnavailable(9);
                // Each error goes to a copy of the listener set, so clearing the live set right
                // afterwards doesn't change who receives it.
                eventBus.postTo(error, new HashSet<ListenerAdapter<ActivityDetectedEvent>>(visitListeners));
                clearVisitRequests();
            }

            @Override
            public void onScanCleared()
            {
                // Only the scan listeners are dropped here; the targets and their saved copy stay.
                scanListeners.clear();
            }

            @Override
            public void onTargetsUnavailable(Set<ActivityTransition> targets)
            {
                ServiceError error = ServiceError.serviceUnavailable(9);
                eventBus.postTo(error, new HashSet<ListenerAdapter<ScanEvent>>(scanListeners));
                scanListeners.clear();
                // Unavailable targets are dropped and the remaining set is saved, so a later
                // register won't reload them.
                scanTargets.removeAll(targets);
                scanTracker.save(scanTargets);
            }
        };
    }

    @Override
    public void register()
    {
        // The monitor gets its listener before anything can start it, and saved targets are loaded
        // before isScanEnabled decides whether to start monitoring.
        super.register();
        eventBus.register(getServiceName());
        locationMonitor.setListener(locationMonitorListener);
        eventBus.subscribe(CustomActionEvent.class, customActionListener);
        eventBus.subscribe(ActivityRecognitionRequest.class, activityRecognitionListener);
        eventBus.subscribe(ScanRequestEvent.class, scanRequestListener);
        scanTargets = scanTracker.load();

        if (isScanEnabled())
        {
            runIfRunning(new Runnable()
            {
                @Override
                public void run()
                {
                    Looper looper = eventBus.getLooper(getServiceName());
                    locationMonitor.start(looper);
                }
            });
        }
    }

    @Override
    public void onStart()
    {
        if (isScanEnabled())
        {
            // monitoring is set only when updates were requested, so a disabled config at onStart
            // lets onResume try again.
            locationMonitor.requestActivityUpdates(VISIT_TIMEOUT_MILLIS);
            monitoring = true;
        }
    }

    @Override
    public void onResume()
    {
        if (!monitoring && isScanEnabled())
        {
            Looper looper = eventBus.getLooper(getServiceName());
            locationMonitor.start(looper);
            locationMonitor.requestActivityUpdates(VISIT_TIMEOUT_MILLIS);
            monitoring = true;
        }
    }

    @Override
    public void onStop()
    {
        // Teardown cancels the timer first so no timeout fires into the cleared state, and
        // unregister runs last.
        if (timer != null)
            timer.cancel();

        eventBus.unsubscribe(CustomActionEvent.class, customActionListener);
        eventBus.unsubscribe(ActivityRecognitionRequest.class, activityRecognitionListener);
        eventBus.unsubscribe(ScanRequestEvent.class, scanRequestListener);
        locationMonitor.release();
        scanTargets.clear();
        scanListeners.clear();
        visitListeners.clear();
        currentVisit = null;
        updatePending = false;
        monitoring = false;
        unregister();
    }

    /**
     * Pending visit listeners are dropped without an error event; currentVisit and the scan
     * targets are kept.
     */
    @Override
    public void onPause()
    {
        locationMonitor.removeActivityUpdates();
        clearVisitRequests();
    }

    private void handleAction(String action, Bundle extras)
    {
        switch (action)
        {
            // A null parse result is ignored, and actions matching neither case are ignored too.
            case "com.nornera.android.R5QZEM0C1IBORY9IJJVG":
                DetectedActivity result = resultParser.parseActivity(CoreContext.getContext(), action, extras);
                if (result != null)
                    handleActivityResult(result);
                break;

            case "com.nornera.android.NMBCO7ZCAZ8N7NFA0B9D":
                ScanEvent scanEvent = resultParser.parseTransition(CoreContext.getContext(), timeProvider, action, extras);
                // The parsed transition is sent with post rather than postTo, so no recipient set
                // is named here.
                if (scanEvent != null)
                    eventBus.post(scanEvent);
                break;
        }
    }

    private void handleActivityResult(@NonNull DetectedActivity activityResult)
    {
        // The timer is cancelled first so its timeout cannot fail listeners that are about to
        // receive this visit.
        if (timer != null)
            timer.cancel();

        currentVisit = new ActivityDetectedEvent(activityResult, timeProvider.currentTimeMillis());
        eventBus.postTo(currentVisit, new HashSet<ListenerAdapter<ActivityDetectedEvent>>(visitListeners));
        // After delivery, updates stop and the queue empties. The next request then either reuses
        // this visit within visitMergeMillis or starts a new round.
        addressProvider.requestAddress(currentVisit);
        locationMonitor.removeActivityUpdates();
        clearVisitRequests();

    }

    private void requestVisit(final ListenerAdapter<ActivityDetectedEvent> listener)
    {
        long currentTimestamp = timeProvider.currentTimeMillis();
        // A null currentVisit means no visit has been detected yet, so the request always queues.
        if (currentVisit != null && currentTimestamp - currentVisit.getTimestamp() <= visitMergeMillis)
        {
            // The last detected visit is still recent enough, so deliver it directly
            eventBus.postTo(currentVisit, Collections.singletonList(listener));

        }
        else
        {
            visitListeners.add(listener);
            if (isScanEnabled())
            {
                // With an update already pending, the listener just waits with the others;
                // otherwise updates are requested and the timer restarted.
                if (!updatePending)
                {
                    locationMonitor.requestActivityUpdates(VISIT_TIMEOUT_MILLIS);
                    // Fails the pending visit requests if no visit arrives in time
                    TimerCallback timerCallback = new TimerCallback()
                    {
                        @Override
                        public void onTimeout()
                        {
                            locationMonitor.removeActivityUpdates();
                            ServiceError timeoutError = ServiceError.timeout(9);
                            eventBus.postTo(timeoutError, new HashSet<ListenerAdapter<ActivityDetectedEvent>>(visitListeners));
                            clearVisitRequests();
                        }
                    };
                    // Cancelling the old timer keeps a single timeout live. The new timer runs on
                    // the service's handler thread for getScanTimeout().
                    if (timer != null)
                        timer.cancel();
                    timer = new Timer(eventBus.getHandlerThread(getServiceName()), timerCallback);
                    timer.start(getScanTimeout());
                }
            }
            else
            {
                // With scanning disabled, the new listener, already added above, fails together
                // with any others still queued.
                ServiceError basicError = ServiceError.serviceUnavailable(9);
                eventBus.postTo(basicError, new HashSet<ListenerAdapter<ActivityDetectedEvent>>(visitListeners));
                clearVisitRequests();
            }
        }
    }

    private void startScanning(Set<ActivityTransition> targets, @Nullable ListenerAdapter<ScanEvent> listener)
    {
        // The listener is added before the config check, so it also receives the error posted when
        // scanning is disabled.
        if (listener != null)
            scanListeners.add(listener);

        if (isScanEnabled())
        {
            // Targets accumulate across calls, and the union is saved before monitoring restarts
            // with the whole set; for example, {A} then {B} monitors {A, B}.
            scanTargets.addAll(targets);
            scanTracker.save(scanTargets);
            // An empty union, such as an empty targets set with nothing saved, sends a
            // systemPolicyError but keeps the listeners registered.
            if (!scanTargets.isEmpty())
            {
                locationMonitor.startMonitoring(scanTargets, resultParser);
            }
            else
            {
                ServiceError error = ServiceError.systemPolicyError(9);
                eventBus.postTo(error, new HashSet<ListenerAdapter<ScanEvent>>(scanListeners));
            }
        }
        else
        {
            ServiceError basicError = ServiceError.serviceUnavailable(9);
            eventBus.postTo(basicError, new HashSet<ListenerAdapter<ScanEvent>>(scanListeners));
            scanListeners.clear();
            scanTargets.clear();
            scanTracker.save(scanTargets);
        }
    }

    private void stopScanning(Set<ActivityTransition> targets, @Nullable ListenerAdapter<ScanEvent> listener)
    {
        if (isScanEnabled())
        {
            // The remaining targets are saved, then monitoring stops when none are left; for
            // example, {A, B} minus {A} restarts monitoring with {B}.
            scanTargets.removeAll(targets);
            scanTracker.save(scanTargets);
            if (scanTargets.isEmpty())
            {
                locationMonitor.stopMonitoring();
            }
            else
            {
                // Reprocessing a new configuration for the remaining active targets upon stopping an old one.
                locationMonitor.startMonitoring(scanTargets, resultParser);
            }
        }
        else
        {
            // When scanning is disabled, the error goes only to the caller's listener, while all
            // listeners and targets are cleared and the empty set is saved.
            ServiceError basicError = ServiceError.serviceUnavailable(9);
            eventBus.postTo(basicError,
                    new HashSet<ListenerAdapter<ScanEvent>>(Collections.singletonList(listener)));
            scanListeners.clear();
            scanTargets.clear();
            scanTracker.save(scanTargets);
        }

        // The caller's listener is removed in every branch, after any error was sent.
        if (listener != null)
            scanListeners.remove(listener);
    }

    /**
     * Empties the visit queue and resets updatePending without notifying anyone, so callers that
     * must report failure post their error first.
     */
    private void clearVisitRequests()
    {
        visitListeners.clear();
        updatePending = false;
    }

    /**
     * Falls back to ScanConfig.DEFAULT_ACTIVITY_RECOGNITION_SCAN_TIMEOUT when the provider has no
     * config.
     */
    private long getScanTimeout()
    {
        long scanTimeout = ScanConfig.DEFAULT_ACTIVITY_RECOGNITION_SCAN_TIMEOUT;
        ScanConfig scanConfig = configProvider.getScanConfig();

        if (scanConfig != null)
        {
            scanTimeout = scanConfig.getActivityRecognitionScanTimeout();
        }

        return scanTimeout;
    }

    /**
     * No config means scanning is off. The request handlers then report serviceUnavailable, and
     * register, onStart and onResume skip the monitor.
     */
    private boolean isScanEnabled()
    {
        boolean scanEnabled = false;
        ScanConfig scanConfig = configProvider.getScanConfig();

        if (scanConfig != null)
        {
            scanEnabled = scanConfig.isActivityRecognitionEnabled();
        }

        return scanEnabled;
    }

    /**
     * Time, address and config providers are not checked; leaving one unset makes the service
     * fail when it is first used.
     */
    public static class Builder
    {
        private TimeProvider timeProvider;
        private ConfigProvider configProvider;
        private AddressProvider addressProvider;
        private Context context;
        private EventBus eventBus;

        /**
         * Context and EventBus are required up front; the providers come from the optional
         * setters.
         */
        public Builder(Context context, EventBus eventBus)
        {
            this.context = context;
            this.eventBus = eventBus;
        }

        public Builder setTimeProvider(TimeProvider timeProvider)
        {
            this.timeProvider = timeProvider;
            return this;
        }

        public Builder setAddressProvider(AddressProvider addressProvider)
        {
            this.addressProvider = addressProvider;
            return this;
        }

        public Builder setConfigProvider(ConfigProvider configProvider)
        {
            this.configProvider = configProvider;
            return this;
        }

        public VisitService build()
        {
            return new VisitService(this);
        }
    }
}
