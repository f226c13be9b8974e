package com.nornera.android.core.private_;

/**
 * Tells whether the permission a service needs is granted now.
 */
public interface PermissionChecker {

    /**
     * Asked each time, since a permission can change while the app runs.
     */
    boolean isGranted();
}
