/*
 * Watches the privacy state and reports each distinct state once. A check takes a PrivacyEvent
 * snapshot from the PrivacyManager and compares it with the last one stored as JSON in the
 * "PrivacyEventManager" preferences. When the snapshot differs, it is stored together with the
 * current time before being passed to the AddressProvider. Checks run either directly or on a
 * background pool after an opt-out change, and they are serialized by the synchronized method.
 */
package com.nornera.android.location.visits;

import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.private_.TimeProvider;
import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.Preferences;
import com.nornera.android.core.private_.PrivacyListener;
import com.nornera.android.core.private_.PrivacyManager;
import com.nornera.android.core.private_.TaskAction;
import com.nornera.android.core.private_.TaskManager;
import com.nornera.android.core.private_.ThreadPools;

import org.json.JSONObject;

/**
 * This class is responsible for verifying if the privacy state has changed since the last stored
 * event. If a new event is found, it is stored and reported.
 */
public class PrivacyEventReporter {

    private static final String TAG = Logger.getTag(PrivacyEventReporter.class);

    private PrivacyManager privacyManager;
    private AddressProvider eventReporter;
    private TimeProvider clock;

    /**
     * Registers a listener so every opt-out change triggers a check on a background thread. Checks
     * are synchronized, so one that runs with a direct call to checkPrivacyEvent waits for it.
     */
    public PrivacyEventReporter(PrivacyManager privacyManager, AddressProvider eventReporter, TimeProvider clock) {
        this.privacyManager = privacyManager;
        this.eventReporter = eventReporter;
        this.clock = clock;
        privacyManager.addListener(new PrivacyListener() {
            @Override
            public void onOptOutChanged(boolean optedOut) {
                TaskManager.newTask()
                    .executeOn(ThreadPools.background())
                    .withAction(new TaskAction() {

                        @Override
                        public void run() {
                            checkPrivacyEvent();
                        }
                    })
                    .start();
            }
        });
    }

    /**
     * Verify if there is a new privacy event and if there is then store and report it.
     */
    public synchronized void checkPrivacyEvent() {
        PrivacyEvent privacyEvent =
            new PrivacyEvent.PrivacyEventBuilder()
                .setConsentStatus(privacyManager.getConsentStatus())
                .setPrivacyConsentRequired(privacyManager.isConsentRequired())
                .setLocalOptOut(privacyManager.isLocalOptOut())
                .setRemoteOptOut(privacyManager.isRemoteOptOut())
                .setSdkOptOut(privacyManager.isSdkOptOut())
                .build();

        // The event is saved before it is reported, so a check that runs right after compares
        // against it and does not report it again.
        if (isNewEvent(privacyEvent)) {
            saveLastEvent(privacyEvent);
            saveLastEventTimestamp(clock.currentTimeMillis());
            eventReporter.reportPrivacyEvent(privacyEvent);
        }
    }

    private boolean isNewEvent(PrivacyEvent event) {
        PrivacyEvent lastPrivacyEvent = loadLastEvent();
        // When nothing can be loaded, the comparison is against null. Any built snapshot then
        // counts as new, so the first check always reports.
        return event != null && !event.equals(lastPrivacyEvent);
    }

    @VisibleForTesting
    public void saveLastEvent(PrivacyEvent lastPrivacyEvent) {
        if (lastPrivacyEvent != null) {
            try {
                // The event is serialized through PrivacyEventSerializer under the same keys that
                // loadLastEvent reads.
                String eventJson =
                    new PrivacyEventSerializer(lastPrivacyEvent).parseToJSON().toString();
                getPreferences().putString("last_privacy_event", eventJson).apply();
            } catch (ConfigParseException e) {
                // If serialization fails, the old entry is removed instead of being kept. The next
                // check then finds nothing stored and reports again.
                getPreferences().remove("last_privacy_event").apply();
            }
        }
    }

    private PrivacyEvent loadLastEvent() {
        try {
            String jsonEvent = getPreferences().getString("last_privacy_event");
            // Any failure to read or parse the stored JSON is caught as Throwable. The entry is
            // then removed and null returned, which makes the next snapshot count as new.
            return new PrivacyEventSerializer(new JSONObject(jsonEvent)).toPrivacyEvent();
        } catch (Throwable e) {
            getPreferences().remove("last_privacy_event").apply();
            return null;
        }
    }

    private void saveLastEventTimestamp(long timestamp) {
        getPreferences().putLong("last_event_timestamp", timestamp).apply();
    }

    private Preferences.Editor getPreferences() {
        try {
            // An IllegalArgumentException leads to one more attempt at the same open; a second
            // failure propagates.
            return Preferences.with(CoreContext.getContext()).open("PrivacyEventManager");
        } catch (IllegalArgumentException e) {
            return Preferences.with(CoreContext.getContext()).open("PrivacyEventManager");
        }
    }

}
