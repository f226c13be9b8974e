package com.nornera.android.core.private_;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.util.Validator;
import com.nornera.android.core.util.WaitableValue;

import java.lang.reflect.Constructor;

/**
 * Provides access to the platform user-agent.
 */
public final class UserAgentProvider {

    private static String userAgent;

    private UserAgentProvider() {
        // Prevent instantiation
    }

    /**
     * Returns the default user-agent string.
     */
    public synchronized static String getUserAgent(final Context context) {
        // The value is computed once and cached for the process; the method is synchronized so
        // concurrent first callers do not each build a WebView.
        if (userAgent == null) {
            // From API 17 the platform offers a static default user-agent that needs no WebView
            // instance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userAgent = DefaultUserAgentHolder.getDefaultUserAgent(context);
            } else {
                try {
                    // Below API 17 the hidden WebSettings constructor is called through
                    // reflection, which avoids creating a full WebView.
                    Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                    constructor.setAccessible(true);
                    try {
                        WebSettings settings = constructor.newInstance(context, null);
                        userAgent = settings.getUserAgentString();
                    } finally {
                        // Accessibility is restored even when construction throws.
                        constructor.setAccessible(false);
                    }
                } catch (Exception e) {
                    // When reflection fails, a WebView is built on the main thread, since WebView
                    // must be created there: at once when this is the main thread, else posted to
                    // it. The flag starts true and is cleared when that work is done, or has failed.
                    final WaitableValue<Boolean> waitable = new WaitableValue(true);
                    TaskManager
                            .newTask()
                            .executeOn(Validator.isMainThread() ? Runnable::run : ThreadPools.mainThread())
                            .withAction(new TaskAction() {
                                @Override
                                public void run() {
                                    try {
                                        userAgent = new WebView(context).getSettings().getUserAgentString();
                                    } finally {
                                        synchronized (waitable) {
                                            waitable.setValue(false);
                                            waitable.notifyAll();
                                        }
                                    }
                                }
                            })
                            .start();

                    // The calling thread blocks until the main-thread task clears the flag, or
                    // until it is interrupted, which it keeps set and which ends the wait.
                    synchronized (waitable) {
                        while (waitable.getValue()) {
                            try {
                                waitable.wait();
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
            }
        }
        return userAgent;
    }

    @TargetApi(17)
    @VisibleForTesting
    public static class DefaultUserAgentHolder {
        @VisibleForTesting
        public static String userAgentCache = null;

        static String getDefaultUserAgent(Context context) {
            if (userAgentCache == null) {
                userAgentCache = WebSettings.getDefaultUserAgent(context);
            }
            return userAgentCache;
        }
    }

}
