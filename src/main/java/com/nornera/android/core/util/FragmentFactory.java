package com.nornera.android.core.util;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

/**
 * Makes one kind of the SDK's fragments, and adds it to an activity.
 */
public abstract class FragmentFactory {

    public abstract Fragment create(Activity activity, Bundle arguments);

    /**
     * Creates the fragment with the arguments and adds it to the activity, without a view.
     */
    public Fragment add(Activity activity, Bundle arguments) {
        Fragment fragment = create(activity, arguments);
        // The tag is the fragment's class name. commit runs later on the main thread and throws
        // once the activity's state is saved.
        activity.getFragmentManager().beginTransaction()
                .add(fragment, fragment.getClass().getName())
                .commit();
        return fragment;
    }
}
