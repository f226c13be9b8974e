package com.nornera.android.location.visits;

import android.net.wifi.ScanResult;
import android.os.SystemClock;

import com.nornera.android.core.util.Validator;

/**
 * One Wi-Fi access point seen in a scan: BSSID, SSID, level in dBm, frequency in MHz, the time it
 * was seen (wall-clock milliseconds, null when unknown), venue name, whether the phone is connected
 * to it, whether it asks for authentication, channel width and whether it answers Wi-Fi RTT.
 */
public class WifiScanEntry
{

    private final String bssid;
    private final String ssid;
    private final int level;
    private final int frequency;
    private final Long timestamp;
    private final String venueName;
    private final boolean connected;
    private final boolean authenticated;
    private final String channelWidth;
    private final Boolean wifiRttResponder;

    private WifiScanEntry(Builder builder)
    {
        bssid = builder.bssid;
        ssid = builder.ssid;
        level = builder.level;
        frequency = builder.frequency;
        timestamp = builder.timestamp;
        venueName = builder.venueName;
        connected = builder.connected;
        authenticated = builder.authenticated;
        channelWidth = builder.channelWidth;
        wifiRttResponder = builder.wifiRttResponder;
    }

    /**
     * The scan's time (microseconds since boot) is turned into wall-clock milliseconds.
     */
    public static WifiScanEntry fromScanResult(ScanResult result, boolean connected)
    {
        // Venue name, channel width and RTT responder are read only from Android 23 up and left
        // null below it.
        boolean api23 = Validator.isAboveOrEqualsAndroid23();
        String capabilities = result.capabilities;
        // Unset fields on the Builder keep their defaults, so every field is set here.
        return new Builder()
                .setBssid(result.BSSID)
                .setSsid(result.SSID)
                .setLevel(result.level)
                .setFrequency(result.frequency)
                .setTimestamp(Validator.isAboveOrEqualsAndroid17() ? System.currentTimeMillis()
                        - SystemClock.elapsedRealtime() + result.timestamp / 1000 : null)
                .setVenueName(api23 && result.venueName != null ? result.venueName.toString() : null)
                .setConnected(connected)
                .setAuthenticated(capabilities != null && capabilities.matches(".*(WEP|PSK|EAP|SAE).*"))
                .setChannelWidth(api23 ? String.valueOf(result.channelWidth) : null)
                .setWifiRttResponder(api23 ? result.is80211mcResponder() : null)
                .build();
    }

    public String getBssid()
    {
        return bssid;
    }

    public String getSsid()
    {
        return ssid;
    }

    public int getLevel()
    {
        return level;
    }

    public int getFrequency()
    {
        return frequency;
    }

    /**
     * False both below Android 17 and for entries built without a timestamp.
     */
    public boolean hasTimestamp()
    {
        return timestamp != null;
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public String getVenueName()
    {
        return venueName;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isAuthenticated()
    {
        return authenticated;
    }

    public String getChannelWidth()
    {
        return channelWidth;
    }

    /**
     * Null means unknown, below Android 23, not "no".
     */
    public Boolean isWifiRttResponder()
    {
        return wifiRttResponder;
    }

    /**
     * Nothing is checked in build(). Fields never set stay null, 0 or false.
     */
    public static class Builder
    {
        private String bssid;
        private String ssid;
        private int level;
        private int frequency;
        private Long timestamp;
        private String venueName;
        private boolean connected;
        private boolean authenticated;
        private String channelWidth;
        private Boolean wifiRttResponder;

        public Builder setBssid(String bssid)
        {
            this.bssid = bssid;
            return this;
        }

        public Builder setSsid(String ssid)
        {
            this.ssid = ssid;
            return this;
        }

        public Builder setLevel(int level)
        {
            this.level = level;
            return this;
        }

        public Builder setFrequency(int frequency)
        {
            this.frequency = frequency;
            return this;
        }

        public Builder setTimestamp(Long timestamp)
        {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setVenueName(String venueName)
        {
            this.venueName = venueName;
            return this;
        }

        public Builder setConnected(boolean connected)
        {
            this.connected = connected;
            return this;
        }

        public Builder setAuthenticated(boolean authenticated)
        {
            this.authenticated = authenticated;
            return this;
        }

        public Builder setChannelWidth(String channelWidth)
        {
            this.channelWidth = channelWidth;
            return this;
        }

        public Builder setWifiRttResponder(Boolean wifiRttResponder)
        {
            this.wifiRttResponder = wifiRttResponder;
            return this;
        }

        public WifiScanEntry build()
        {
            return new WifiScanEntry(this);
        }
    }
}
