/*
 * Converts between Google Play Services activity-recognition data and the app's own activity and
 * transition types. parseActivity and parseTransition rebuild an Intent from an action and an
 * extras bundle. The Play Services extractor reads a result from that Intent, and activity codes
 * then go through mapActivityType, which keeps seven known types and turns anything else into
 * UNKNOWN. toTransitions goes the other way and turns tracked app transitions into Play Services
 * ActivityTransition requests. Both parse methods return null when activity recognition is
 * unavailable or the bundle holds no result.
 */
package com.nornera.android.location.visits;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.core.util.PlayServicesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ActivityResultParser
{
    @Nullable
    public com.nornera.android.location.visits.DetectedActivity parseActivity(Context context, String action, Bundle bundle)
    {
        // When activity recognition is unavailable nothing is parsed and null is returned, the
        // same as when the bundle carries no result.
        if (PlayServicesUtils.isActivityRecognitionAvailable(context))
        {
            ActivityRecognitionResult result = extractActivityResult(action, bundle);
            if (result != null)
            {
                // Only the single most probable activity is kept. Its confidence is copied as
                // reported, while its type goes through mapActivityType.
                DetectedActivity gms = result.getMostProbableActivity();
                int type = mapActivityType(context, gms.getType());
                return new com.nornera.android.location.visits.DetectedActivity(type, gms.getConfidence());
            }
        }

        return null;
    }

    /**
     * Builds one Play Services transition request per tracked entry, in the set's iteration order,
     * so an empty set yields an empty list. Unlisted activity types become UNKNOWN and any
     * transition type other than 0 becomes EXIT, so every entry produces a request.
     */
    @NonNull
    public List<ActivityTransition> toTransitions(@NonNull Set<com.nornera.android.location.visits.ActivityTransition> trackedActivities)
    {
        List<ActivityTransition> transitions = new ArrayList<>();
        for (com.nornera.android.location.visits.ActivityTransition t : trackedActivities)
        {
            int activity = mapActivityTypeRaw(t.getActivityType());
            int transition = mapTransitionType(t.getTransitionType());

            ActivityTransition transitionRequest = new ActivityTransition.Builder()
                    .setActivityType(activity)
                    .setActivityTransition(transition)
                    .build();

            transitions.add(transitionRequest);
        }
        return transitions;
    }

    @Nullable
    public ScanEvent parseTransition(Context context, TimeProvider timeProvider, String action, Bundle bundle)
    {
        if (PlayServicesUtils.isActivityRecognitionAvailable(context))
        {
            ActivityTransitionResult result = extractTransitionResult(action, bundle);
            if (result != null)
            {
                // Both sides start as UNKNOWN. A result with only ENTER events therefore yields
                // UNKNOWN as the previous activity, and one with only EXIT events yields UNKNOWN
                // as the current activity.
                int incoming = DetectedActivity.UNKNOWN;
                int outgoing = DetectedActivity.UNKNOWN;

                // When several events of the same kind arrive, a later one in the list overwrites
                // an earlier one, so the last EXIT and the last ENTER win.
                for (ActivityTransitionEvent event : result.getTransitionEvents())
                {
                    if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                    {
                        outgoing = mapActivityType(context, event.getActivityType());
                    }
                    else if (event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    {
                        incoming = mapActivityType(context, event.getActivityType());
                    }
                }

                // The timestamp is the time of parsing taken from timeProvider, not the times
                // carried by the transition events.
                return new ScanEvent.Builder()
                        .setPreviousActivity(outgoing)
                        .setCurrentActivity(incoming)
                        .setTimestamp(timeProvider.currentTimeMillis())
                        .build();
            }
        }
        return null;
    }

    /**
     * Passes the seven listed Play Services activity codes through unchanged and maps any other
     * code to UNKNOWN. It also returns UNKNOWN whenever activity recognition is unavailable, even
     * though both callers have already checked.
     */
    private int mapActivityType(Context context, int type)
    {
        if (PlayServicesUtils.isActivityRecognitionAvailable(context))
        {
            switch (type)
            {
                case DetectedActivity.STILL:
                    return DetectedActivity.STILL;
                case DetectedActivity.ON_FOOT:
                    return DetectedActivity.ON_FOOT;
                case DetectedActivity.WALKING:
                    return DetectedActivity.WALKING;
                case DetectedActivity.IN_VEHICLE:
                    return DetectedActivity.IN_VEHICLE;
                case DetectedActivity.ON_BICYCLE:
                    return DetectedActivity.ON_BICYCLE;
                case DetectedActivity.RUNNING:
                    return DetectedActivity.RUNNING;
                case DetectedActivity.TILTING:
                    return DetectedActivity.TILTING;
                default:
                    return DetectedActivity.UNKNOWN;
            }
        }
        return DetectedActivity.UNKNOWN;
    }

    /**
     * Wraps the action and extras in a fresh Intent because the Play Services extractor reads from
     * an Intent. The extractor returns null when the extras carry no activity result.
     */
    @VisibleForTesting
    ActivityRecognitionResult extractActivityResult(String action, Bundle extras)
    {
        Intent intent = new Intent(action);
        intent.putExtras(extras);
        return ActivityRecognitionResult.extractResult(intent);
    }

    /**
     * Same wrapping as extractActivityResult, but for transition results; a null return makes
     * parseTransition return null.
     */
    @VisibleForTesting
    ActivityTransitionResult extractTransitionResult(String action, Bundle extras)
    {
        Intent intent = new Intent(action);
        intent.putExtras(extras);
        return ActivityTransitionResult.extractResult(intent);
    }

    /**
     * Same pass-through mapping as mapActivityType but without the availability check, so
     * toTransitions builds requests even when recognition is unavailable.
     */
    private int mapActivityTypeRaw(int activity)
    {
        switch (activity)
        {
            case DetectedActivity.STILL:
                return DetectedActivity.STILL;
            case DetectedActivity.ON_FOOT:
                return DetectedActivity.ON_FOOT;
            case DetectedActivity.WALKING:
                return DetectedActivity.WALKING;
            case DetectedActivity.IN_VEHICLE:
                return DetectedActivity.IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE:
                return DetectedActivity.ON_BICYCLE;
            case DetectedActivity.RUNNING:
                return DetectedActivity.RUNNING;
            case DetectedActivity.TILTING:
                return DetectedActivity.TILTING;
            default:
                return DetectedActivity.UNKNOWN;
        }
    }

    /**
     * Only 0 maps to ENTER; every other value, negatives included, maps to EXIT, so for example 1
     * and 7 both give EXIT.
     */
    private int mapTransitionType(int transition)
    {
        switch (transition)
        {
            case 0:
                return ActivityTransition.ACTIVITY_TRANSITION_ENTER;
            default:
                return ActivityTransition.ACTIVITY_TRANSITION_EXIT;
        }
    }
}
