package com.nornera.android.location.visits;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.nornera.android.core.util.PlayServicesUtils;
import com.nornera.android.location.PendingIntentFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Asks Google Play services for activity updates and for activity transitions, which it sends as
 * broadcasts to the SDK's PendingIntents. The listener hears how each request went, on the looper
 * given to {@link #start}; before start, or without activity recognition, every request fails at
 * once.
 */
public class LocationMonitor
{
    public interface Listener
    {
        /**
         * Activity updates were requested; the result comes as a broadcast.
         */
        void onUpdatePending();

        void onServiceUnavailable();

        /**
         * Transition updates were removed.
         */
        void onScanCleared();

        void onTargetsUnavailable(Set<ActivityTransition> targets);
    }

    private final Context context;
    private Listener listener;
    private Executor executor;

    public LocationMonitor(Context context)
    {
        this.context = context;
    }

    /**
     * Set this before any request: every request path calls the listener without a null check.
     */
    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public void start(Looper looper)
    {
        // Completion callbacks are posted through this looper's handler, so all listener calls run
        // on that looper's thread.
        final Handler handler = new Handler(looper);
        executor = new Executor()
        {
            @Override
            public void execute(@NonNull Runnable task)
            {
                handler.post(task);
            }
        };
    }

    public void requestActivityUpdates(long intervalMillis)
    {
        if (!isAvailable())
        {
            listener.onServiceUnavailable();
            return;
        }
        // A new PendingIntent comes from the factory each time. removeActivityUpdates builds its
        // own the same way, and removal only reaches these updates when the two match.
        getClient().requestActivityUpdates(intervalMillis, PendingIntentFactory.createActivityPendingIntent(context))
                .addOnCompleteListener(executor, new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(@NonNull Task<Void> task)
                    {
                        // Both outcomes are reported, so the listener hears exactly once per
                        // request made while available.
                        if (task.isSuccessful())
                            listener.onUpdatePending();
                        else
                            listener.onServiceUnavailable();
                    }
                });
    }

    public void removeActivityUpdates()
    {
        // When unavailable or not started, this does nothing. Its result is not listened for
        // either way.
        if (isAvailable())
            getClient().removeActivityUpdates(PendingIntentFactory.createActivityPendingIntent(context));
    }

    /**
     * Stops the activity updates; the transitions stay requested, so they still come after a
     * restart.
     */
    public void release()
    {
        removeActivityUpdates();
        // A null executor makes isAvailable() false, so every request fails at once until start()
        // runs again.
        executor = null;
    }

    /**
     * Requests the given transitions in place of those requested before.
     */
    public void startMonitoring(Set<ActivityTransition> targets, ActivityResultParser parser)
    {
        // The set is copied, so the set handed back on failure is what was requested, whatever the
        // caller later does to targets.
        final Set<ActivityTransition> requested = new HashSet<>(targets);
        if (!isAvailable())
        {
            listener.onTargetsUnavailable(requested);
            return;
        }
        PendingIntent intent = PendingIntentFactory.createTransitionPendingIntent(context);
        getClient().requestActivityTransitionUpdates(new ActivityTransitionRequest(parser.toTransitions(requested)), intent)
                .addOnCompleteListener(executor, new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(@NonNull Task<Void> task)
                    {
                        // Success brings no callback; only a failed request is reported.
                        if (!task.isSuccessful())
                            listener.onTargetsUnavailable(requested);
                    }
                });
    }

    public void stopMonitoring()
    {
        // When unavailable, this returns without calling onScanCleared, so a caller waiting for
        // that callback hears nothing.
        if (!isAvailable())
            return;
        getClient().removeActivityTransitionUpdates(PendingIntentFactory.createTransitionPendingIntent(context))
                .addOnCompleteListener(executor, new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(@NonNull Task<Void> task)
                    {
                        // This is called whether or not the removal succeeded.
                        listener.onScanCleared();
                    }
                });
    }

    private boolean isAvailable()
    {
        // Both must hold: start() has run with no release() since, and the device offers activity
        // recognition.
        return executor != null && PlayServicesUtils.isActivityRecognitionAvailable(context);
    }

    private ActivityRecognitionClient getClient()
    {
        return ActivityRecognition.getClient(context);
    }
}
