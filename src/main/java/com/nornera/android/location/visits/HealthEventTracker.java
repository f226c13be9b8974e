/*
 * Keeps an in-memory health snapshot up to date from event-bus traffic and periodic checks, saves
 * it through HealthEventStore, and passes it to the reporter when it has changed or has aged.
 * After register subscribes seven listeners, scan, error, localization and visit events each
 * refresh one timestamp and save the current snapshot without reporting it. A wake-up trigger,
 * like onResume, re-reads permissions, sensors and regularity and then runs persistAndReportEvent.
 * onStart restores the cached fields from the stored current snapshot, and onStop unsubscribes,
 * clears the cache and unregisters.
 */
package com.nornera.android.location.visits;

import android.Manifest.permission;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.ErrorEvent;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.PrivacyManager;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Tracks certain events that are crucial to understand the health of this SDK.
 */
public class HealthEventTracker extends BaseLocationService {

    private static final String TAG = Logger.getTag(HealthEventTracker.class);

    /**
     * Eight hours, which is 28,800,000 ms, passed to the age check in shouldReportEvent.
     */
    private static final long EVENT_MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(8);

    /**
     * Cached copies of every HealthEvent field, shared by all listeners and rebuilt into a
     * snapshot each time one fires. Null means the value has not been observed or restored since
     * construction or the last clearCachedState.
     */
    @VisibleForTesting Long lastErrorTimestamp;
    @VisibleForTesting Long lastAlarmTimestamp;
    @VisibleForTesting Long lastLocalizationTimestamp;
    @VisibleForTesting Long lastVisitTimestamp;
    @VisibleForTesting Long lastGpsScanTimestamp;
    @VisibleForTesting Long lastWifiScanTimestamp;
    @VisibleForTesting Long lastBluetoothScanTimestamp;
    @VisibleForTesting Boolean locationSensorsOk;
    @VisibleForTesting Boolean wifiSensorsOk;
    @VisibleForTesting Boolean staticPermissionsOk;
    @VisibleForTesting Boolean runtimePermissionsOk;
    @VisibleForTesting Boolean regularDevice;
    @VisibleForTesting String irregularityInfo;
    @VisibleForTesting List<String> missingPermissions;
    @VisibleForTesting Boolean deviceToApRttSupported;
    @VisibleForTesting Boolean hasPrivacyConsent;
    @VisibleForTesting String privacyConsentInfo;
    @VisibleForTesting Boolean locationTrackingEnabled;
    @VisibleForTesting String locationTrackingInfo;

    @VisibleForTesting HealthEventStore healthEventStore;

    /**
     * Collaborators from the Builder. Each one is called directly with no null check, so its
     * setter must have been used before onResume or an alarm reaches these calls.
     */
    private LocationHistory locationSensorMonitor;
    private ActivityTracker wifiSensorMonitor;
    private AddressProvider eventReporter;
    private LocationValidator permissionChecker;
    private PrivacyManager privacyConsentChecker;
    private LocationConfig locationTrackingChecker;

    @VisibleForTesting ListenerAdapter<GpsLocationEvent> gpsScanListener;
    @VisibleForTesting ListenerAdapter<WifiScanEvent> wifiScanListener;
    @VisibleForTesting ListenerAdapter<WifiScanData> bluetoothScanListener;
    @VisibleForTesting ListenerAdapter<ErrorEvent> errorListener;
    @VisibleForTesting ListenerAdapter<WakeUpTriggerEvent> alarmListener;
    @VisibleForTesting ListenerAdapter<IdleEvent> localizationListener;
    @VisibleForTesting ListenerAdapter<VisitEvent> visitListener;

