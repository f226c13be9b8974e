package com.nornera.android.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import java.io.File;

/**
 * Static checks of the platform, the permissions and argument values. The check methods named
 * after a rule throw when the rule is broken.
 */
public final class Validator {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su"};

    private Validator() {
    }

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
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * "regular" for a device with release keys and no su binary, otherwise what was found.
     */
    public static String checkDeviceIrregularity() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return "test-keys";
        }
        for (String path : SU_PATHS) {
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
}
