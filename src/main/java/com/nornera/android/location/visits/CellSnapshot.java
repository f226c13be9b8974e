package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;
import com.nornera.android.core.util.MapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's connection at one time: the type and state of a {@link CellSnapshotRequest}, with
 * the Wi-Fi name and strength for Wi-Fi (type 2), or the SIM operator and the carrier names for
 * mobile (type 3). A snapshot made without consent keeps only the type, with state 5 for type 1
 * and 7 for the others; an empty one has type and state 0.
 */
public class CellSnapshot implements Event
{

    private int type;
    private int state;
    private String ssid;
    private int signalStrength;
    private String operator;
    private List<String> carriers;
    private long timestamp;

    /**
     * Every other field stays null or 0, which is how an empty or consent-less snapshot looks.
     */
    public static CellSnapshot create(int type, int state)
    {
        CellSnapshot snapshot = new CellSnapshot();
        snapshot.type = type;
        snapshot.state = state;
        return snapshot;
    }

    public static CellSnapshot forWifi(int state, String ssid, int signalStrength)
    {
        // Type 2 is Wi-Fi, as in CellSnapshotRequest.
        CellSnapshot snapshot = create(2, state);
        snapshot.ssid = ssid;
        snapshot.signalStrength = signalStrength;
        return snapshot;
    }

    public static CellSnapshot forMobile(int state, String operator, List<String> carriers)
    {
        // Type 3 is mobile, as in CellSnapshotRequest.
        CellSnapshot snapshot = create(3, state);
        snapshot.operator = operator;
        // The list is kept by reference, so changing it later also changes this snapshot and its
        // comparisons.
        snapshot.carriers = carriers;
        return snapshot;
    }

    public int getType()
    {
        return type;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * True when the other snapshot holds the same connection; the time is not compared, and null
     * is never the same.
     */
    public boolean isSameAs(CellSnapshot other)
    {
        // The carrier lists are compared with List.equals, so the same carriers in another order
        // are a different snapshot.
        return other != null && type == other.type && state == other.state
                && signalStrength == other.signalStrength && same(ssid, other.ssid)
                && same(operator, other.operator) && same(carriers, other.carriers);
    }

    /**
     * The snapshot as a report: type, state and time, and the fields it holds.
     */
    public Map<String, Serializable> toMap()
    {
        Map<String, Serializable> map = new HashMap<>();
        map.put("connection_type", type);
        map.put("connection_state", state);
        map.put("ts", timestamp);
        // The strength is reported only with an SSID, since mobile snapshots leave it at 0.
        if (ssid != null)
        {
            map.put("ssid", ssid);
            map.put("signal_strength", signalStrength);
        }
        MapUtils.put(map, "operator", operator);
        // The list is copied into an ArrayList because the map holds Serializable values and List
        // is not one.
        MapUtils.put(map, "carriers", carriers != null ? new ArrayList<>(carriers) : null);
        return map;
    }

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }
}
