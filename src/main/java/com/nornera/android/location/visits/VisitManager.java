package com.nornera.android.location.visits;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.Event;
import com.nornera.android.core.private_.EventBus;
import com.nornera.android.core.private_.ThreadPools;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Tracks the visits. At each wake-up it asks the bus for a fix and the Wi-Fi, mobile network and
 * Bluetooth LE scans, makes a location sample of the answers, matches it with the
 * {@link LocationMatchTracker} and posts the moving state. When a stay is confirmed it posts the
 * visit, sends it to the visits endpoint and posts the places the server answers as
 * {@link GeocodeResult}s. Matching follows the detection mode VisitsDetector posts.
 */
public class VisitManager extends BaseLocationService
{
    private static final String TAG = Logger.getTag(VisitManager.class);

    private final Context context;
    private final PrivacyProfileFactory profileFactory;
    private final VisitPreferences storage;

    private VisitDetectionConfig detectionMode;

    private final ListenerAdapter<WakeUpTriggerEvent> wakeUpListener;

    private final ListenerAdapter<DetectionModeEvent> detectionListener;

    /**
     * The wake-up whose answers are awaited, null when none is.
     */
    private WakeUpTriggerEvent wakeUp;
    private int pendingAnswers;
    private Location fix;
    private WifiScanEvent wifiScan;
    private MobileNetworkScanEvent mobileNetworkScan;
    private WifiScanData bluetoothScan;

