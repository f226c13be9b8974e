/*
 * Holds a trigger type and an integer flag and turns them into MatchAttribute metadata. Only the
 * value 1 counts as triggered; every other value is reported as not_triggered.
 */
package com.nornera.android.location.visits;

import androidx.annotation.VisibleForTesting;

import java.util.HashSet;
import java.util.Set;

public class TransitTrigger {

    private String triggerType;
    private int triggered;
    private Set<MatchAttribute> extras;

    public TransitTrigger(String triggerType, int triggered) {
        this.triggerType = triggerType;
        this.triggered = triggered;
        // Starts empty and nothing in this class adds to it, so toMetadata yields just the two
        // fixed attributes.
        this.extras = new HashSet<>();
    }

    public boolean isTriggered() {
        return triggered == 1;
    }

    public Set<MatchAttribute> toMetadata() {
        Set<MatchAttribute> metadata = new HashSet<>();
        metadata.add(new MatchAttribute("trigger_type", triggerType));
        metadata.add(new MatchAttribute("triggered", triggeredName(triggered)));
        metadata.addAll(extras);

        return metadata;
    }

    @VisibleForTesting
    static String triggeredName(int triggered) {
        switch (triggered) {
            case 1:
                return "triggered_in_transit";

            default:
                return "not_triggered";
        }
    }
}
