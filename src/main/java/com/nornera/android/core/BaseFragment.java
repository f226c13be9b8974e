package com.nornera.android.core;

import android.app.Fragment;

/**
 * Base of the SDK's fragments: framework fragments without a view that the SDK adds to the app's
 * activity.
 */
public abstract class BaseFragment extends Fragment {
}
