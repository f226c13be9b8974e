package com.nornera.android.location.visits;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;

/**
 * Keeps the recent locations and a pending location, and matches new incoming location
 * samples against them.
 */
public class LocationMatchTracker
{
    private static final String TAG = Logger.getTag(LocationMatchTracker.class);

    /**
     * The persistent storage of the tracker.
     */
    private VisitPreferences storage;

    /**
     * The recent locations seen by the tracker.
     */
    @VisibleForTesting
    Deque<LocationSample> recentLocations;

    /**
     * Location that has not been matched against the recent locations yet.
     */
    @VisibleForTesting
    LocationSample pendingLocation;

    /**
     * Stores the visit detection algorithm configuration.
     */
    private VisitDetectionConfig config;

    /**
     * Stores the matcher implementations.
     */
    @VisibleForTesting
    Set<FingerprintMatcher> matchers;

    /**
     * Whether the internal state has been initialized or not.
     */
    private boolean initialized;

    /**
     * Private constructor. Use {@link Builder} to instantiate instances.
     *
     * @param builder The builder used to create this object.
     */
    private LocationMatchTracker(Builder builder)
    {
        CoreContext.setContext(builder.context);
        this.storage = builder.storage;
        this.matchers = builder.matchers;
        this.config = builder.config;
        this.recentLocations = new ArrayDeque<LocationSample>();
        this.pendingLocation = null;
        this.initialized = false;
    }

    /**
     * Reloads the previous state from the persistent storage.
     */
    public void restoreState()
    {
        // Copies the stored collection into a fresh deque so later polls and clears never touch
        // the storage's own collection; called lazily by matchLocation and finishTracking on first
        // use when restoreState was not called directly.
        this.recentLocations = new ArrayDeque<LocationSample>(storage.getEnvironmentFingerprints());
        this.pendingLocation = storage.getNoisyFingerprint();
        this.initialized = true;
    }

    /**
     * Finishes the current tracking process, clearing the recent and pending locations.
     * <p/>
     * The arrival time of the result is the timestamp of the pending location, or null if there
     * was no pending location.
     *
     * @return The {@link MatchResult} of the finished tracking process.
     */
    @NonNull
    MatchResult finishTracking()
    {
        // As in matchLocation, a tracker built without restoreState first takes the stored state.
        if (!initialized)
        {
            restoreState();
        }

        // Read before the pending location is cleared below; null when there was nothing pending.
        Long arrivalTime = pendingLocation != null ? pendingLocation.getTimestamp() : null;

        // The pending location is taken as the last location when there is one, otherwise the
        // last of the recent locations.
        LocationSample lastLocation = pendingLocation != null ? pendingLocation : recentLocations.peekLast();

        // State is cleared and persisted before the result is built, so a later restore starts
        // from an empty tracker.
        recentLocations.clear();
        pendingLocation = null;
        persistState();
        return new MatchResult.MatchResultBuilder(1)
                .setRemoveEnvironment(true)
                .setExitConfirmed(false)
                .setArrivalTime(arrivalTime)
                .setLastLocation(lastLocation)
                .build();
    }

