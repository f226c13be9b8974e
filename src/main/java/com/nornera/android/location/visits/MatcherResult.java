package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * Container class to represent a match request result.
 */
public class MatcherResult {

    /**
     * Result values: 1 match, 2 mismatch, 0 unknown; resultName maps anything else to "unknown"
     * too.
     */
    private String type;
    private int result;
    private Set<MatchAttribute> extras;

    private LocationSample lastLocation;

    public MatcherResult(String type, int result) {
        this.type = type;
        this.result = result;
        this.extras = new HashSet<>();
    }

    public MatcherResult(String type, int result, @NonNull Set<MatchAttribute> extras) {
        this.type = type;
        this.result = result;
        // Keeps the given set itself, so later changes by the caller show in toMetadata and
        // equals.
        this.extras = extras;
    }

    /**
     * Verifies if the match result represents a match.
     *
     * @return the evaluation of the match result
     */
    public boolean isMatch() {
        return result == 1;
    }

    /**
     * Verifies if the match result represents a mismatch.
     *
     * @return the evaluation of the match result
     */
    public boolean isMismatch() {
        return result == 2;
    }

    /**
     * Verifies if the match result does not contradict a match: a match or an unknown result.
     *
     * @return the evaluation of the match result
     */
    public boolean isConsistent() {
        return result != 2;
    }

    /**
     * Verifies if the match result represents an unknown result.
     *
     * @return the evaluation of the match result
     */
    public boolean isUnknown() {
        return result == 0;
    }

    /**
     * Gets the name of the matcher that generated the result
     *
     * @return the name of the matcher
     */
    public String getMatcherType() {
        return type;
    }

    /**
     * Gets the raw match result
     *
     * @return the integer result of the match
     */
    public int getResult() {
        return result;
    }

    /**
     * Returns the match result represented as a {@link Set} of {@link MatchAttribute}.
     *
     * @return the match result
     */
    public Set<MatchAttribute> toMetadata() {
        Set<MatchAttribute> metadata = new HashSet<>();
        metadata.add(new MatchAttribute("matcher_type", type));
        metadata.add(new MatchAttribute("result", resultName(result)));
        // Extras are added after the fixed entries; being a set, an extra equal to one of them
        // does not add a second copy.
        metadata.addAll(extras);

        return metadata;
    }

    /**
     * The extra attributes the matcher gave, without the matcher type and result.
     */
    public Set<MatchAttribute> getAttributes() {
        return extras;
    }

    public LocationSample getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(LocationSample lastLocation) {
        this.lastLocation = lastLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MatcherResult that = (MatcherResult) o;

        if (result != that.result) {
            return false;
        }
        if (type != null ? !type.equals(that.type) : that.type != null) {
            return false;
        }
        if (extras != null ? !extras.equals(that.extras) : that.extras != null) {
            return false;
        }
        return lastLocation != null ? lastLocation.equals(that.lastLocation) : that.lastLocation == null;
    }

    @Override
    public int hashCode() {
        int hash = type != null ? type.hashCode() : 0;
        hash = 31 * hash + result;
        hash = 31 * hash + (extras != null ? extras.hashCode() : 0);
        hash = 31 * hash + (lastLocation != null ? lastLocation.hashCode() : 0);
        return hash;
    }

    @NonNull
    @Override
    public String toString() {
        return "MatcherResult{" +
                "type='" + type + '\'' +
                ", result=" + result +
                ", extras=" + extras +
                ", lastLocation=" + lastLocation +
                '}';
    }

    /**
     * Any value other than 1 or 2, including negatives, yields "unknown".
     */
    public static String resultName(int result) {
        switch (result) {
            case 1:
                return "match";

            case 2:
                return "mismatch";

            default:
                return "unknown";
        }
    }
}
