package com.nornera.android.core.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Device state helpers.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Whether the device's location switch is on.
     */
    public static boolean isLocationEnabled(Context context) {
        // LocationManager.isLocationEnabled exists from API 28. Older versions read the location
        // mode setting instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // A missing location service counts as off.
            return manager != null && manager.isLocationEnabled();
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }
}
