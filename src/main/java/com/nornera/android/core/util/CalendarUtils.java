package com.nornera.android.core.util;

import java.util.Calendar;

/**
 * Calendar helpers.
 */
public final class CalendarUtils {

    private CalendarUtils() {
    }

    /**
     * Today at the given hour and minute, in the default time zone.
     */
    public static Calendar toCalendar(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so an hour of 25 becomes 1 on the next day instead of
        // throwing.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
