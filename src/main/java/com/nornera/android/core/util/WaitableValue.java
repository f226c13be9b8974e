package com.nornera.android.core.util;

/**
 * A value that threads wait on: callers synchronize on it, and the writer notifies after a change.
 */
public class WaitableValue<T> {

    /**
     * Volatile, so a reader sees the latest value without holding the lock.
     */
    private volatile T value;

    public WaitableValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