    /**
     * Matches the given location to a known environment.
     *
     * @param location     The new location to be matched against a known environment.
     * @param currentState The current state of the match.
     * @return The result of the matching process.
     */
    @NonNull
    MatchResult matchLocation(@NonNull LocationSample location, int currentState)
    {
        // Restoring on first use keeps a tracker built without restoreState from overwriting
        // stored state with an empty one at persistState.
        if (!initialized)
        {
            restoreState();
        }

        // Collects matcher diagnostics for the result; being a set, an attribute added twice with
        // equal content is kept once.
        Set<MatchAttribute> attributes = new HashSet<MatchAttribute>();

        // The timestamp of the pending location, if any, is used as the arrival time.
        Long arrivalTime = pendingLocation != null ? pendingLocation.getTimestamp() : null;

        MatchResult.MatchResultBuilder resultBuilder;
        LocationSample lastLocation = null;

        if (!recentLocations.isEmpty()) // There are recent locations for matching.
        {
            // Environment check against all recent locations; only when this fails does the
            // pending location get its own check.
            MatcherResult environmentCheckResult = FingerprintMatcher.match(matchers, recentLocations, location);
            addEnvironmentMatch(attributes, environmentCheckResult);
            if (environmentCheckResult.isMatch()) // It matches the recent locations
            {
                // Resolves the match using the environment check result.
                resultBuilder = resolveMatch(location, currentState);
                attributes.addAll(environmentCheckResult.getAttributes());
                lastLocation = environmentCheckResult.getLastLocation();
            }
            else // The current location does not match the recent locations.
            {
                if (pendingLocation != null) // There is a pending location to check the new location against
                {
                    // The pending location is wrapped as a one-element environment so the same
                    // matcher entry point can compare against it.
                    ArrayDeque<LocationSample> pendingEnvironment = new ArrayDeque<LocationSample>(Collections.singleton(pendingLocation));
                    MatcherResult noiseCheckResult = FingerprintMatcher.match(matchers, pendingEnvironment, location);
                    addNoiseMatch(attributes, noiseCheckResult);
                    attributes.addAll(noiseCheckResult.getAttributes());
                    lastLocation = noiseCheckResult.getLastLocation();

                    if (noiseCheckResult.isMatch()) // The current location matches the pending location.
                    {
                        // Resolves the match using the pending location. This may also update the recent locations and the pending location.
                        resultBuilder = resolvePending(location, currentState);
                    }
                    else if (noiseCheckResult.isConsistent())
                    {
                        // Discards the recent locations and holds the current location as the new pending location.
                        resultBuilder = holdCandidate(location, currentState);
                    }
                    else
                    {
                        // Holds the current location as the new pending location.
                        resultBuilder = holdPending(location, 3);
                    }
                }
                else // There is no pending location.
                {
                    // Attributes and last location come from the environment check here because no
                    // noise check ran.
                    attributes.addAll(environmentCheckResult.getAttributes());
                    lastLocation = environmentCheckResult.getLastLocation();
                    if (environmentCheckResult.isConsistent())
                    {
                        // A consistent but non-matching sample keeps type 1 only when already in
                        // state 1; any other state yields 3.
                        int type = currentState == 1 ? 1 : 3;
                        resultBuilder = holdPending(location, type);
                    }
                    else
                    {
                        resultBuilder = holdPending(location, 3);
                    }
                }
            }
        }
        else // There are no recent locations to match to.
        {
            if (pendingLocation != null) // There is a pending location to match the new location against.
            {
                ArrayDeque<LocationSample> pendingEnvironment = new ArrayDeque<LocationSample>(Collections.singleton(pendingLocation));
                MatcherResult noiseCheckResult = FingerprintMatcher.match(matchers, pendingEnvironment, location);
                addNoiseMatch(attributes, noiseCheckResult);
                attributes.addAll(noiseCheckResult.getAttributes());
                lastLocation = noiseCheckResult.getLastLocation();

                if (noiseCheckResult.isMatch())
                {
                    // Records the pending and current locations on the recent buffer and checks the time limit.
                    resultBuilder = recordAndCheck(location, currentState);
                }
                else if (noiseCheckResult.isConsistent())
                {
                    // Holds the current location as the new pending location.
                    resultBuilder = holdPending(location, 1);
                }
                else
                {
                    // Holds the current location as the new pending location.
                    resultBuilder = holdPending(location, 3);
                }
            }
            else // There was nothing to match.
            {
                // The current location becomes the pending location.
                resultBuilder = holdPending(location, 1);
            }
        }

        // Persists any update done to the recent and pending locations.
        persistState();

        return resultBuilder
                .setAttributes(attributes)
                .setArrivalTime(arrivalTime)
                .setLastLocation(lastLocation)
                .build();
    }

