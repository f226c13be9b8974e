package com.nornera.android.core.private_;

import android.content.Intent;

/**
 * An alarm for {@link AlarmController}: its id, the intent it broadcasts to its receiver, the delay
 * before it fires, and either a repeat interval or a window it may fire in.
 */
public class AlarmRequest {

    private final int id;

    private final Intent intent;

    private final Class<?> receiver;

    private final long delay;

    private final long interval;

    private final long window;

    private final int type;

    private AlarmRequest(Builder builder) {
        id = builder.id;
        // Sets the action on a copy, leaving the builder's intent unchanged; a null action clears
        // any action the intent had.
        intent = new Intent(builder.intent).setAction(builder.action);
        receiver = builder.receiver;
        delay = builder.delay;
        interval = builder.interval;
        window = builder.window;
        type = builder.type;
    }

    public int getId() {
        return id;
    }

    public Intent getIntent() {
        // AlarmController copies this intent before setting its receiver.
        return intent;
    }

    public Class<?> getReceiver() {
        return receiver;
    }

    public long getDelay() {
        return delay;
    }

    public long getInterval() {
        return interval;
    }

    public long getWindow() {
        return window;
    }

    /**
     * 0 wakes the device up, 1 does not.
     */
    public int getType() {
        return type;
    }

    public static class Builder {

        private int id;

        private String action;

        /**
         * Default empty intent, so a request built without setIntent still has one.
         */
        private Intent intent = new Intent();

        private Class<?> receiver;

        /**
         * Milliseconds after scheduling, counted in elapsed realtime.
         */
        private long delay;

        /**
         * Interval and window both default to 0, which makes a one-shot alarm.
         */
        private long interval;

        private long window;

        /**
         * Default 0 wakes the device.
         */
        private int type;

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        public Builder setReceiver(Class<?> receiver) {
            this.receiver = receiver;
            return this;
        }

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder setWindow(long window) {
            this.window = window;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public AlarmRequest build() {
            return new AlarmRequest(this);
        }
    }
}
