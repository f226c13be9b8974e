package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.nornera.android.core.private_.EventBus;
import com.nornera.android.location.LocationJobService;
import com.nornera.android.location.LocationReceiver;
import com.nornera.android.location.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric provides the application and shadow system services that each test below inspects.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHubTest {

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Builds a hub with no location services and a mocked config whose only explicit setting is
     * whether the job scheduler is used.
     */
    private LocationHub createHub(boolean jobSchedulerEnabled) {
        ConfigProvider config = mock(ConfigProvider.class);
        when(config.getServiceSettings()).thenReturn(new ServiceConfig.ServiceConfigBuilder()
                .setJobSchedulerEnabled(jobSchedulerEnabled)
                .build());
        return new LocationHub(context, new EventBus(), new ArrayList<BaseLocationService>(), config);
    }

    @Test
    public void requestUpdatesSchedulesTheJobAndTheDailyAlarm() {
        createHub(true).requestUpdates();

        // Only the first pending job is checked, so the hub's job is expected to be the one
        // scheduled.
        JobInfo job = context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(LocationJobService.class.getName(), job.getService().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class))
                .peekNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocationReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.nornera.android.location.MSY0AJP77I4S62CTELCR", intent.getAction());
        // The daily alarm repeats every 86,400,000 ms, one day.
        assertEquals(TimeUnit.DAYS.toMillis(1), alarm.getIntervalMs());
    }

    @Test
    public void requestUpdatesStartsTheServiceWhenJobsAreOff() {
        createHub(false).requestUpdates();

        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // With jobs off, the service is started directly and no job is left pending.
        assertEquals(0, context.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }
}
