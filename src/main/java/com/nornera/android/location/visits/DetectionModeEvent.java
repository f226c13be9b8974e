package com.nornera.android.location.visits;

/**
 * The visit detection mode, posted by VisitsDetector when it changes and sent to the listener of
 * a VisitsModeRequest for the detection mode.
 */
public class DetectionModeEvent extends WakeUpEvent {

    /**
     * These are the detection mode settings, the counterpart of ConfigUpdateEvent's prediction
     * settings.
     */
    private final VisitDetectionConfig settings;

    public DetectionModeEvent(VisitDetectionConfig settings) {
        this.settings = settings;
    }

    public VisitDetectionConfig getSettings() {
        return settings;
    }
}
