package com.nornera.android.core.util;

/**
 * Factory types kept in the {@link FactoryRegistry}.
 */
public final class Factories {

    private Factories() {
    }

    public interface Factory {
        /**
         * Arguments and result are untyped, so each caller casts the result to its own class.
         */
        Object create(Object... args);
    }
}
