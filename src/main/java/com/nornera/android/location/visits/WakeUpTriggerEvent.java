/*
 * Records what caused a wake-up, namely a trigger type, a timestamp and an optional alarm origin,
 * and exports them as MatchAttribute metadata. The two-argument constructor leaves alarmOrigin
 * null. The three-argument one chains to it and then sets the origin. equals and hashCode cover
 * all three fields and accept nulls in the two strings.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

public class WakeUpTriggerEvent implements com.nornera.android.core.private_.Event {

    private String triggerType;
    private long timestamp;
    private String alarmOrigin;

    public WakeUpTriggerEvent(String triggerType, long timestamp) {
        this.triggerType = triggerType;
        this.timestamp = timestamp;
    }

    public WakeUpTriggerEvent(String triggerType, long timestamp, String alarmOrigin) {
        this(triggerType, timestamp);
        this.alarmOrigin = alarmOrigin;
    }

    /**
     * Gets the timestamp of the event
     *
     * @return the timestamp of the event
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the wake up trigger represented as a {@link Set} of {@link MatchAttribute}.
     *
     * @return the wake up trigger metadata
     */
    @NonNull
    public Set<MatchAttribute> toMetadata() {
        Set<MatchAttribute> metadata = new HashSet<>();
        metadata.add(new MatchAttribute("wake_up_trigger", triggerType));
        // The timestamp is stored as its decimal string, e.g. 1500 becomes "1500".
        metadata.add(new MatchAttribute("wake_up_timestamp", String.valueOf(timestamp)));

        // The origin attribute is added only when alarmOrigin is non-null, so events from the
        // two-argument constructor never carry it.
        if (alarmOrigin != null) {
            metadata.add(new MatchAttribute("wake_up_alarm_origin", alarmOrigin));
        }

        return metadata;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WakeUpTriggerEvent that = (WakeUpTriggerEvent) o;

        if (timestamp != that.timestamp) {
            return false;
        }
        // triggerType and alarmOrigin are compared null-safely, since either may be null.
        if (triggerType != null ? !triggerType.equals(that.triggerType) : that.triggerType != null) {
            return false;
        }
        return alarmOrigin != null ? alarmOrigin.equals(that.alarmOrigin) : that.alarmOrigin == null;
    }

    @Override
    public int hashCode() {
        int result = triggerType != null ? triggerType.hashCode() : 0;
        // Folds the long timestamp into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (alarmOrigin != null ? alarmOrigin.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WakeUpTriggerEvent{" +
                "triggerType='" + triggerType + '\'' +
                ", timestamp=" + timestamp +
                ", alarmOrigin='" + alarmOrigin + '\'' +
                '}';
    }

}
