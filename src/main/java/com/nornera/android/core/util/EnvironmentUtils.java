package com.nornera.android.core.util;

/**
 * Whether the SDK runs against its development environment.
 */
public final class EnvironmentUtils {

    private static volatile boolean development;

    private EnvironmentUtils() {
    }

    public static void setDevelopment(boolean isDevelopment) {
        development = isDevelopment;
    }
}
