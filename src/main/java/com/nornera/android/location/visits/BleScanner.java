package com.nornera.android.location.visits;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans for BLE device advertisement beacons and gets its address and RSSI.
 *
 * @see #initialize()
 * @see #startScan()
 * @see #stopScan()
 * @see #getScanResults()
 */
@RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class BleScanner
{

    private static final String TAG = Logger.getTag(BleScanner.class);

    /**
     * Bluetooth adapter used for scanning.
     */
    @VisibleForTesting
    protected BluetoothAdapter bluetoothAdapter;

    private ScanCallbackDelegate callbackRegistry;

    /**
     * BLE scanner used to start and stop scans.
     */
    @VisibleForTesting
    protected BluetoothLeScanner leScanner;

    /**
     * BLE scan settings configuration.
     */
    @VisibleForTesting
    protected ScanSettings scanSettings;

    /**
     * Whether a scan under request is running or not.
     */
    @VisibleForTesting
    protected boolean scanning;

    private ScanEventListener errorHandler;

    /**
     * Devices found in a scan.
     */
    @VisibleForTesting
    protected Set<BleDevice> scanResults;

    /**
     * Create a new scanner object.
     *
     * @param callbackRegistry to be linked to the scanner callback.
     * @param errorHandler     to be fed with occurred errors.
     */
    public BleScanner(ScanCallbackDelegate callbackRegistry, ScanEventListener errorHandler)
    {
        this.callbackRegistry = callbackRegistry;
        // Filled by both scan callbacks and emptied by getScanResults and startScan; a device
        // found again with the same address and RSSI is kept once.
        scanResults = new HashSet<BleDevice>();
        this.errorHandler = errorHandler;

        this.callbackRegistry.setCallback(new ScanCallback()
        {
            @Override
            public void onBatchScanResults(List<ScanResult> results)
            {
                // Batched results come in when the platform delays reporting; each one is added
                // the same way as a single result.
                for (ScanResult result : results)
                {
                    scanResults.add(new BleDevice(result.getDevice().getAddress(),
                            result.getRssi()));
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                scanResults.add(new BleDevice(result.getDevice().getAddress(),
                        result.getRssi()));
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                // A failure because a scan is already running leaves that scan active, so it is
                // neither reported nor allowed to clear the scanning flag.
                if (errorCode != SCAN_FAILED_ALREADY_STARTED)
                {
                    errorHandler.handleEvent(ServiceError.systemServiceError(7));
                    scanning = false;
                }
            }
        });
    }

    /**
     * Initializes required objects for scanning.
     */
    public void initialize()
    {
        BluetoothManager bluetoothManager = (BluetoothManager) CoreContext.getContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null)
        {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Also true when the system has no Bluetooth service, since the adapter is then never
        // assigned.
        if (bluetoothAdapter == null)
        {
            Logger.log(CoreContext.getContext(), TAG, "Setup failed. Bluetooth not supported");
            return;
        }

        // Low power mode trades detection latency for battery use.
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build();

        // Can still be null while Bluetooth is off; startScan tries to fetch it again.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * Starts a BLE scan.
     *
     * @return <code>true</code> if the scan starts successfully, <code>false</code> otherwise.
     */
    public boolean startScan()
    {
        // Only one scan runs at a time; a second call fails without reporting an error.
        if (scanning)
        {
            return false;
        }

        if (leScanner == null)
        {
            if (bluetoothAdapter != null)
            {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            else
            {
                errorHandler.handleEvent(ServiceError.systemServiceError(7));
                return false;
            }
        }

        if (isScanAvailable())
        {
            // Results from an earlier scan are dropped so a new scan starts empty.
            scanResults.clear();
            scanning = true;
            // An empty filter list matches every advertising device.
            leScanner.startScan(new ArrayList<ScanFilter>(), scanSettings, callbackRegistry);

            return true;
        }
        else
        {
            errorHandler.handleEvent(ServiceError.systemServiceError(7));
            return false;
        }
    }

    /**
     * Stops a BLE scan.
     */
    public void stopScan()
    {
        if (scanning)
        {
            // When Bluetooth has been turned off meanwhile, stopScan is skipped but the flag is
            // still cleared.
            if (isScanAvailable())
            {
                leScanner.stopScan(callbackRegistry);
            }

            scanning = false;
        }
    }

    /**
     * Get all devices found in the last scan since a call to {@link #startScan()} has been
     * performed.
     *
     * @return the set of devices discovered in the scan.
     */
    public Set<BleDevice> getScanResults()
    {
        // Returns a snapshot and empties the set, so every device is handed out once per
        // collection.
        Set<BleDevice> copy = new HashSet<BleDevice>(scanResults);
        scanResults.clear();
        return copy;
    }

    private boolean isScanAvailable()
    {
        // The enabled check and the STATE_ON check are both required before the scanner is used.
        return (bluetoothAdapter != null) && (leScanner != null) && bluetoothAdapter.isEnabled() &&
                bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }
}
