package com.nornera.android.core.log;

import android.content.Context;
import android.util.Log;

import com.nornera.android.core.private_.Preferences;
import com.nornera.android.core.private_.TaskCallable;
import com.nornera.android.core.private_.TaskManager;
import com.nornera.android.core.private_.ThreadPools;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's error log: each error is written to the device log under its tag and the module or
 * source it came from. A log made with a {@link LogConfig} also keeps each error in the config's
 * storage and, once started, sends the kept errors to the config's endpoint and drops what was sent.
 */
public class ErrorLogger {

    private static final String QUEUE = "errors";

    private final LogConfig config;

    private final Preferences.Editor storage;

    private volatile boolean started;

    /**
     * A log that writes to the device log only.
     */
    public ErrorLogger() {
        this(null, null);
    }

    public ErrorLogger(Context context, LogConfig config) {
        this.config = config;
        // Storage is opened only with a config; without one the context is not used and the log
        // stays device-only.
        this.storage = config != null ? Preferences.with(context).open(config.getStorageName()) : null;
    }

    /**
     * Sends the kept errors now, and each later error when it is logged.
     */
    public void start() {
        // Set before the upload, whose check would otherwise return at once.
        started = true;
        upload();
    }

    public void logError(String tag, Throwable throwable, Object source) {
        // Always written to the device log, with or without storage.
        Log.e(tag, "Error in " + source, throwable);
        if (storage == null) {
            return;
        }
        Map<String, Object> error = new HashMap<>();
        error.put("tag", tag);
        error.put("source", String.valueOf(source));
        error.put("error", Log.getStackTraceString(throwable));
        error.put("ts", System.currentTimeMillis());
        // Shares the lock with drop, so an append and a removal never interleave and no logged
        // error is lost.
        synchronized (this) {
            // The queue is the errors' JSON objects joined by commas, oldest first.
            String queued = storage.getString(QUEUE);
            // The first error has no leading comma: null gives "{a}"; then logging b gives
            // "{a},{b}".
            storage.putString(QUEUE, (queued == null ? "" : queued + ",") + new JSONObject(error)).commit();
        }
        upload();
    }

    /**
     * On a background thread; a failed upload keeps the errors for the next one.
     */
    private void upload() {
        if (!started || storage == null) {
            return;
        }
        TaskManager.newTask()
                .executeOn(ThreadPools.background())
                .withCallable(new TaskCallable<Void>() {
                    @Override
                    public Void call() throws Throwable {
                        // The queue as it stands when the task runs; errors appended after this
                        // read wait for the next upload.
                        String sent = storage.getString(QUEUE);
                        if (sent != null) {
                            // If post throws, drop is never reached and the whole queue is kept.
                            config.getEndpoint().post("{\"errors\":[" + sent + "]}");
                            drop(sent);
                        }
                        return null;
                    }
                })
                .start();
    }

    /**
     * Removes the sent errors; errors logged meanwhile were appended after them and stay.
     */
    private synchronized void drop(String sent) {
        String queued = storage.getString(QUEUE);
        // Nothing was logged since the read, so the queue is emptied.
        if (sent.equals(queued)) {
            storage.remove(QUEUE).commit();
        } else if (queued != null && queued.startsWith(sent)) {
            // The 1 skips the joining comma: sent "{a}" from "{a},{b}" leaves substring(4), "{b}".
            // Any other queue is left as it is.
            storage.putString(QUEUE, queued.substring(sent.length() + 1)).commit();
        }
    }
}
