/*
 * For each event, picks the first ConfigStrategy in a fixed priority list that accepts it and lets
 * that strategy adjust either a VisitDetectionConfig or an AccuracySettings. Each kind of config
 * remembers its last strategy separately. When that strategy stops applying, the config is reset
 * to the provider's base values before a new strategy is looked up. The list is built once in the
 * constructor, in the order primary, secondary, tertiary, fallback.
 */
package com.nornera.android.location.visits;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.Event;

import java.util.ArrayList;
import java.util.List;

public class StrategyChain
{

    // Constants
    private static final String TAG = Logger.getTag(StrategyChain.class);

    private ConfigProvider settings;

    @VisibleForTesting
    List<ConfigStrategy> strategies;

    /**
     * The last strategy applied to visit detection, or null before any match and after a reset. It
     * is tracked apart from lastAccuracyStrategy, so the two configs reset independently.
     */
    @VisibleForTesting
    ConfigStrategy lastDetectionStrategy;

    @VisibleForTesting
    ConfigStrategy lastAccuracyStrategy;

    private StrategyChain(Builder builder)
    {
        CoreContext.setContext(builder.context);
        this.settings = builder.settings;

        strategies = new ArrayList<>();
        registerHandlers(builder.storage, builder.preferences);

        lastDetectionStrategy = null;
        lastAccuracyStrategy = null;
    }

    // Chain mediators

    public VisitDetectionConfig applyToVisitDetection(@NonNull VisitDetectionConfig config, @NonNull Event event)
    {
        // If the previous event matched a strategy and this event doesn't, the caller's config is
        // discarded in favour of the provider's base. If the previous strategy still matches, no
        // reset happens and the caller's config is passed on.
        if (shouldResetDetection(event))
        {
            config = resetDetection();
        }

        ConfigStrategy strategy = findHandler(event);
        // With no applicable strategy the config is returned unchanged, or as reset above, and the
        // last strategy is left null.
        if (strategy != null)
        {
            lastDetectionStrategy = strategy;
            config = strategy.applyToVisitDetection(config);
        }
        return config;
    }

    public AccuracySettings applyToAccuracy(@NonNull AccuracySettings config, @NonNull Event event)
    {
        if (shouldResetAccuracy(event))
        {
            config = resetAccuracy();
        }

        ConfigStrategy strategy = findHandler(event);
        if (strategy != null)
        {
            lastAccuracyStrategy = strategy;
            config = strategy.applyToAccuracy(config);
        }
        return config;
    }

    // Convenience methods

    private ConfigStrategy findHandler(@NonNull Event event)
    {
        // List order is priority: the first applicable strategy wins even if later ones also
        // apply.
        for (ConfigStrategy strategy : strategies)
        {
            if (strategy.isApplicable(event))
            {
                return strategy;
            }
        }
        return null;
    }

    private boolean shouldResetDetection(@NonNull Event event)
    {
        return lastDetectionStrategy != null && !lastDetectionStrategy.isApplicable(event);
    }

    private boolean shouldResetAccuracy(@NonNull Event event)
    {
        return lastAccuracyStrategy != null && !lastAccuracyStrategy.isApplicable(event);
    }

    private VisitDetectionConfig resetDetection()
    {
        lastDetectionStrategy = null;
        VisitDetectionConfig config = settings.getVisitDetectionConfig();
        // Falls back to a default-constructed config when the provider has none.
        return config == null ? new VisitDetectionConfig() : config;
    }

    private AccuracySettings resetAccuracy()
    {
        lastAccuracyStrategy = null;
        AccuracySettings config = settings.getAccuracySettings();
        return config == null ? new AccuracySettings() : config;
    }

    private void registerHandlers(VisitsModeStorage storage, VisitPreferences preferences)
    {
        // A missing manager config is replaced by a default one, which all four strategies then
        // share.
        VisitsModeManagerConfig visitsConfig = settings.getVisitsModeManagerConfig() != null ? settings.getVisitsModeManagerConfig() : new VisitsModeManagerConfig();

        strategies.add(new PrimaryModeStrategy(storage, preferences, visitsConfig));
        strategies.add(new SecondaryModeStrategy(storage, preferences, visitsConfig));
        strategies.add(new TertiaryModeStrategy(storage, preferences, visitsConfig));
        // The fallback strategy is registered last and, unlike the other three, is given no
        // preferences.
        strategies.add(new FallbackModeStrategy(storage, visitsConfig));
    }

    /**
     * The constructor reads settings while registering strategies, so setSettings must be called
     * before build. Storage and preferences are handed to the strategies as given.
     */
    public static class Builder
    {

        private Context context;
        private VisitsModeStorage storage;
        private VisitPreferences preferences;
        private ConfigProvider settings;

        public Builder setContext(Context context)
        {
            this.context = context;
            return this;
        }

        public Builder setStorage(VisitsModeStorage storage)
        {
            this.storage = storage;
            return this;
        }

        public Builder setPreferences(VisitPreferences preferences)
        {
            this.preferences = preferences;
            return this;
        }

        public Builder setSettings(ConfigProvider settings)
        {
            this.settings = settings;
            return this;
        }

        public StrategyChain build()
        {
            return new StrategyChain(this);
        }
    }
}
