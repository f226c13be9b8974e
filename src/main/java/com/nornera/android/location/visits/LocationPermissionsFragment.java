/*
 * A PermissionsFragment subclass that logs its failures under the LOCATION error source and
 * forwards permission results to the SDK permissions manager. factory() returns a FragmentFactory
 * that builds a fresh instance carrying the caller's arguments.
 */
package com.nornera.android.location.visits;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.nornera.android.core.BaseFragment;
import com.nornera.android.core.errors.ErrorSource;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.permissions.PermissionsFragment;
import com.nornera.android.core.util.FragmentFactory;

public class LocationPermissionsFragment extends PermissionsFragment
{

    private static final String TAG = Logger.getTag(LocationPermissionsFragment.class);

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        SdkRegistry.getLogger().logError(TAG, e, ErrorSource.LOCATION);
    }

    @Override
    public void onError(String message, Throwable e)
    {
        // Only the throwable is logged; the message text is not passed to the logger.
        SdkRegistry.getLogger().logError(TAG, e, ErrorSource.LOCATION);
    }

    @Override
    public void onPermissionsResult(String[] permissions, boolean[] rationales, boolean[] results)
    {
        // The three arrays are passed unchanged, keeping the order and indexes the base class
        // supplied.
        SdkRegistry.getPermissionsManager().handlePermissionsResult(permissions, rationales, results);
    }

    public static FragmentFactory factory()
    {
        return new FragmentFactory()
        {
            @Override
            public Fragment create(Activity activity, Bundle arguments)
            {
                // create delegates to createFragment, which returns a new fragment on every call.
                return createFragment(activity, arguments);
            }

            public BaseFragment createFragment(Activity activity, Bundle arguments)
            {
                PermissionsFragment fragment = new LocationPermissionsFragment();
                fragment.setArguments(arguments);
                return fragment;
            }
        };
    }
}
