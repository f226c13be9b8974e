package com.nornera.android.core;

import android.content.Context;

/**
 * Holds the application context for the SDK's components.
 */
public final class CoreContext {

    private static volatile Context context;

    private CoreContext() {
    }

    /**
     * Keeps the application context of the given context.
     */
    public static void setContext(Context newContext) {
        // A null context is ignored, and the previous one is kept.
        if (newContext != null) {
            Context application = newContext.getApplicationContext();
            // Keeping the application context avoids holding an activity; a context without one is
            // kept as given.
            context = application != null ? application : newContext;
        }
    }

    public static Context getContext() {
        return context;
    }
}
