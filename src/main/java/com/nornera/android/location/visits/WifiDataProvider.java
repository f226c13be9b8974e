/*
 * Wraps the system WifiManager behind WifiDataSource, gating each query on permissions, OS version
 * and whether location history is enabled. The manager is obtained only if the Wi-Fi state
 * permission is held at construction; otherwise every method that needs it returns null or false.
 * requestScan either sends a scan intent through ScanTrigger, when on Android 26 or above with
 * foreground scan configured and scan mode 1, or falls through to startScan, which calls
 * WifiManager.startScan directly.
 */
package com.nornera.android.location.visits;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.Validator;

import java.util.List;

public class WifiDataProvider implements WifiDataSource
{
    private static final String TAG = Logger.getTag(WifiDataProvider.class);

    private WifiManager wifiManager;

    /**
     * Only the value 1 has an effect, letting shouldForceScan choose the intent path; starts at 0.
     */
    private int scanMode;

    public WifiDataProvider(Context context)
    {
        CoreContext.setContext(context);

        if (isWifiSupported())
        {
            // Without the Wi-Fi state permission at this point the manager stays null, and
            // isAvailable is false for the life of the object.
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        scanMode = 0;
    }

    @Override
    @SuppressLint("HardwareIds")
    public @Nullable WifiConnection getConnectionInfo()
    {
        if (wifiManager != null && isWifiSupported() && isLocationServiceEnabled())
        {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Reported as no connection when both the BSSID and the SSID are placeholders.
            if (isEmptyConnection(wifiInfo))
            {
                return null;
            }
            return WifiConnection.fromWifiInfo(wifiInfo);
        }
        else
        {
            return null;
        }
    }

    @Override
    public boolean isAvailable()
    {
        return wifiManager != null;
    }

    @Override
    public boolean isWifiEnabled()
    {
        return wifiManager != null &&
                isWifiSupported() &&
                wifiManager.isWifiEnabled();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean isScanAlwaysAvailable()
    {
        return wifiManager != null &&
                isWifiSupported() &&
                Validator.isAboveOrEqualsToAndroid18() &&
                wifiManager.isScanAlwaysAvailable();
    }

    @Override
    public List<ScanResult> getScanResults()
    {
        if (wifiManager != null && canScan() && isLocationServiceEnabled())
        {
            // Returns null, not an empty list, when blocked; callers must handle null.
            return wifiManager.getScanResults();
        }
        return null;
    }

    @Override
    public boolean requestScan()
    {
        try
        {
            if (wifiManager != null && canRequestScan() && isLocationServiceEnabled())
            {
                // The choice between the intent and a direct scan is made on each call, from the
                // current config and scanMode.
                if (shouldForceScan())
                {
                    ScanTrigger.getInstance().sendScanIntent(CoreContext.getContext());
                    // True means only that the intent was sent, not that a scan started.
                    return true;
                }
                else
                {
                    return startScan();
                }
            }
        }
        catch (NullPointerException e)
        {

        }
        // Any blocked check, or a NullPointerException caught above, yields false.
        return false;
    }

    @Override
    public boolean startScan()
    {
        try
        {
            if (wifiManager != null && canRequestScan() && isLocationServiceEnabled())
            {
                return wifiManager.startScan();
            }
        }
        catch (NullPointerException e)
        {
        }
        return false;
    }

    @Override
    public boolean isWifiSupported()
    {
        return LocationValidator.hasWifiStatePermission(CoreContext.getContext());
    }

    @Override
    public boolean isLocationServiceEnabled()
    {
        return SdkRegistry.getLocationHistoryInstance().isEnabled();
    }

    @Override
    @SuppressLint("NewApi")
    public Boolean is5GHzBandSupported()
    {
        // && binds tighter than ?:, so the whole conjunction is the condition; the result is null,
        // meaning unknown, rather than false when the check cannot be made.
        return wifiManager != null &&
                isWifiSupported() &&
                Validator.isAboveOrEqualsToAndroid21() ? wifiManager.is5GHzBandSupported() : null;
    }

    @Override
    public Boolean isDeviceToApRttSupported()
    {
        return wifiManager != null &&
                isWifiSupported() &&
                Validator.isAboveOrEqualsToAndroid21() ? wifiManager.isDeviceToApRttSupported() : null;
    }

    @Override
    public void setScanMode(int scanMode)
    {
        this.scanMode = scanMode;
    }

    private boolean canScan()
    {
        // Results are readable with location permission and either Wi-Fi on or scanning always
        // available.
        return LocationValidator.hasLocationPermission(CoreContext.getContext()) && (isWifiEnabled() || isScanAlwaysAvailable());
    }

    private boolean canRequestScan()
    {
        // Starting a scan also needs the change-Wi-Fi-state permission.
        return canScan() && LocationValidator.hasChangeWifiStatePermission(CoreContext.getContext());
    }

    private boolean shouldForceScan()
    {
        ScanConfig scanConfig = SdkRegistry.getConfigProviderInstance().getScanConfig();
        // Foreground scanning is off when no ScanConfig exists.
        boolean foregroundScan = scanConfig != null ? scanConfig.isForegroundScanEnabled() : false;

        return Validator.isAboveOrEqualsAndroid26() && foregroundScan && scanMode == 1;
    }

    @VisibleForTesting
    static boolean isEmptyConnection(@Nullable WifiInfo connection)
    {
        if (connection == null)
        {
            return true;
        }

        String bssid = connection.getBSSID();
        String ssid = connection.getSSID();

        // Example: BSSID 00:00:00:00:00:00 with SSID <unknown ssid> is empty; the same BSSID with
        // a real SSID is not, since both sides must be placeholders.
        return (bssid == null || "00:00:00:00:00:00".equals(bssid)) &&
                (Validator.isNullOrEmpty(ssid) || "<unknown ssid>".equals(ssid));
    }
}
