package com.nornera.android.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factories registered per class; a class with one is built through it instead of its
 * constructor.
 */
public final class FactoryRegistry {

    private static final Map<Class<?>, Object> FACTORIES = new ConcurrentHashMap<>();

    private FactoryRegistry() {
    }

    public static void register(Class<?> type, Object factory) {
        // A second registration for a class replaces the first. ConcurrentHashMap rejects a null
        // type or factory.
        FACTORIES.put(type, factory);
    }

    public static Object getFactory(Class<?> type) {
        return FACTORIES.get(type);
    }
}
