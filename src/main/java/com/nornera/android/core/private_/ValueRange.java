package com.nornera.android.core.private_;

/**
 * Closed range of ints: both ends are included.
 */
public final class ValueRange {

    private final int min;

    private final int max;

    private ValueRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Nothing checks min against max. With min above max, contains is false for every value.
     */
    public static ValueRange of(int min, int max) {
        return new ValueRange(min, max);
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public boolean contains(int value) {
        return value >= min && value <= max;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValueRange)) return false;
        ValueRange that = (ValueRange) o;
        return min == that.min && max == that.max;
    }

    @Override
    public int hashCode() {
        // Equal ranges give equal hashes, since both ends feed the hash.
        return 31 * min + max;
    }

    @Override
    public String toString() {
        return "ValueRange{" + min + ".." + max + '}';
    }
}