    private VisitManager(Builder builder)
    {
        super(builder.eventBus);
        this.context = builder.context;
        this.profileFactory = builder.profileFactory;
        this.storage = new VisitPreferences(builder.context);
        VisitDetectionConfig config = builder.settings.getVisitDetectionConfig();
        this.detectionMode = config != null ? config : new VisitDetectionConfig();

        this.wakeUpListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                onWakeUp((WakeUpTriggerEvent) event);
            }
        });
        this.detectionListener = new ListenerAdapter<>(new DefaultEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                detectionMode = ((DetectionModeEvent) event).getSettings();
            }
        });
    }

    /**
     * Hears the answers to the four requests of one wake-up; each request gets one, its event or an
     * error. Answers to a wake-up that has been replaced or sampled are dropped.
     */
    private ListenerAdapter scanListener(final WakeUpTriggerEvent request)
    {
        return new ListenerAdapter<>(new ServiceEventListener(this)
        {
            @Override
            public void onEvent(Event event)
            {
                onAnswer(request, event);
            }

            @Override
            public void onError(ServiceError error)
            {
                onAnswer(request, error);
            }
        });
    }

    @Override
    public void register()
    {
        super.register();
        eventBus.subscribe(WakeUpTriggerEvent.class, wakeUpListener);
        eventBus.subscribe(DetectionModeEvent.class, detectionListener);
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onStop()
    {
        eventBus.unsubscribe(WakeUpTriggerEvent.class, wakeUpListener);
        eventBus.unsubscribe(DetectionModeEvent.class, detectionListener);
        wakeUp = null;
        unregister();
    }

    @Override
    public void onPause()
    {
    }

    /**
     * A wake-up that comes while another one awaits its answers takes its place.
     */
    private void onWakeUp(WakeUpTriggerEvent event)
    {
        if (!detectionMode.isEnabled())
        {
            return;
        }
        wakeUp = event;
        pendingAnswers = 4;
        fix = null;
        wifiScan = null;
        mobileNetworkScan = null;
        bluetoothScan = null;
        ListenerAdapter scanListener = scanListener(event);
        eventBus.post(GpsScanRequest.create(scanListener));
        eventBus.post(WifiScanRequest.create(scanListener));
        eventBus.post(MobileNetworkScanRequest.create(scanListener));
        eventBus.post(WifiScanDataRequest.create(scanListener));
    }

    private void onAnswer(WakeUpTriggerEvent request, Event answer)
    {
        if (wakeUp != request)
        {
            return;
        }
        if (answer instanceof GpsLocationEvent)
        {
            fix = ((GpsLocationEvent) answer).getLocation();
        }
        else if (answer instanceof WifiScanEvent)
        {
            wifiScan = (WifiScanEvent) answer;
        }
        else if (answer instanceof MobileNetworkScanEvent)
        {
            mobileNetworkScan = (MobileNetworkScanEvent) answer;
        }
        else if (answer instanceof WifiScanData)
        {
            bluetoothScan = (WifiScanData) answer;
        }
        if (--pendingAnswers == 0)
        {
            onSample();
            wakeUp = null;
        }
    }

    private void onSample()
    {
        LocationSample.Builder builder = new LocationSample.Builder()
                .setElapsedTs(SystemClock.elapsedRealtime())
                .setCurrentTs(wakeUp.getTimestamp())
                .setWifiScan(wifiScan)
                .setMobileNetworkScan(mobileNetworkScan);
        if (fix != null)
        {
            GeoPoint point = new GeoPoint.Builder().setLatitude(fix.getLatitude()).setLongitude(fix.getLongitude()).build();
            builder.setGpsScan(new LocationData(point, fix.getAccuracy(), fix.getTime()));
        }
        LocationSample sample = builder.build();

        LocationMatchTracker tracker = new LocationMatchTracker.Builder()
                .setContext(context)
                .setStorage(storage)
                .setMatchers(FingerprintMatcher.fromConfig(detectionMode))
                .setConfig(detectionMode)
                .build();
        MatchResult result = tracker.matchLocation(sample, storage.getLastState());
        storage.setLastState(result.getType());
        eventBus.post(new MovingStateUpdateEvent(result.getType(), sample, result.getLastLocation()));

        if (result.getStartTime() != null)
        {
            onVisit(sample, result);
        }
    }

    /**
     * The visit starts with the stay's first sample and holds the scans of the sample that
     * confirmed it, the matchers' attributes and the wake-up's.
     */
    private void onVisit(LocationSample sample, MatchResult result)
    {
        Set<MatchAttribute> metadata = new HashSet<>(result.getAttributes());
        metadata.addAll(wakeUp.toMetadata());
        VisitEvent visit = new VisitEvent.Builder()
                .setEventTimestamp(result.getStartTime())
                .setDetectionTimestamp(sample.getTimestamp())
                .setVisitId(UUID.randomUUID().toString())
                .setMetadataEntrySet(metadata)
                .build();
        if (sample.getLocationData() != null)
        {
            visit.addGpsScan(sample.getLocationData());
        }
        if (wifiScan != null)
        {
            visit.addWifiScan(wifiScan);
        }
        if (mobileNetworkScan != null)
        {
            visit.addMobileNetworkScan(mobileNetworkScan);
        }
        if (bluetoothScan != null)
        {
            visit.addBluetoothScan(bluetoothScan);
        }
        eventBus.post(visit);
        upload(visit);
    }

    private void upload(final VisitEvent visit)
    {
        ThreadPools.background().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String reply = LocationEndpoints.getVisitsEndpoint()
                            .post(VisitEventSerializer.serializeAll(profileFactory, Collections.singleton(visit)).toString());
                    Set<GeocodeResult> results = new VisitEventsResponse().parseResults(new JSONObject(reply));
                    if (results != null)
                    {
                        for (GeocodeResult geocodeResult : results)
                        {
                            eventBus.post(geocodeResult);
                        }
                    }
                }
                catch (IOException | ConfigParseException | JSONException e)
                {
                    Logger.log(context, TAG, "Visit upload failed: " + e);
                }
            }
        });
    }

    public static class Builder
    {
        private final Context context;
        private final EventBus eventBus;
        private ConfigProvider settings;
        private PrivacyProfileFactory profileFactory;

        public Builder(Context context, EventBus eventBus)
        {
            this.context = context;
            this.eventBus = eventBus;
        }

        public Builder setSettings(ConfigProvider settings)
        {
            this.settings = settings;
            return this;
        }

        public Builder setProfileFactory(PrivacyProfileFactory profileFactory)
        {
            this.profileFactory = profileFactory;
            return this;
        }

        public VisitManager build()
        {
            return new VisitManager(this);
        }
    }
}
