package com.nornera.android.location.visits;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.nornera.android.core.log.Logger;
import com.nornera.android.core.permissions.PermissionsFragment;
import com.nornera.android.location.SdkStarter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The permissions screen as an app uses it: the fragment added through factory() asks for the
 * location permissions, and the answer comes back through the activity as the framework sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPermissionsFragmentTest
{

    /**
     * Both permissions are asked and answered together; answer() gives one result per name in this
     * same order.
     */
    private static final String[] LOCATION = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};

    private Activity activity;

    @Before
    public void setUp()
    {
        SdkStarter.start("k");
        // The hub runs from the start; stopped, it shows what the answer starts.
        SdkRegistry.getLocationHubInstance().stop();
        // setup() takes the activity through resume so a fragment can be added to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void denialLeavesLocationOffAndGrantStartsTheHub()
    {
        answer(ask(), PackageManager.PERMISSION_DENIED);
        assertFalse(SdkRegistry.getLocationHubInstance().isRunning());
        // After the answer the fragment is gone, so the second ask() adds a new one.
        assertNull(activity.getFragmentManager().findFragmentByTag(LocationPermissionsFragment.class.getName()));

        Intent request = ask();
        // The grant is in place before the answer arrives, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertTrue(SdkRegistry.getLocationHubInstance().isRunning());
    }

    @Test
    public void interruptedRequestIsLoggedAsError()
    {
        ShadowLog.clear();
        // A cancelled result with no data stands for an interrupted request.
        shadowOf(activity).receiveResult(ask(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(SdkRegistry.getLocationHubInstance().isRunning());
        // Only the first log under the fragment's tag is checked; the clear above drops earlier
        // logs.
        assertEquals("Error in LOCATION",
                ShadowLog.getLogsForTag(Logger.getTag(LocationPermissionsFragment.class)).get(0).msg);
    }

    /**
     * Adds the fragment, lets the main looper start the system request, and returns its intent for
     * answer() to reply to.
     */
    private Intent ask()
    {
        Bundle args = new Bundle();
        args.putStringArray(PermissionsFragment.PERMISSIONS, LOCATION);
        LocationPermissionsFragment.factory().add(activity, args);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        return request.intent;
    }

    private void answer(Intent request, int result)
    {
        // Shaped like the framework's reply: the names and one int result per name.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, LOCATION)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
