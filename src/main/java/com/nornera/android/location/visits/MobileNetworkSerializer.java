package com.nornera.android.location.visits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializer that converts a {@link MobileNetworkInfo} to its respective
 * dictionary format.
 */
public class MobileNetworkSerializer
{

    /**
     * Converts a {@link MobileNetworkInfo} to a dictionary.
     *
     * @param cell A cell to be serialized.
     * @return A dictionary representing the cell data.
     */
    public static Map<String, Serializable> cellToMap(MobileNetworkInfo cell)
    {
        Map<String, Serializable> map = new HashMap<>();

        map.put("cell_id", cell.getCellId());
        map.put("area_code", cell.getAreaCode());
        map.put("signal_strength", cell.getSignalStrength());
        map.put("mnc", cell.getMnc());
        map.put("mcc", cell.getMcc());

        // Types other than 1, 2 and 3 leave out the network_type key rather than writing a
        // default.
        switch (cell.getNetworkType())
        {
            case 1:
                map.put("network_type", "gsm");
                break;
            case 2:
                map.put("network_type", "lte");
                break;
            case 3:
                map.put("network_type", "wcdma");
                break;
            default:
                break;
        }

        return map;
    }

    /**
     * Serializes an entire set of cells into a dictionary.
     *
     * @param cells The set of cells to be serialized.
     * @return A dictionary with the cells data.
     */
    public static Map<String, Serializable> cellsToMap(Collection<MobileNetworkInfo> cells)
    {
        Map<String, Serializable> map = new HashMap<>();
        // Cells keep the iteration order of the collection; an empty collection still writes an
        // empty list.
        ArrayList<Map<String, Serializable>> list = new ArrayList<>(cells.size());
        for (MobileNetworkInfo cell : cells)
        {
            list.add(cellToMap(cell));
        }
        // Everything goes under one key so the result can be merged into a larger map.
        map.put("mobile_network_info", list);
        return map;
    }

}
