package com.nornera.android.location.visits;

import android.net.wifi.WifiInfo;

/**
 * The Wi-Fi access point the phone is connected to: its BSSID, SSID (without Android's quotes),
 * signal strength in dBm, frequency in MHz and link speed in Mbps.
 */
public class WifiConnection
{

    /**
     * Kept as captured when the object is built; later changes to the connection are not
     * reflected.
     */
    private final String bssid;
    private final String ssid;
    private final int rssi;
    private final int frequency;
    private final int linkSpeed;

    private WifiConnection(String bssid, String ssid, int rssi, int frequency, int linkSpeed)
    {
        this.bssid = bssid;
        this.ssid = ssid;
        this.rssi = rssi;
        this.frequency = frequency;
        this.linkSpeed = linkSpeed;
    }

    /**
     * Copies the values the WifiInfo holds at the time of the call.
     */
    public static WifiConnection fromWifiInfo(WifiInfo wifiInfo)
    {
        String ssid = wifiInfo.getSSID();
        // Strips the quotes only when both ends carry one, so "home" in quotes becomes home. A
        // null SSID stays null, and a lone quote mark is kept, since cutting it would throw.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
        {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return new WifiConnection(wifiInfo.getBSSID(), ssid, wifiInfo.getRssi(), wifiInfo.getFrequency(),
                wifiInfo.getLinkSpeed());
    }

    public String getBssid()
    {
        return bssid;
    }

    public String getSsid()
    {
        return ssid;
    }

    public int getRssi()
    {
        return rssi;
    }

    public int getFrequency()
    {
        return frequency;
    }

    public int getLinkSpeed()
    {
        return linkSpeed;
    }
}
