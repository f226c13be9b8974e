package com.nornera.example;

import android.app.Application;

import com.nornera.android.location.InLoco;
import com.nornera.android.location.InLocoOptions;

/**
 * The host's part of a start: an app that starts the SDK with its key when it is created. The key
 * comes from the system property nornera.key; without one the SDK disables itself.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // An empty property is passed on as a null key, so setting nornera.key to an empty string
        // counts as no key.
        String key = System.getProperty("nornera.key", "");
        InLoco.init(this, new InLocoOptions()
                .setLocationKey(key.isEmpty() ? null : key)
                .setLogEnabled(true));
    }
}
