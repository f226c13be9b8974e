package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.nornera.android.core.private_.AlarmController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyLocationSchedulerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void cancelFindsTheAlarmAfterARestart() {
        new DailyLocationScheduler(context, new AlarmController(context)).schedule();

        // The second scheduler, with a new AlarmController, has no state from the first, so cancel
        // has to find the alarm the way it would after a process restart.
        new DailyLocationScheduler(context, new AlarmController(context)).cancel();

        assertEquals(0, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }
}
