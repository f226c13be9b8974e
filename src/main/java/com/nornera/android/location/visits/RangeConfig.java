package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.JsonConfig;
import com.nornera.android.core.private_.JsonConfig.JsonKey;
import com.nornera.android.core.private_.Range;

public class RangeConfig extends JsonConfig
{
    @JsonKey(key = "min")
    private int minValue;

    @JsonKey(key = "max")
    private int maxValue;

    public RangeConfig()
    {
    }

    public RangeConfig(@NonNull Range config)
    {
        this.minValue = config.getMin();
        this.maxValue = config.getMax();
    }

    public Range toRange()
    {
        return Range.of(minValue, maxValue);
    }

}