    private HealthEventTracker(Builder builder) {
        super(builder.eventBus);

        CoreContext.setContext(builder.context);
        this.healthEventStore = new HealthEventStore(builder.context);

        this.locationSensorMonitor = builder.locationSensorMonitor;
        this.wifiSensorMonitor = builder.wifiSensorMonitor;

        this.eventReporter = builder.eventReporter;
        this.permissionChecker = builder.permissionChecker;
        this.privacyConsentChecker = builder.privacyConsentChecker;
        this.locationTrackingChecker = builder.locationTrackingChecker;

        // The scan listeners ignore service errors. Their only job is to move one timestamp and
        // save the current snapshot.
        gpsScanListener = new ListenerAdapter<GpsLocationEvent>(new GpsScanListener(this) {

            @Override
            public void handleGpsEvent(GpsLocationEvent gpsEvent) {
                // Takes the time carried by the location inside the event, not the time the event
                // arrived.
                lastGpsScanTimestamp = gpsEvent.getLocation().getTime();
                // Saves the current snapshot only; reporting happens only through
                // persistAndReportEvent.
                healthEventStore.setCurrentHealthEvent(buildHealthEvent());
            }

            @Override
            public void handleEvent(ServiceError error) {
                // no-op
            }
        });

        wifiScanListener = new ListenerAdapter<WifiScanEvent>(new WifiScanListener(this) {

            @Override
            public void handleWifiScanEvent(WifiScanEvent wifiScanEvent) {
                lastWifiScanTimestamp = wifiScanEvent.getTimestamp();
                healthEventStore.setCurrentHealthEvent(buildHealthEvent());
            }

            @Override
            public void handleEvent(ServiceError error) {
                // no-op
            }
        });

        bluetoothScanListener = new ListenerAdapter<WifiScanData>(new ScanEventHandler(this) {

            @Override
            public void handleScanResults(Collection<BleDevice> devicesScanned, long timestamp) {
                lastBluetoothScanTimestamp = timestamp;
                healthEventStore.setCurrentHealthEvent(buildHealthEvent());
            }

            @Override
            public void handleEvent(ServiceError error) {
                // no-op
            }
        });

        errorListener = new ListenerAdapter<ErrorEvent>(new DefaultEventListener(this) {

            @Override
            public void onEvent(Event event) {
                handleError((ErrorEvent) event);
            }

            @SuppressWarnings("UnusedParameters")
            public void handleError(ErrorEvent error) {
                // Records the time the error was received here, not any time carried by the event.
                lastErrorTimestamp = System.currentTimeMillis();
                healthEventStore.setCurrentHealthEvent(buildHealthEvent());
            }
        });

        alarmListener = new ListenerAdapter<WakeUpTriggerEvent>(new DefaultEventListener(this) {

            @Override
            public void onEvent(Event event) {
                handleAlarm((WakeUpTriggerEvent) event);
            }

            // Runs the same refresh sequence as onResume, so every wake-up can lead to a report.
            public void handleAlarm(WakeUpTriggerEvent wakeUpTriggerEvent) {
                lastAlarmTimestamp = wakeUpTriggerEvent.getTimestamp();

                // These three updates must come first. reportIrregularityInfo reads the fresh
                // irregularityInfo, and buildHealthEvent inside persistAndReportEvent reads every
                // refreshed field.
                updatePermissionsState();
                updateSensorsState();
                updateRegularity();
                // Must run before persistAndReportEvent, because that call may store the new
                // snapshot as the last event. If it ran afterwards, the comparison here would find
                // the same text and skip the report.
                reportIrregularityInfo();

                persistAndReportEvent();
            }
        });

        localizationListener = new ListenerAdapter<IdleEvent>(new DefaultEventListener(this) {

            @Override
            public void onEvent(Event event) {
                handleLocalization((IdleEvent) event);
            }

            public void handleLocalization(IdleEvent idleEvent) {
                lastLocalizationTimestamp = System.currentTimeMillis();
                healthEventStore.setCurrentHealthEvent(buildHealthEvent());
            }
        });

        visitListener = new ListenerAdapter<VisitEvent>(new DefaultEventListener(this) {

            @Override
            public void onEvent(Event event) {
                handleVisit((VisitEvent) event);
            }

            public void handleVisit(VisitEvent visitEvent) {
                lastVisitTimestamp = visitEvent.getEventTimestamp();
                healthEventStore.setCurrentHealthEvent(buildHealthEvent());
            }
        });
    }

