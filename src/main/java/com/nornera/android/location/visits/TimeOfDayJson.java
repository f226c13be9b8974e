/*
 * Carries a ScheduleEntry's hour and minute under the JSON keys "hour" and "minute" and rebuilds
 * an entry from them in toModel.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;

/**
 * Retrieves the time of the day in a shorthand object
 */
public class TimeOfDayJson extends JsonConfig
{
    @JsonKey(key = "hour")
    private int hour;

    @JsonKey(key = "minute")
    private int minute;


    public TimeOfDayJson() {
    }

    public TimeOfDayJson(@NonNull ScheduleEntry model) {
        hour = model.getHour();
        minute = model.getMinute();
    }

    public ScheduleEntry toModel()
    {
        return new ScheduleEntry(hour, minute);
    }
}
