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

    public RangeConfig(@NonNull ValueRange config)
    {
        this.minValue = config.getMin();
        this.maxValue = config.getMax();
    }

    public ValueRange toRange()
    {
        return ValueRange.of(minValue, maxValue);
    }

}
