package com.nornera.android.location;

import android.content.Intent;

/**
 * Builds the intents that carry the SDK's actions; the caller addresses them to the component.
 */
public final class IntentComponent {

    private IntentComponent() {
    }

    /**
     * Only the action is set; there is no component and no extras.
     */
    public static Intent forAction(String action) {
        return new Intent(action);
    }
}
