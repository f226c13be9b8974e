/*
 * Base for stored configuration that records a last-update time under lst_up_ts. The constructor
 * first sets every value to its default through resetValues and then restores from the context, so
 * stored values overwrite the defaults.
 */
package com.nornera.android.core.private_;

import android.content.Context;

import com.nornera.android.core.log.Logger;

public abstract class TimedConfig extends PersistentStore {

    public static final String logTag = Logger.getTag(TimedConfig.class);

    private static final long serialId = -7908965762669227298L;

    private static final boolean persistent = true;

    @JsonConfig.JsonKey(key = "lst_up_ts")
    public long lastUpdateTime;

    public TimedConfig(Context context, int version) {
        super(version, persistent);
        resetValues();
        restore(context);
    }

    public abstract void resetValues();

    @Override
    public boolean clear(Context context) {
        // lastUpdateTime is zeroed and values are reset only when the parent clear reports
        // success; on failure the in-memory values stay.
        boolean result = super.clear(context);
        if (result) {
            lastUpdateTime = 0L;
            resetValues();
        }
        return result;
    }

}
