package com.nornera.android.core.permissions;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.nornera.android.core.BaseFragment;

/**
 * Asks the user for the permissions in its arguments (under {@link #PERMISSIONS}) and passes the
 * answers to {@link #onPermissionsResult}; then removes itself from the activity. Below API 23
 * the answers are the permissions granted at install.
 */
public abstract class PermissionsFragment extends BaseFragment implements Thread.UncaughtExceptionHandler {

    public static final String PERMISSIONS = "permissions";

    /**
     * Answers carrying any other request code are ignored.
     */
    private static final int REQUEST_CODE = 7301;

    /**
     * Called with the errors this fragment finds: no permissions given, or a request the user
     * interrupted.
     */
    public abstract void onError(String message, Throwable e);

    /**
     * Called with the requested permissions, whether the app should show a rationale for each,
     * and whether each was granted.
     */
    public abstract void onPermissionsResult(String[] permissions, boolean[] rationales, boolean[] results);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment gets the answer to the request it made before.
        if (savedInstanceState != null) {
            return;
        }
        try {
            String[] permissions = getArguments() == null ? null : getArguments().getStringArray(PERMISSIONS);
            // Reports the error and removes itself without asking the user anything.
            if (permissions == null || permissions.length == 0) {
                onError("No permissions to request", new IllegalArgumentException("No permissions to request"));
                remove();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                int[] grantResults = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    // Checked for this app's own process and user.
                    grantResults[i] = getActivity().checkPermission(permissions[i], Process.myPid(), Process.myUid());
                }
                onRequestPermissionsResult(REQUEST_CODE, permissions, grantResults);
            } else {
                requestPermissions(permissions, REQUEST_CODE);
            }
        } catch (RuntimeException e) {
            // Handed to this fragment's own handler rather than thrown out of the lifecycle call.
            uncaughtException(Thread.currentThread(), e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        try {
            // An empty answer means the user's interaction was interrupted.
            if (grantResults.length == 0) {
                onError("Permission request interrupted", new IllegalStateException("Permission request interrupted"));
            } else {
                // Both arrays follow the order of permissions, so index i always describes
                // permissions[i].
                boolean[] rationales = new boolean[permissions.length];
                boolean[] results = new boolean[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    results[i] = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    // The rationale call exists only from API 23; below it every rationale is
                    // false.
                    rationales[i] = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && shouldShowRequestPermissionRationale(permissions[i]);
                }
                onPermissionsResult(permissions, rationales, results);
            }
        } catch (RuntimeException e) {
            uncaughtException(Thread.currentThread(), e);
        } finally {
            // Runs on every path: answered, interrupted or failed.
            remove();
        }
    }

    private void remove() {
        // The answer can arrive after the activity has saved its state, when a plain commit would
        // throw IllegalStateException.
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
