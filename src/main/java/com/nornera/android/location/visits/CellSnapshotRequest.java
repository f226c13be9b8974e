package com.nornera.android.location.visits;

/**
 * The phone's connection as {@link NetworkInfo} sees it: the type (2 Wi-Fi, 3 mobile, 1 any other
 * or none), the state (the ordinal of android.net.NetworkInfo.State) and, for mobile, the SIM
 * operator.
 */
public class CellSnapshotRequest
{

    private final int type;
    private final int state;
    private final String operator;

    /**
     * state is an enum ordinal, so its meaning follows the order of android.net.NetworkInfo.State.
     * Only mobile requests use the operator.
     */
    public CellSnapshotRequest(int type, int state, String operator)
    {
        this.type = type;
        this.state = state;
        this.operator = operator;
    }

    public int getType()
    {
        return type;
    }

    public int getState()
    {
        return state;
    }

    public String getOperator()
    {
        return operator;
    }
}
