package com.nornera.android.core;

import android.content.Context;
import android.util.Log;

/**
 * One part of the SDK that starts with the app's options. A module that throws while starting is
 * disabled; a disabled module does not start.
 *
 * @param <O> the options the module starts with.
 */
public class SdkModule<O> {

    private final String moduleId;

    /**
     * Enabled by default; volatile because isEnabled is also read outside start's lock.
     */
    private volatile boolean enabled = true;

    private boolean initialized;

    public SdkModule(String moduleId, SdkModule<?>... dependencies) {
        this.moduleId = moduleId;
    }

    /**
     * Runs beforeStart, onInitialize on the first start only, onStart, afterStart and onStarted.
     */
    public synchronized void start(Context context, O options) {
        // A disabled module runs no step at all; enabling it again lets it start, though
        // onInitialize still runs only once.
        if (!isEnabled()) {
            return;
        }
        try {
            beforeStart();
            // Set before onInitialize runs, so an onInitialize that throws is not run again on a
            // later start.
            if (!initialized) {
                initialized = true;
                onInitialize(context, options);
            }
            onStart(context, options);
            afterStart();
            onStarted();
        } catch (Throwable t) {
            // Any Throwable, errors included, ends here, so a failing step skips every step after
            // it and disables the module.
            onError(t);
        }
    }

    protected void beforeStart() {
    }

    protected void onInitialize(Context context, O options) {
    }

    protected void onStart(Context context, O options) {
    }

    protected void afterStart() {
    }

    protected void onStarted() {
    }

    /**
     * Disables the module after an error.
     */
    protected void onError(Throwable e) {
        disable();
        Log.e(getLogTag(), "Module disabled after an error", e);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public String getLogTag() {
        return moduleId;
    }

    /**
     * The module's id, under which its errors are logged.
     */
    @Override
    public String toString() {
        return moduleId;
    }
}
