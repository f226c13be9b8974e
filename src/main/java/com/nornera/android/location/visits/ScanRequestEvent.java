package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

import java.util.Set;

/**
 * Asks VisitService to start (type 1) or stop (type 2) monitoring the given activity transitions;
 * the transitions that come back, and errors, go to the listener.
 */
public class ScanRequestEvent implements Event
{
    /**
     * Stored as given, with no check that it is 1 or 2.
     */
    private final int type;
    private final Set<ActivityTransition> targets;
    private final ListenerAdapter<ScanEvent> listener;

    /**
     * The set is kept by reference, so changes to it after build show in the event.
     */
    private ScanRequestEvent(Builder builder)
    {
        type = builder.type;
        targets = builder.targets;
        listener = builder.listener;
    }

    public int getType()
    {
        return type;
    }

    public Set<ActivityTransition> getTargets()
    {
        return targets;
    }

    public ListenerAdapter<ScanEvent> getListener()
    {
        return listener;
    }

    public static class Builder
    {
        private final int type;
        private Set<ActivityTransition> targets;
        private ListenerAdapter<ScanEvent> listener;

        /**
         * Only the type is required; targets and listener stay null unless set.
         */
        public Builder(int type)
        {
            this.type = type;
        }

        public Builder setActivityTypes(Set<ActivityTransition> targets)
        {
            this.targets = targets;
            return this;
        }

        public Builder setListener(ListenerAdapter<ScanEvent> listener)
        {
            this.listener = listener;
            return this;
        }

        public ScanRequestEvent build()
        {
            return new ScanRequestEvent(this);
        }
    }
}
