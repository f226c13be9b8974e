package com.nornera.android.core.util;

/**
 * The development switch of the core, which nothing in the core reads.
 */
public final class EnvironmentUtils {

    private EnvironmentUtils() {
    }

    /**
     * The flag is dropped, so calling this changes nothing.
     */
    public static void setDevelopment(boolean isDevelopment) {
    }
}
