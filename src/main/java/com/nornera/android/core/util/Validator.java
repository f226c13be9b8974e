package com.nornera.android.core.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.nornera.android.core.private_.PersistentId;
import com.nornera.android.core.private_.UnsupportedSdkException;

import java.io.File;

/**
 * Static checks of the platform, the permissions and argument values. The check methods named
 * after a rule throw when the rule is broken.
 */
public final class Validator {

    /**
     * sdkVersion() throws below this API level.
     */
    private static final int MIN_SDK_VERSION = 16;

    /**
     * manifest() checks that these are declared, not granted. Both are normal permissions, granted
     * at install.
     */
    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE};

    private static final String[] REQUIRED_CLASSES = {"com.google.android.gms.location.LocationServices"};

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

    private Validator() {
    }

    /**
     * These compare raw API levels. For example, on API 21 the 17, 18 and 21 checks are true and
     * the 23 and 26 checks false.
     */
    public static boolean isAboveOrEqualsAndroid17() {
        return Build.VERSION.SDK_INT >= 17;
    }

    public static boolean isAboveOrEqualsToAndroid18() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean isAboveOrEqualsToAndroid21() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isAboveOrEqualsAndroid23() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isAboveOrEqualsAndroid26() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean isPermissionEnabled(Context context, String permission) {
        // checkCallingOrSelfPermission also passes when the process calling in over IPC holds the
        // permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isMainThread() {
        // On a thread without a looper, myLooper is null, so this gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isNullOrEmpty(String value) {
        // Whitespace is not empty: a single space gives false.
        return value == null || value.isEmpty();
    }

    /**
     * "regular" for a device with release keys and no su binary, otherwise what was found.
     */
    public static String checkDeviceIrregularity() {
        // Test keys are checked before any su binary, so a device with both gives "test-keys".
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return "test-keys";
        }
        for (String path : SU_PATHS) {
            // Only these three fixed paths are looked at; a su binary anywhere else still gives
            // "regular".
            if (new File(path).exists()) {
                return "su";
            }
        }
        return "regular";
    }

    /**
     * @throws IllegalStateException on the main thread
     */
    public static void notMainThread(String message) {
        if (isMainThread()) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * @throws NullPointerException when the value is null
     */
    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " must not be null");
        }
    }

    /**
     * @throws IllegalArgumentException when the value is below zero
     */
    public static void isNotNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must not be negative: " + value);
        }
    }

    /**
     * @throws IllegalArgumentException when the value is zero or below
     */
    public static void isPositive(long value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " must be positive: " + value);
        }
    }

    /**
     * Throws on an Android version below the SDK's minimum.
     */
    public static void sdkVersion() throws UnsupportedSdkException {
        // For example, API 15 throws, while 16 and above pass.
        if (Build.VERSION.SDK_INT < MIN_SDK_VERSION) {
            throw new UnsupportedSdkException("Android API " + Build.VERSION.SDK_INT + " is below the minimum "
                    + MIN_SDK_VERSION);
        }
    }

    /**
     * Throws when the app's manifest lacks a permission that the SDK cannot work without.
     */
    public static void manifest(Context context) {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!isPermissionDeclared(context, permission)) {
                throw new IllegalStateException("Missing permission in the manifest: " + permission);
            }
        }
    }

    /**
     * Throws when a library that the SDK calls is not on the app's classpath.
     */
    public static void libraryDependencies() {
        for (String className : REQUIRED_CLASSES) {
            try {
                Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Stops at the first missing class, keeping the ClassNotFoundException as the
                // cause.
                throw new IllegalStateException("Missing library class: " + className, e);
            }
        }
    }

    public static boolean isReceiverRegistered(Context context, Class<?> receiver, String action) {
        // Limited to this app's package. Only receivers declared in the manifest are found, not
        // ones registered at runtime.
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // Matched on the receiver's full class name.
            if (info.activityInfo != null && receiver.getName().equals(info.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A client id is valid when one is stored.
     */
    public static boolean clientId(PersistentId clientId) {
        return clientId != null && !isNullOrEmpty(clientId.getValue());
    }

    private static boolean isPermissionDeclared(Context context, String permission) {
        try {
            String[] declared = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // A package that requests no permissions has a null array, which counts as not
            // declared.
            return declared != null && java.util.Arrays.asList(declared).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name counts as no permission declared.
            return false;
        }
    }
}
