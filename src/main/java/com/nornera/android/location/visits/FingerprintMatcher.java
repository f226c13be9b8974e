package com.nornera.android.location.visits;

import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Tells by one kind of data (the fix, the Wi-Fi scan) whether two location samples were taken at
 * the same place.
 */
public abstract class FingerprintMatcher
{
    private final String type;

    /**
     * The constructor is private, so the only matchers are the ones fromConfig builds.
     */
    private FingerprintMatcher(String type)
    {
        this.type = type;
    }

    /**
     * 1 when both samples were taken at the same place, 2 when not, 0 when one of them lacks the
     * matcher's data.
     */
    abstract int compare(LocationSample known, LocationSample sample);

    /**
     * Matches the sample with the known samples of an environment, newest first. For each known
     * sample a mismatch of any matcher wins over a match, and a match over no answer; the first
     * known sample matched gives the result, and when none is, the newest one does.
     */
    public static MatcherResult match(Set<FingerprintMatcher> matchers, Deque<LocationSample> environment, LocationSample sample)
    {
        MatcherResult newest = null;
        // The iteration starts at the deque's tail, so the newest samples must be added last.
        for (Iterator<LocationSample> known = environment.descendingIterator(); known.hasNext(); )
        {
            LocationSample previous = known.next();
            // Starting from 0 under "none" means a sample that no matcher can judge keeps that
            // result.
            MatcherResult result = new MatcherResult("none", 0);
            for (FingerprintMatcher matcher : matchers)
            {
                int value = matcher.compare(previous, sample);
                // The highest value wins, so a mismatch (2) beats a match (1) and a match beats no
                // answer (0). Because the test is strictly greater, a tie keeps whichever matcher
                // came first in the set's unspecified order.
                if (value > result.getResult())
                {
                    result = new MatcherResult(matcher.type, value);
                }
            }
            result.setLastLocation(previous);
            if (result.isMatch())
            {
                return result;
            }
            // This keeps the first result, which is the newest, for when nothing matches. An empty
            // environment returns null.
            newest = newest != null ? newest : result;
        }
        return newest;
    }

    /**
     * The matchers the config enables: fixes at most its GPS distance apart, and Wi-Fi scans that
     * share at least its similarity of the access points seen in either.
     */
    static Set<FingerprintMatcher> fromConfig(VisitDetectionConfig config)
    {
        Set<FingerprintMatcher> matchers = new HashSet<>();
        if (config.isGpsMatcherEnabled())
        {
            final float distance = config.getGpsDistanceThreshold();
            matchers.add(new FingerprintMatcher("gps")
            {
                @Override
                int compare(LocationSample known, LocationSample sample)
                {
                    if (known.getLocationData() == null || sample.getLocationData() == null)
                    {
                        return 0;
                    }
                    // Location.distanceTo gives metres, so the threshold is in metres, and a fix
                    // exactly at the threshold still matches.
                    return LocationData.toLocation(known.getLocationData())
                            .distanceTo(LocationData.toLocation(sample.getLocationData())) <= distance ? 1 : 2;
                }
            });
        }
        if (config.isWifiMatcherEnabled())
        {
            final float similarity = config.getWifiSimilarityThreshold();
            matchers.add(new FingerprintMatcher("wifi")
            {
                @Override
                int compare(LocationSample known, LocationSample sample)
                {
                    // common starts as the known sample's BSSIDs and is cut down to the shared
                    // ones.
                    Set<String> common = bssids(known.getWifiScan());
                    Set<String> seen = bssids(sample.getWifiScan());
                    // A missing or empty scan on either side gives no answer rather than a
                    // mismatch.
                    if (common.isEmpty() || seen.isEmpty())
                    {
                        return 0;
                    }
                    // The union is |A| + |B| − |A∩B|. For example, 4 and 6 access points sharing 3
                    // give a union of 7, and since 3 ≥ 0.4 × 7 = 2.8, they match.
                    int union = common.size() + seen.size();
                    common.retainAll(seen);
                    union -= common.size();
                    // Multiplying the union instead of dividing by it avoids a division, and the
                    // union is never 0 here.
                    return common.size() >= similarity * union ? 1 : 2;
                }
            });
        }
        return matchers;
    }

    private static Set<String> bssids(WifiScanEvent scan)
    {
        // A BSSID seen twice in one scan counts once.
        Set<String> bssids = new HashSet<>();
        if (scan != null)
        {
            for (WifiScanEntry accessPoint : scan.getScanResults())
            {
                bssids.add(accessPoint.getBssid());
            }
        }
        return bssids;
    }
}
