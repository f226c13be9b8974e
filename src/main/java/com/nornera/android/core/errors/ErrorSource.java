package com.nornera.android.core.errors;

/**
 * The SDK part an error is logged under.
 */
public enum ErrorSource {
    /**
     * The one source errors can be logged under here.
     */
    LOCATION
}
