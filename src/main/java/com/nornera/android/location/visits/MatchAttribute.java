package com.nornera.android.location.visits;

/**
 * One key and value of the metadata that goes with a report.
 */
public class MatchAttribute {

    private final String key;
    private final String value;

    public MatchAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MatchAttribute that = (MatchAttribute) o;
        // Both fields are compared null-safely, e.g. two attributes with null keys are equal when
        // their values are equal.
        return (key != null ? key.equals(that.key) : that.key == null)
                && (value != null ? value.equals(that.value) : that.value == null);
    }

    @Override
    public int hashCode() {
        // This matches equals. For example, null key and null value give 0, and key "a" with null
        // value gives 31 * 97 = 3007.
        return 31 * (key != null ? key.hashCode() : 0) + (value != null ? value.hashCode() : 0);
    }
}