    /**
     * Adds the given location to the recent locations and resolves the match by checking the
     * time window of the recent locations.
     *
     * @param location The new location to be evaluated.
     * @return The result of the matching process based on the recent locations.
     */
    @NonNull
    private MatchResult.MatchResultBuilder resolveMatch(@NonNull LocationSample location, int currentState)
    {
        // Reports the recent count only when a pending location is about to be dropped by this
        // match.
        if (pendingLocation != null)
        {
            SdkRegistry.getStateTrackerInstance().reportRecentLocationsCount(recentLocations.size());
        }

        // Span of the existing recent locations, taken before the new sample is added and possibly
        // trims the deque; trimming keeps the first entry, so peekFirst is the same afterwards.
        boolean timeLimitExceeded = TimeWindowChecker.isOutsideTimeWindow(recentLocations.peekFirst(), recentLocations.peekLast(), config.getRelevantTime());
        addToHistory(location);
        // A match against the environment discards the pending location.
        pendingLocation = null;

        // Already in state 2, or the stored span already exceeds the relevant time: stay in 2
        // without a start time or exit flag.
        if (currentState == 2 || timeLimitExceeded)
        {
            return new MatchResult.MatchResultBuilder(2);
        }

        // Compares the new sample with the oldest kept location; peekFirst is non-null because
        // addToHistory just added an element.
        if (TimeWindowChecker.isOutsideTimeWindow(recentLocations.peekFirst(), location, config.getRelevantTime()))
        {
            // The current location is outside the time window of the first recent location.
            return new MatchResult.MatchResultBuilder(2)
                    .setRemoveEnvironment(currentState != 1)
                    .setExitConfirmed(true)
                    .setStartTime(Long.valueOf(recentLocations.peekFirst().getTimestamp()));
        }

        return buildResult(currentState); // The current location is still within the time window
    }

    /**
     * Resolves a match of the given location with the pending location. When the given location
     * is outside the time window of the pending location, both become the recent locations.
     * <p/>
     * This also directly updates the recent locations and the pending location.
     *
     * @param location The new location to be evaluated.
     * @return The result of the matching process based on the pending location.
     */
    @NonNull
    private MatchResult.MatchResultBuilder resolvePending(@NonNull LocationSample location, int currentState)
    {
        MatchResult.MatchResultBuilder resultBuilder;

        // Window between the pending location and the new sample decides whether they are
        // committed together.
        boolean timeLimitExceeded = TimeWindowChecker.isOutsideTimeWindow(pendingLocation, location, config.getRelevantTime());
        if (timeLimitExceeded)
        {
            // Committing first makes peekFirst below the former pending location, so the start
            // time is its timestamp.
            commitPending(location);
            resultBuilder = new MatchResult.MatchResultBuilder(2)
                    .setRemoveEnvironment(currentState != 1)
                    .setExitConfirmed(true)
                    .setStartTime(Long.valueOf(recentLocations.peekFirst().getTimestamp()));
        }
        else
        {
            // Outside state 1 a matching pending location within the window is left pending and
            // the recent locations stay unchanged.
            if (currentState == 1)
            {
                commitPending(location);
            }
            resultBuilder = buildResult(currentState);
        }

        return resultBuilder;
    }

    /**
     * Holds the given location as the pending location. It also discards all the recent
     * locations.
     * <p/>
     * This also directly changes the pending location.
     *
     * @param candidate    The new pending location.
     * @param currentState The current state of the match.
     * @return A match result builder for the new pending location.
     */
    @NonNull
    private MatchResult.MatchResultBuilder holdCandidate(@NonNull LocationSample candidate, int currentState)
    {
        recentLocations.clear();
        pendingLocation = candidate;
        // Removing the environment is requested unless the state was already 1.
        return new MatchResult.MatchResultBuilder(1).setRemoveEnvironment(currentState != 1);
    }

    /**
     * Records the pending and the current location as the recent locations and checks that the
     * current location is within the time window of the first recent location.
     * <p/>
     * This also directly updates the recent locations and the pending location.
     *
     * @param location     The location seen by the tracker.
     * @param currentState The current state of the match.
     * @return A match result builder aware of whether the time window was exceeded.
     */
    @NonNull
    private MatchResult.MatchResultBuilder recordAndCheck(@NonNull LocationSample location, int currentState)
    {
        // Must run before the window check so peekFirst is the former pending location.
        commitPending(location);
        boolean timeLimitExceeded = TimeWindowChecker.isOutsideTimeWindow(recentLocations.peekFirst(), location, config.getRelevantTime());
        MatchResult.MatchResultBuilder resultBuilder;
        if (timeLimitExceeded)
        {
            // Unlike resolveMatch and resolvePending, this path never sets removeEnvironment.
            resultBuilder = new MatchResult.MatchResultBuilder(2)
                    .setExitConfirmed(true)
                    .setStartTime(Long.valueOf(recentLocations.peekFirst().getTimestamp()));
        }
        else
        {
            // The current location is still within the time window
            resultBuilder = buildResult(currentState);
        }

        return resultBuilder;
    }

