package com.nornera.android.location.visits;

/**
 * The visit prediction mode, posted by VisitsDetector when it changes and sent to the listener of
 * a VisitsModeRequest for the prediction mode.
 */
public class ConfigUpdateEvent extends WakeUpEvent {

    /**
     * These are the prediction mode settings, the counterpart of DetectionModeEvent's detection
     * settings.
     */
    private final AccuracySettings settings;

    public ConfigUpdateEvent(AccuracySettings settings) {
        this.settings = settings;
    }

    public AccuracySettings getSettings() {
        return settings;
    }
}
