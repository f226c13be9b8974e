package com.nornera.android.location.visits;

import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;

/**
 * One GSM (network type 1), LTE (2) or WCDMA (3) cell the phone sees: its id, area code, country
 * and network codes, and its signal strength in dBm.
 */
public class MobileNetworkInfo
{

    /**
     * Fields are set once in the constructor, so a cell never changes after it is built.
     */
    private final int networkType;
    private final int cellId;
    private final int areaCode;
    private final int mcc;
    private final int mnc;
    private final int signalStrength;

    public MobileNetworkInfo(CellInfoGsm cellInfo)
    {
        // GSM cells give cid and lac as id and area code.
        this(1, cellInfo.getCellIdentity().getCid(), cellInfo.getCellIdentity().getLac(),
                cellInfo.getCellIdentity().getMcc(), cellInfo.getCellIdentity().getMnc(),
                cellInfo.getCellSignalStrength().getDbm());
    }

    public MobileNetworkInfo(CellInfoLte cellInfo)
    {
        // LTE cells give ci and tac as id and area code.
        this(2, cellInfo.getCellIdentity().getCi(), cellInfo.getCellIdentity().getTac(),
                cellInfo.getCellIdentity().getMcc(), cellInfo.getCellIdentity().getMnc(),
                cellInfo.getCellSignalStrength().getDbm());
    }

    public MobileNetworkInfo(CellInfoWcdma cellInfo)
    {
        this(3, cellInfo.getCellIdentity().getCid(), cellInfo.getCellIdentity().getLac(),
                cellInfo.getCellIdentity().getMcc(), cellInfo.getCellIdentity().getMnc(),
                cellInfo.getCellSignalStrength().getDbm());
    }

    /**
     * Takes raw values without checking them, so a cell rebuilt from JSON can be invalid; isValid
     * decides whether it counts.
     */
    MobileNetworkInfo(int networkType, int cellId, int areaCode, int mcc, int mnc, int signalStrength)
    {
        this.networkType = networkType;
        this.cellId = cellId;
        this.areaCode = areaCode;
        this.mcc = mcc;
        this.mnc = mnc;
        this.signalStrength = signalStrength;
    }

    /**
     * A cell counts only with a known id and area code; the phone reports neighbouring cells
     * without them (as Integer.MAX_VALUE, or -1 on old systems).
     */
    public boolean isValid()
    {
        return isKnown(cellId) && isKnown(areaCode);
    }

    private static boolean isKnown(int value)
    {
        // Zero counts as a known value.
        return value >= 0 && value != Integer.MAX_VALUE;
    }

    public int getNetworkType()
    {
        return networkType;
    }

    public int getCellId()
    {
        return cellId;
    }

    public int getAreaCode()
    {
        return areaCode;
    }

    public int getMcc()
    {
        return mcc;
    }

    public int getMnc()
    {
        return mnc;
    }

    public int getSignalStrength()
    {
        return signalStrength;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MobileNetworkInfo that = (MobileNetworkInfo) o;

        // Signal strength takes part, so the same cell seen at two strengths makes two unequal
        // objects, and two entries in a set.
        return networkType == that.networkType && cellId == that.cellId && areaCode == that.areaCode
                && mcc == that.mcc && mnc == that.mnc && signalStrength == that.signalStrength;
    }

    @Override
    public int hashCode()
    {
        // Hashes the same six fields as equals, so equal cells share a hash; overflow only wraps.
        int result = networkType;
        result = 31 * result + cellId;
        result = 31 * result + areaCode;
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        return 31 * result + signalStrength;
    }
}