    @Override
    public void register() {
        // Registers the parent first, then adds the subscriptions; onStop removes the same seven
        // pairs.
        super.register();

        eventBus.subscribe(ErrorEvent.class, errorListener);
        eventBus.subscribe(WakeUpTriggerEvent.class, alarmListener);
        eventBus.subscribe(IdleEvent.class, localizationListener);
        eventBus.subscribe(VisitEvent.class, visitListener);
        eventBus.subscribe(GpsLocationEvent.class, gpsScanListener);
        eventBus.subscribe(WifiScanEvent.class, wifiScanListener);
        eventBus.subscribe(WifiScanData.class, bluetoothScanListener);
    }

    @Override
    public void onStart() {
        // Restores state so that timestamps carry over across restarts. If nothing is stored, or
        // the stored value fails to parse, the fields keep their current values.
        HealthEvent currentEvent = healthEventStore.getCurrentHealthEvent();
        if (currentEvent == null) {
            return;
        }

        lastErrorTimestamp = currentEvent.getLastErrorTimestamp();
        lastAlarmTimestamp = currentEvent.getLastAlarmTimestamp();
        lastLocalizationTimestamp = currentEvent.getLastLocalizationTimestamp();
        lastVisitTimestamp = currentEvent.getLastVisitTimestamp();
        lastGpsScanTimestamp = currentEvent.getLastGpsScanTimestamp();
        lastWifiScanTimestamp = currentEvent.getLastWifiScanTimestamp();
        lastBluetoothScanTimestamp = currentEvent.getLastBluetoothScanTimestamp();
        locationSensorsOk = currentEvent.getLocationSensorsOk();
        wifiSensorsOk = currentEvent.getWifiSensorsOk();
        staticPermissionsOk = currentEvent.getStaticPermissionsOk();
        runtimePermissionsOk = currentEvent.getRuntimePermissionsOk();
        regularDevice = currentEvent.getRegularDevice();
        irregularityInfo = currentEvent.getIrregularityInfo();
        missingPermissions = currentEvent.getMissingPermissions();
        deviceToApRttSupported = currentEvent.getDeviceToApRttSupported();
        hasPrivacyConsent = currentEvent.getHasPrivacyConsent();
        privacyConsentInfo = currentEvent.getPrivacyConsentInfo();
        locationTrackingEnabled = currentEvent.getLocationTrackingEnabled();
        locationTrackingInfo = currentEvent.getLocationTrackingInfo();
    }

    @Override
    public void onResume() {
        updatePermissionsState();
        updateSensorsState();
        updateRegularity();
        reportIrregularityInfo();

        persistAndReportEvent();
    }

    @Override
    public void onPause() {
        // no-op
    }

    @Override
    public void onStop() {
        eventBus.unsubscribe(ErrorEvent.class, errorListener);
        eventBus.unsubscribe(WakeUpTriggerEvent.class, alarmListener);
        eventBus.unsubscribe(IdleEvent.class, localizationListener);
        eventBus.unsubscribe(VisitEvent.class, visitListener);
        eventBus.unsubscribe(GpsLocationEvent.class, gpsScanListener);
        eventBus.unsubscribe(WifiScanEvent.class, wifiScanListener);
        eventBus.unsubscribe(WifiScanData.class, bluetoothScanListener);

        clearCachedState();
        unregister();
    }

