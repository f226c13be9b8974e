/*
 * Exposes the core SDK version and reads the development-environment flag from the options.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.CoreSdk;
import com.nornera.android.core.util.EnvironmentUtils;
import com.nornera.android.location.InLocoOptions;

public class LocationEnvironment
{

    public static final String VERSION = CoreSdk.VERSION;

    static
    {
        // With the switch on the constant 2, the development flag is never set here; only the
        // default branch sets it.
        switch (2)
        {
            case 1:
            case 2:
                break;

            default:
                EnvironmentUtils.setDevelopment(true);
                break;
        }
    }

    /**
     * Reads the flag from the options instance for this context, not from EnvironmentUtils.
     */
    public static boolean isDevelopment(Context context)
    {
        return InLocoOptions.getInstance(context).isDevelopmentEnvironment();
    }
}