    /**
     * Holds the current location as the pending location.
     * <p/>
     * This also directly changes the pending location.
     *
     * @param location        The current location to be held as the pending location.
     * @param type            The match type of the resulting builder.
     * @return A match result builder with the given type.
     */
    @NonNull
    private MatchResult.MatchResultBuilder holdPending(@NonNull LocationSample location, int type)
    {
        pendingLocation = location;
        return new MatchResult.MatchResultBuilder(type);
    }

    /**
     * Resets the recent locations to the pending location followed by the given location, and
     * clears the pending location.
     *
     * @param noise The new location received.
     */
    private void commitPending(@NonNull LocationSample noise)
    {
        recentLocations.clear();
        addToHistory(pendingLocation);
        addToHistory(noise);
        pendingLocation = null;
    }

    /**
     * Builds a default {@link MatchResult.MatchResultBuilder} for the given match state,
     * turning state 4 into state 3.
     *
     * @param currentState the current match state.
     * @return the builder
     */
    @NonNull
    private MatchResult.MatchResultBuilder buildResult(int currentState)
    {
        // State 4 is never passed through; it maps to 3, and every other value is kept as is.
        return new MatchResult.MatchResultBuilder(currentState != 4 ? currentState : 3);
    }

    /**
     * Add a new location to the history. When the history is full, the oldest locations after
     * the first one are dropped so that the size stays below the limit determined in the config object.
     *
     * @param location the location to be added.
     */
    private void addToHistory(LocationSample location)
    {
        // When full, the first (oldest) element is kept as an anchor for time-window checks and
        // the next oldest are dropped until one slot is free. Example with limit 4 and [a,b,c,d]:
        // a is held, b and c go, giving [a,d], then the new e gives [a,d,e].
        if (recentLocations.size() >= getMaxHistorySize())
        {
            LocationSample first = recentLocations.pollFirst();
            // The +1 counts the held first element; with a limit of 1 or less this only stops once
            // the deque is empty.
            while (recentLocations.size() + 1 >= getMaxHistorySize())
            {
                recentLocations.pollFirst();
            }
            recentLocations.addFirst(first);
        }
        // Newest samples always go at the tail; peekLast is the most recent.
        recentLocations.addLast(location);
    }

    /**
     * Adds the environment check match result to the match attributes.
     *
     * @param attributes The result's attribute set.
     * @param result     The match result.
     */
    private void addEnvironmentMatch(Set<MatchAttribute> attributes, MatcherResult result)
    {
        attributes.add(new MatchAttribute("environment_match_type", result.getMatcherType()));
        attributes.add(new MatchAttribute("environment_match_result", MatcherResult.resultName(result.getResult())));
    }

    /**
     * Adds the noise check match result to the match attributes.
     *
     * @param attributes The result's attribute set.
     * @param result     The match result.
     */
    private void addNoiseMatch(Set<MatchAttribute> attributes, MatcherResult result)
    {
        attributes.add(new MatchAttribute("noise_match_type", result.getMatcherType()));
        attributes.add(new MatchAttribute("noise_match_result", MatcherResult.resultName(result.getResult())));
    }

    /**
     * Persists the current state to the storage.
     */
    private void persistState()
    {
        storage.setEnvironmentFingerprints(recentLocations);
        storage.setNoisyFingerprint(pendingLocation);
    }

    @VisibleForTesting
    int getMaxHistorySize()
    {
        // Falls back to 10 when no config was supplied to the builder.
        return config != null ? config.getFingerprintsBufferSizeLimit() : 10;
    }

    // -------------------------------------------------------------------------------------------

    /**
     * Builder class for the location match tracker.
     */
    public static class Builder
    {
        private Context context;
        private VisitPreferences storage;
        private Set<FingerprintMatcher> matchers;
        private VisitDetectionConfig config;

        /**
         * Setters do no validation; build passes the context to CoreContext.setContext as given.
         */
        public Builder setContext(Context context)
        {
            this.context = context;
            return this;
        }

        public Builder setStorage(VisitPreferences storage)
        {
            this.storage = storage;
            return this;
        }

        public Builder setMatchers(Set<FingerprintMatcher> matchers)
        {
            this.matchers = matchers;
            return this;
        }

        public Builder setConfig(VisitDetectionConfig config)
        {
            this.config = config;
            return this;
        }

        public LocationMatchTracker build()
        {
            return new LocationMatchTracker(this);
        }
    }
}