    @VisibleForTesting
    void updatePermissionsState() {
        boolean wifiStateChangeable = permissionChecker.canChangeWifiState();
        boolean bootReceivable = permissionChecker.canReceiveBootCompleted();
        staticPermissionsOk = wifiStateChangeable && bootReceivable;

        boolean fineLocationOk = permissionChecker.hasFineLocationPermission();
        boolean coarseLocationOk = permissionChecker.hasCoarseLocationPermission();
        runtimePermissionsOk = fineLocationOk || coarseLocationOk;

        // Missing names are collected in a fixed order: boot, wifi state, fine, coarse. Coarse is
        // listed only when fine is also missing. With fine absent and coarse granted, the list is
        // just ACCESS_FINE_LOCATION and runtimePermissionsOk stays true. With both absent, both
        // names are added and runtimePermissionsOk is false.
        List<String> missing = new ArrayList<>();
        if (!bootReceivable) {
            missing.add(permission.RECEIVE_BOOT_COMPLETED);
        }
        if (!wifiStateChangeable) {
            missing.add(permission.CHANGE_WIFI_STATE);
        }
        if (!fineLocationOk) {
            missing.add(permission.ACCESS_FINE_LOCATION);
            if (!coarseLocationOk) {
                missing.add(permission.ACCESS_COARSE_LOCATION);
            }
        }

        // Each call creates a new list and replaces the old reference, so snapshots already built
        // keep their own list.
        missingPermissions = missing;

        hasPrivacyConsent = privacyConsentChecker.hasPrivacyConsent();
        privacyConsentInfo = privacyConsentChecker.getConsentStatus();

        locationTrackingEnabled = locationTrackingChecker.isEnabled();
        locationTrackingInfo = locationTrackingChecker.getStatus();
    }

    @VisibleForTesting
    void updateSensorsState() {
        locationSensorsOk = locationSensorMonitor.isEnabled();
        wifiSensorsOk = wifiSensorMonitor.areWifiSensorsOk();
        deviceToApRttSupported = wifiSensorMonitor.isDeviceToApRttSupported();
    }

    @VisibleForTesting
    void updateRegularity() {
        irregularityInfo = permissionChecker.getDeviceIrregularity();
        // equals is called on the constant, so a null value or any text other than "regular" gives
        // false without throwing.
        regularDevice = "regular".equals(irregularityInfo);
    }

    @VisibleForTesting
    HealthEvent buildHealthEvent() {
        return new HealthEvent.Builder()
                .setLastErrorTimestamp(lastErrorTimestamp)
                .setLastAlarmTimestamp(lastAlarmTimestamp)
                .setLastLocalizationTimestamp(lastLocalizationTimestamp)
                .setLastVisitTimestamp(lastVisitTimestamp)
                .setLastGpsScanTimestamp(lastGpsScanTimestamp)
                .setLastWifiScanTimestamp(lastWifiScanTimestamp)
                .setLastBluetoothScanTimestamp(lastBluetoothScanTimestamp)
                .setLocationSensorsOk(locationSensorsOk)
                .setWifiSensorsOk(wifiSensorsOk)
                .setStaticPermissionsOk(staticPermissionsOk)
                .setRuntimePermissionsOk(runtimePermissionsOk)
                .setRegularDevice(regularDevice)
                .setIrregularityInfo(irregularityInfo)
                .setMissingPermissions(missingPermissions)
                .setDeviceToApRttSupported(deviceToApRttSupported)
                .setHasPrivacyConsent(hasPrivacyConsent)
                .setPrivacyConsentInfo(privacyConsentInfo)
                .setLocationTrackingEnabled(locationTrackingEnabled)
                .setLocationTrackingInfo(locationTrackingInfo)
                .build();
    }

    @VisibleForTesting
    void reportIrregularityInfo() {
        // Regular devices and an unknown state are never reported as irregular.
        if (irregularityInfo == null || irregularityInfo.equals("regular")) {
            return;
        }

        HealthEvent lastEvent = healthEventStore.getLastHealthEvent();

        // Reports only when there is no earlier reported snapshot or its irregularity text
        // differs. The same text is therefore sent once per change, not on every refresh.
        if (lastEvent == null || !irregularityInfo.equals(lastEvent.getIrregularityInfo())) {
            eventReporter.reportIrregularity(irregularityInfo);
        }
    }

    @VisibleForTesting
    void persistAndReportEvent() {
        // The current snapshot is saved every time, whether or not it gets reported.
        HealthEvent healthEvent = buildHealthEvent();

        healthEventStore.setCurrentHealthEvent(healthEvent);

        if (shouldReportEvent(healthEvent)) {
            healthEventStore.setLastHealthEvent(healthEvent);
            // Stores the boot-relative elapsed clock, the same clock that shouldReportEvent reads
            // for its later comparisons.
            healthEventStore.setLastHealthEventTimestamp(SystemClock.elapsedRealtime());

            eventReporter.reportHealthEvent(healthEvent);
        }
    }

