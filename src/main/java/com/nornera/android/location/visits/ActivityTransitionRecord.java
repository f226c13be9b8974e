/*
 * Stores an ActivityTransition in JSON as two readable strings under "activity_type" and
 * "transition_type". The constructor turns the numeric codes into names, and toModel turns the
 * names back into codes.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

public class ActivityTransitionRecord extends JsonConfig
{
    @JsonKey(key = "activity_type")
    private String activityType;

    @JsonKey(key = "transition_type")
    private String transitionType;

    public ActivityTransitionRecord()
    {
    }

    public ActivityTransitionRecord(@NonNull ActivityTransition transition)
    {
        // Only codes 0–3, 7 and 8 have their own names; any other code is stored as "unknown" and
        // comes back from toModel as 4. For example, 5 becomes "unknown" and then 4, so such codes
        // do not survive a round trip.
        this.activityType = formatActivity(transition.getActivityType());
        // Any transition code other than 0 is stored as "transition_exit". For example, 2 is
        // written as "transition_exit" and read back as 1.
        this.transitionType = formatTransition(transition.getTransitionType());
    }

    public ActivityTransition toModel()
    {
        return new ActivityTransition(parseActivity(activityType), parseTransition(transitionType));
    }

    // Only "transition_enter" maps to 0 (enter); every other value maps to 1 (exit)
    private int parseTransition(String transitionType)
    {
        switch (transitionType)
        {
            case "transition_enter":
                return 0;
            case "transition_exit":
            default:
                return 1;
        }
    }

    /**
     * This undoes formatActivity for the named codes. "unknown" and any unrecognized string both
     * give 4, and the match is case-sensitive, so "Still" also yields 4.
     */
    private int parseActivity(String activityType)
    {
        switch (activityType)
        {
            case "in_vehicle":
                return 0;
            case "on_bicycle":
                return 1;
            case "on_foot":
                return 2;
            case "still":
                return 3;
            case "walking":
                return 7;
            case "running":
                return 8;
            case "unknown":
            default:
                return 4;
        }
    }

    private String formatTransition(int transitionType)
    {
        switch (transitionType)
        {
            case 0:
                return "transition_enter";
            default:
                return "transition_exit";
        }
    }

    private String formatActivity(int activityType)
    {
        switch (activityType)
        {
            case 0:
                return "in_vehicle";
            case 1:
                return "on_bicycle";
            case 2:
                return "on_foot";
            case 3:
                return "still";
            case 7:
                return "walking";
            case 8:
                return "running";
            default:
                return "unknown";
        }
    }
}
