package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

/**
 * An activity transition: the activity left and the activity entered (Play services
 * DetectedActivity types, UNKNOWN when the transition had no such side), and when it was parsed.
 */
public class ScanEvent implements Event
{
    private final int previousActivity;
    private final int currentActivity;
    private final long timestamp;

    /**
     * Builder fields left unset come through as 0.
     */
    private ScanEvent(Builder builder)
    {
        previousActivity = builder.previousActivity;
        currentActivity = builder.currentActivity;
        timestamp = builder.timestamp;
    }

    public int getPreviousActivity()
    {
        return previousActivity;
    }

    public int getCurrentActivity()
    {
        return currentActivity;
    }

    @Override
    public String toString()
    {
        return "ScanEvent{" + previousActivity + " -> " + currentActivity + ", timestamp=" + timestamp + '}';
    }

    /**
     * build copies the current values, so setter calls after it do not change events already
     * built.
     */
    public static class Builder
    {
        private int previousActivity;
        private int currentActivity;
        private long timestamp;

        public Builder setPreviousActivity(int previousActivity)
        {
            this.previousActivity = previousActivity;
            return this;
        }

        public Builder setCurrentActivity(int currentActivity)
        {
            this.currentActivity = currentActivity;
            return this;
        }

        public Builder setTimestamp(long timestamp)
        {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Nothing is checked; the activities and time may still be 0.
         */
        public ScanEvent build()
        {
            return new ScanEvent(this);
        }
    }
}
