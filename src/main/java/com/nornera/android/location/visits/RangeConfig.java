/*
 * Stores a ValueRange's bounds as JSON ints under "min" and "max" and rebuilds the range with
 * ValueRange.of; the empty constructor leaves both bounds at 0.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;
import com.nornera.android.core.private_.ValueRange;

public class RangeConfig extends JsonConfig
{
    @JsonKey(key = "min")
    private int minValue;

    @JsonKey(key = "max")
    private int maxValue;

    public RangeConfig()
    {
    }

    public RangeConfig(@NonNull ValueRange range)
    {
        this.minValue = range.getMin();
        this.maxValue = range.getMax();
    }

    public ValueRange toRange()
    {
        return ValueRange.of(minValue, maxValue);
    }

}
