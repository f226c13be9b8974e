package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.nornera.android.location.InLocoOptions;
import com.nornera.android.location.ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTriggerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void scanIntentRunsScanService() {
        SdkRegistry.register(new LocationComponents(context, InLocoOptions.getInstance(context), null));

        // Robolectric records the started service instead of running it, so the service is built
        // below from that same intent.
        ScanTrigger.getInstance().sendScanIntent(context);

        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(ScanService.class.getName(), intent.getComponent().getClassName());
        // Flags 0, start id 1: a single command.
        ScanService service = Robolectric.buildService(ScanService.class, intent).create().startCommand(0, 1).get();
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // The started broadcast comes before the stopped one, and the service stops itself after
        // that one command.
        assertEquals("com.nornera.android.location.service_started", broadcasts.get(0).getAction());
        assertEquals("com.nornera.android.location.service_stopped", broadcasts.get(1).getAction());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
