package com.nornera.android.location.visits;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Collections;

/**
 * Reports each screen of the app that comes to the front, under its activity's class name.
 */
public class ScreenTracker
{

    private final Application application;

    private final EventManager eventManager;

    public ScreenTracker(Context context, EventManager eventManager)
    {
        // The application context must be an Application, or this throws ClassCastException.
        this.application = (Application) context.getApplicationContext();
        this.eventManager = eventManager;
    }

    /**
     * What a report throws goes to the error handler rather than to the app.
     */
    public void start(final Thread.UncaughtExceptionHandler errorHandler)
    {
        // Each call registers another callback and none is ever removed, so calling start twice
        // reports each screen twice.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityResumed(Activity activity)
            {
                // Nothing from the report reaches the activity's onResume, where it would crash
                // the app.
                try
                {
                    // Fires on every resume, so returning to a screen reports it again.
                    eventManager.record("screen_view_event",
                            Collections.<String, Serializable>singletonMap("screen_name", activity.getClass().getName()));
                }
                catch (Throwable t)
                {
                    // Called on the thread that runs the lifecycle callbacks, the main thread.
                    errorHandler.uncaughtException(Thread.currentThread(), t);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {
            }

            @Override
            public void onActivityStarted(Activity activity)
            {
            }

            @Override
            public void onActivityPaused(Activity activity)
            {
            }

            @Override
            public void onActivityStopped(Activity activity)
            {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {
            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {
            }
        });
    }
}
