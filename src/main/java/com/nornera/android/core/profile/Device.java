package com.nornera.android.core.profile;

import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What the SDK reads about the device it runs on.
 */
public final class Device {

    private Device() {
    }

    /**
     * The names of the mobile networks the phone is registered on: empty without telephony or
     * without a network.
     */
    public static List<String> getNetworkCarrierName(TelephonyManager telephony) {
        List<String> names = new ArrayList<>();
        // A null telephony manager, or a null or empty operator name, gives an empty list, never
        // null.
        String name = telephony != null ? telephony.getNetworkOperatorName() : null;
        if (name != null && !name.isEmpty()) {
            names.add(name);
        }
        return names;
    }
}
