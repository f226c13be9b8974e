package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

/**
 * A time of day (hour 0-23, minute 0-59) at which a prediction wake-up is due.
 */
public class ScheduleEntry {

    private final int hour;

    private final int minute;

    /**
     * Stored as given, without checking the ranges.
     */
    public ScheduleEntry(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScheduleEntry that = (ScheduleEntry) o;
        return hour == that.hour && minute == that.minute;
    }

    @Override
    public int hashCode() {
        // Hashes may collide, e.g. 0:31 and 1:0 both give 31; equals still tells them apart.
        return 31 * hour + minute;
    }

    @NonNull
    @Override
    public String toString() {
        // Minutes are not zero-padded, so 7:05 prints as "7:5".
        return "ScheduleEntry{" + hour + ":" + minute + '}';
    }
}
