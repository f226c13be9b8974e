package com.nornera.android.location.visits;

import android.content.Context;

import com.nornera.android.core.private_.Preferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the monitored activity transitions across restarts, as "activity:transition" pairs.
 */
public class ScanTracker
{
    private final Preferences.Editor preferences;

    public ScanTracker(Context context)
    {
        preferences = Preferences.with(context).open("com.nornera.android.location.visits.ScanTracker");
    }

    public Set<ActivityTransition> load()
    {
        Set<ActivityTransition> targets = new HashSet<>();
        // A missing or empty value gives an empty set.
        String saved = preferences.getString("targets");
        if (saved != null && !saved.isEmpty())
        {
            for (String target : saved.split(","))
            {
                // Each pair must be two integers around a colon; a malformed one throws
                // NumberFormatException or ArrayIndexOutOfBoundsException, and the whole load
                // fails.
                String[] parts = target.split(":");
                targets.add(new ActivityTransition(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
            }
        }
        return targets;
    }

    public void save(Set<ActivityTransition> targets)
    {
        // E.g. activity 7 with transition 0 and activity 8 with transition 1 save as "7:0,8:1", in
        // the set's order. An empty set saves "", which loads back as empty.
        StringBuilder saved = new StringBuilder();
        for (ActivityTransition target : targets)
        {
            if (saved.length() > 0)
                saved.append(',');
            saved.append(target.getActivityType()).append(':').append(target.getTransitionType());
        }
        preferences.putString("targets", saved.toString()).apply();
    }
}