    /**
     * Conditions are tried in order and evaluation stops at the first true one. A stored last
     * snapshot that fails to parse reads as null and so counts as a first event. The saved report
     * time defaults to 0 when it was never set. SystemClock.elapsedRealtime restarts from zero at
     * boot, which is why the saved value is compared with the current clock before the age check.
     */
    @VisibleForTesting
    boolean shouldReportEvent(HealthEvent healthEvent) {
        // Report under any of the following conditions:
        HealthEvent lastEvent = healthEventStore.getLastHealthEvent();

        return
                // first event
                (lastEvent == null) ||

                // has changed
                !lastEvent.equalsIgnoringTimestamps(healthEvent) ||

                // reboot occurred
                TimeUtils.isAfter(
                        healthEventStore.getLastHealthEventTimestamp(),
                        SystemClock.elapsedRealtime()
                ) ||

                // 8 hours passed
                TimeUtils.hasTimedOut(
                        healthEventStore.getLastHealthEventTimestamp(),
                        SystemClock.elapsedRealtime(),
                        EVENT_MAX_AGE_MILLIS);
    }

    /**
     * Resets fifteen of the nineteen cached fields to null. hasPrivacyConsent, privacyConsentInfo,
     * locationTrackingEnabled and locationTrackingInfo keep their values until
     * updatePermissionsState refreshes them.
     */
    private void clearCachedState() {
        lastErrorTimestamp = null;
        lastAlarmTimestamp = null;
        lastLocalizationTimestamp = null;
        lastVisitTimestamp = null;
        lastGpsScanTimestamp = null;
        lastWifiScanTimestamp = null;
        lastBluetoothScanTimestamp = null;
        locationSensorsOk = null;
        wifiSensorsOk = null;
        staticPermissionsOk = null;
        runtimePermissionsOk = null;
        regularDevice = null;
        irregularityInfo = null;
        missingPermissions = null;
        deviceToApRttSupported = null;
    }

    /**
     * The constructor requires the context and event bus. The six collaborators come from setters
     * and are stored without any checks.
     */
    public static class Builder {

        private Context context;
        private EventBus eventBus;

        private AddressProvider eventReporter;
        private LocationHistory locationSensorMonitor;
        private ActivityTracker wifiSensorMonitor;
        private LocationValidator permissionChecker;
        private PrivacyManager privacyConsentChecker;
        private LocationConfig locationTrackingChecker;

        public Builder(Context context, EventBus eventBus) {
            this.context = context;
            this.eventBus = eventBus;
        }

        public HealthEventTracker.Builder setEventReporter(AddressProvider eventReporter) {
            this.eventReporter = eventReporter;
            return this;
        }

        public HealthEventTracker.Builder setLocationSensorMonitor(LocationHistory locationSensorMonitor) {
            this.locationSensorMonitor = locationSensorMonitor;
            return this;
        }

        public HealthEventTracker.Builder setWifiSensorMonitor(ActivityTracker wifiSensorMonitor) {
            this.wifiSensorMonitor = wifiSensorMonitor;
            return this;
        }

        public HealthEventTracker.Builder setPermissionChecker(LocationValidator permissionChecker) {
            this.permissionChecker = permissionChecker;
            return this;
        }

        public Builder setPrivacyConsentChecker(PrivacyManager privacyConsentChecker) {
            this.privacyConsentChecker = privacyConsentChecker;
            return this;
        }

        public Builder setLocationTrackingChecker(LocationConfig locationTrackingChecker) {
            this.locationTrackingChecker = locationTrackingChecker;
            return this;
        }

        /**
         * Building already creates the store and the listeners, but nothing is subscribed until
         * register is called.
         */
        public HealthEventTracker build() {
            return new HealthEventTracker(this);
        }
    }
}
