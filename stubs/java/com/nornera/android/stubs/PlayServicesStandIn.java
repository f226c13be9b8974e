// STAND-IN for the Google Play services app, a host program: used by tests and runs, never by src/main.
package com.nornera.android.stubs;

import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.mockito.invocation.InvocationOnMock;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Google Play services app for Robolectric runs, which have none. Its shadows of the real client library's
 * entry points (GoogleApiAvailabilityLight, LocationServices, ActivityRecognition) are registered for
 * every test in robolectric.properties; on any thread they answer as a device without Play services
 * (SERVICE_MISSING, client tasks failing with it) until {@link #install} puts the Play services
 * package on the device. From then on the clients work from the run's input:
 * - fused locations are those the run gives Robolectric's LocationManager (any provider), each delivered
 *   through the main looper after the request's task has completed, while the request is its callback's last;
 * - geofences are kept per request id and, on each such location, entered, left or dwelt in by
 *   distance (dwell is seen at the first location after the loitering delay); their PendingIntent
 *   gets the extras GeofencingEvent.fromIntent reads, one geofence per intent;
 * - {@link #detectActivity} sends an ActivityRecognitionResult, and the requested transitions as an
 *   ActivityTransitionResult, to the PendingIntents given.
 * Other client methods are not answered. Clients may be called from any thread.
 */
public final class PlayServicesStandIn
{
    private static final String PACKAGE = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_PACKAGE;

    private static volatile PlayServicesStandIn installed;

    private final Context context;
    private final LocationManager locationManager;
    private final FusedLocationProviderClient fused = mock(FusedLocationProviderClient.class, this::fused);
    private final GeofencingClient geofencing = mock(GeofencingClient.class, this::geofencing);
    private final ActivityRecognitionClient recognition = mock(ActivityRecognitionClient.class, this::activityRecognition);
    private final Map<LocationCallback, LocationListener> updates = new HashMap<>();
    private final Map<String, Fence> fences = new LinkedHashMap<>();
    private final LocationListener fenceWatcher = location -> checkFences(location);
    private PendingIntent activityIntent;
    private PendingIntent transitionIntent;
    private List<ActivityTransition> transitions = Collections.emptyList();
    private int activity = DetectedActivity.UNKNOWN;

    private static class Fence
    {
        Geofence geofence;
        PendingIntent intent;
        int initialTrigger;
        Boolean inside;
        Long dwellSince;
    }

    private PlayServicesStandIn(Context context)
    {
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static PlayServicesStandIn install(Context context)
    {
        PlayServicesStandIn s = new PlayServicesStandIn(context);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        shadowOf(s.context.getPackageManager()).installPackage(info);
        s.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, s.fenceWatcher, Looper.getMainLooper());
        installed = s;
        return s;
    }

    @Implements(value = GoogleApiAvailabilityLight.class, isInAndroidSdk = false)
    public static class ShadowAvailability
    {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minVersion)
        {
            try
            {
                // Only the installed version is checked here. Play services also returns
                // SERVICE_DISABLED when its package is disabled.
                int version = context.getPackageManager().getPackageInfo(PACKAGE, 0).versionCode;
                return version >= minVersion ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return ConnectionResult.SERVICE_MISSING;
            }
        }
    }

    @Implements(value = LocationServices.class, isInAndroidSdk = false)
    public static class ShadowLocationServices
    {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context)
        {
            return current() != null ? current().fused : missing(FusedLocationProviderClient.class);
        }

        @Implementation
        protected static GeofencingClient getGeofencingClient(Context context)
        {
            return current() != null ? current().geofencing : missing(GeofencingClient.class);
        }
    }

    @Implements(value = ActivityRecognition.class, isInAndroidSdk = false)
    public static class ShadowActivityRecognition
    {
        @Implementation
        protected static ActivityRecognitionClient getClient(Context context)
        {
            return current() != null ? current().recognition : missing(ActivityRecognitionClient.class);
        }
    }

    /**
     * The stand-in installed in this test's application, if any.
     */
    private static PlayServicesStandIn current()
    {
        PlayServicesStandIn s = installed;
        return s != null && s.context == RuntimeEnvironment.getApplication() ? s : null;
    }

    /**
     * A client on a device without Play services: every call fails with SERVICE_MISSING.
     */
    private static <T> T missing(Class<T> client)
    {
        return mock(client, inv -> Tasks.forException(new ApiException(new Status(ConnectionResult.SERVICE_MISSING))));
    }

    /**
     * The device now does the given activity (a DetectedActivity type).
     */
    public synchronized void detectActivity(int type, int confidence)
    {
        long now = SystemClock.elapsedRealtime();
        if (activityIntent != null)
        {
            Intent result = new Intent();
            SafeParcelableSerializer.serializeToIntentExtra(new ActivityRecognitionResult(
                    new DetectedActivity(type, confidence), System.currentTimeMillis(), now), result,
                    "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT");
            send(activityIntent, result);
        }
        List<ActivityTransitionEvent> events = new ArrayList<>();
        if (type != activity)
        {
            addIfRequested(events, activity, ActivityTransition.ACTIVITY_TRANSITION_EXIT, now);
            addIfRequested(events, type, ActivityTransition.ACTIVITY_TRANSITION_ENTER, now);
        }
        activity = type;
        if (transitionIntent != null && !events.isEmpty())
        {
            Intent result = new Intent();
            SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(events), result,
                    "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
            send(transitionIntent, result);
        }
    }

    private void addIfRequested(List<ActivityTransitionEvent> events, int type, int transition, long now)
    {
        for (ActivityTransition t : transitions)
        {
            if (t.getActivityType() == type && t.getTransitionType() == transition)
                events.add(new ActivityTransitionEvent(type, transition, now * 1000000));
        }
    }

    private synchronized Object fused(InvocationOnMock inv)
    {
        switch (inv.getMethod().getName())
        {
            case "getLastLocation":
                // No location permission is checked here, unlike Play services, which fails this
                // call without one.
                return Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
            case "requestLocationUpdates":
                if (inv.getArgument(1) instanceof LocationCallback)
                    return requestUpdates(inv.getArgument(0), inv.getArgument(1), inv.getArgument(2));
                break;
            case "removeLocationUpdates":
                removeUpdates(inv.getArgument(0));
                return Tasks.forResult(null);
        }
        throw new UnsupportedOperationException(inv.getMethod().toString());
    }

    private Task<Void> requestUpdates(LocationRequest request, final LocationCallback callback, Looper looper)
    {
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION))
            return Tasks.forException(new SecurityException("Client must have a location permission"));
        // Play services keeps one request a callback: a new one replaces it, and a replaced or removed request
        // delivers no more fixes.
        removeUpdates(callback);
        final int[] left = {request.getMaxUpdates()};
        Handler main = new Handler(Looper.getMainLooper());
        LocationListener listener = new LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                // Play services accepts a request before any fix of it arrives: the fix takes the main looper, after
                // the task's success listeners the requester added with the request, and then the requester's looper.
                Handler requester = new Handler(Looper.myLooper());
                main.post(() -> requester.post(() -> deliver(callback, this, left, location)));
            }
        };
        updates.put(callback, listener);
        // Only the request's minimum interval and distance are used here; its priority and
        // interval are ignored. Play services uses those to choose how often, and from what
        // source, fixes come.
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, request.getMinUpdateIntervalMillis(),
                request.getMinUpdateDistanceMeters(), listener, looper);
        return Tasks.forResult(null);
    }

    private synchronized void deliver(LocationCallback callback, LocationListener listener, int[] left, Location location)
    {
        if (updates.get(callback) != listener)
            return;
        if (--left[0] == 0)
            removeUpdates(callback);
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    private synchronized void removeUpdates(Object callback)
    {
        LocationListener listener = updates.remove(callback);
        if (listener != null)
            locationManager.removeUpdates(listener);
    }

    private synchronized Object geofencing(InvocationOnMock inv)
    {
        Object target = inv.getArgument(inv.getArguments().length - 1);
        if (inv.getMethod().getName().equals("addGeofences"))
        {
            if (!granted(Manifest.permission.ACCESS_FINE_LOCATION))
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION)));
            GeofencingRequest request = inv.getArgument(0);
            for (Geofence geofence : request.getGeofences())
            {
                Fence fence = new Fence();
                fence.geofence = geofence;
                fence.intent = (PendingIntent) target;
                fence.initialTrigger = request.getInitialTrigger();
                // Geofences are neither counted nor capped here. Play services refuses more than
                // 100 active geofences per app with GEOFENCE_TOO_MANY_GEOFENCES.
                fences.put(geofence.getRequestId(), fence);
            }
            Location last = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (last != null)
                checkFences(last);
            return Tasks.forResult(null);
        }
        // removeGeofences(List<String> ids) or removeGeofences(PendingIntent)
        fences.values().removeIf(f -> target instanceof List ? ((List<?>) target).contains(f.geofence.getRequestId())
                : f.intent.equals(target));
        return Tasks.forResult(null);
    }

    /**
     * The first state of a geofence is reported only as its initial trigger asks; after that every
     * change of side is reported.
     */
    private synchronized void checkFences(Location location)
    {
        // A geofence's expiration duration is never applied, so a fence stays until it is removed.
        // Play services drops it once that duration has passed.
        for (Fence fence : new ArrayList<>(fences.values()))
        {
            Geofence g = fence.geofence;
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), g.getLatitude(), g.getLongitude(), distance);
            boolean in = distance[0] <= g.getRadius();
            Boolean was = fence.inside;
            fence.inside = in;
            int side = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (was == null ? (fence.initialTrigger & side) != 0 : was != in)
                sendTransition(fence, side, location);
            if (!in)
                fence.dwellSince = null;
            else if (was == null ? (fence.initialTrigger & Geofence.GEOFENCE_TRANSITION_DWELL) != 0 : !was)
                fence.dwellSince = location.getTime();
            if (fence.dwellSince != null && location.getTime() - fence.dwellSince >= g.getLoiteringDelay())
            {
                fence.dwellSince = null;
                sendTransition(fence, Geofence.GEOFENCE_TRANSITION_DWELL, location);
            }
        }
    }

    private void sendTransition(Fence fence, int transition, Location location)
    {
        if ((fence.geofence.getTransitionTypes() & transition) == 0)
            return;
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence.geofence));
        send(fence.intent, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location));
    }

    private synchronized Object activityRecognition(InvocationOnMock inv) throws ReflectiveOperationException
    {
        switch (inv.getMethod().getName())
        {
            case "requestActivityUpdates":
                // The detection interval in the first argument is ignored and no
                // ACTIVITY_RECOGNITION permission is checked. Play services takes that interval as
                // the wanted update rate and, from Android 10, requires that permission.
                activityIntent = inv.getArgument(1);
                break;
            case "removeActivityUpdates":
                activityIntent = null;
                break;
            case "requestActivityTransitionUpdates":
                // The request keeps its transitions in its first (obfuscated) field in 21.0.1.
                Field field = ActivityTransitionRequest.class.getDeclaredField("zza");
                field.setAccessible(true);
                transitions = (List<ActivityTransition>) field.get(inv.getArgument(0));
                transitionIntent = inv.getArgument(1);
                break;
            case "removeActivityTransitionUpdates":
                transitionIntent = null;
                break;
            default:
                throw new UnsupportedOperationException(inv.getMethod().toString());
        }
        return Tasks.forResult(null);
    }

    private boolean granted(String permission)
    {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void send(PendingIntent intent, Intent extras)
    {
        try
        {
            intent.send(context, 0, extras);
        }
        catch (PendingIntent.CanceledException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
