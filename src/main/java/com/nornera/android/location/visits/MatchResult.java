package com.nornera.android.location.visits;

import java.util.Collections;
import java.util.Set;

/**
 * What matching a location sample gave: the moving state (1 pending, 2 stationary, 3 noise), the
 * start of a stay that has just been confirmed, the sample it was last compared with and the
 * matchers' attributes.
 */
public class MatchResult
{
    /**
     * Any int is accepted. Nothing limits it to the three codes in the class comment.
     */
    private final int type;
    /**
     * This is boxed so that null can mean no stay was just confirmed.
     */
    private final Long startTime;
    private final LocationSample lastLocation;
    private final Set<MatchAttribute> attributes;

    private MatchResult(MatchResultBuilder builder)
    {
        this.type = builder.type;
        this.startTime = builder.startTime;
        this.lastLocation = builder.lastLocation;
        // A null set becomes an immutable empty set, so getAttributes() never returns null. A set
        // that was given is kept as is, not copied, so later changes to it show through.
        this.attributes = builder.attributes != null ? builder.attributes : Collections.<MatchAttribute>emptySet();
    }

    public int getType()
    {
        return type;
    }

    /**
     * The time of the first sample of the stay, set only when the stay has just been confirmed.
     */
    public Long getStartTime()
    {
        return startTime;
    }

    /**
     * The sample the new one was last compared with, or null when there was none.
     */
    public LocationSample getLastLocation()
    {
        return lastLocation;
    }

    public Set<MatchAttribute> getAttributes()
    {
        return attributes;
    }

    public static class MatchResultBuilder
    {
        private final int type;
        private boolean removeEnvironment;
        private boolean exitConfirmed;
        private Long arrivalTime;
        private Long startTime;
        private LocationSample lastLocation;
        private Set<MatchAttribute> attributes;

        /**
         * type is the only value required; everything else defaults to false or null.
         */
        public MatchResultBuilder(int type)
        {
            this.type = type;
        }

        public MatchResultBuilder setRemoveEnvironment(boolean removeEnvironment)
        {
            this.removeEnvironment = removeEnvironment;
            return this;
        }

        public MatchResultBuilder setExitConfirmed(boolean exitConfirmed)
        {
            this.exitConfirmed = exitConfirmed;
            return this;
        }

        public MatchResultBuilder setArrivalTime(Long arrivalTime)
        {
            this.arrivalTime = arrivalTime;
            return this;
        }

        public MatchResultBuilder setStartTime(Long startTime)
        {
            this.startTime = startTime;
            return this;
        }

        public MatchResultBuilder setLastLocation(LocationSample lastLocation)
        {
            this.lastLocation = lastLocation;
            return this;
        }

        public MatchResultBuilder setAttributes(Set<MatchAttribute> attributes)
        {
            this.attributes = attributes;
            return this;
        }

        public MatchResult build()
        {
            return new MatchResult(this);
        }
    }
}
