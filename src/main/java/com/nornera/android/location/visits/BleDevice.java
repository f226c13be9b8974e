package com.nornera.android.location.visits;

/**
 * A Bluetooth LE device seen in a scan: its address and signal strength in dBm. Two devices with
 * the same address and strength are equal.
 */
public class BleDevice
{

    private final String address;
    private final int rssi;

    public BleDevice(String address, int rssi)
    {
        this.address = address;
        this.rssi = rssi;
    }

    public String getAddress()
    {
        return address;
    }

    public int getRssi()
    {
        return rssi;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BleDevice that = (BleDevice) o;

        // Two null addresses count as equal, so devices without an address can still be compared.
        return rssi == that.rssi && (address != null ? address.equals(that.address) : that.address == null);
    }

    @Override
    public int hashCode()
    {
        // This matches equals: a null address hashes as 0, so (null, -60) gives -60.
        return 31 * (address != null ? address.hashCode() : 0) + rssi;
    }
}
