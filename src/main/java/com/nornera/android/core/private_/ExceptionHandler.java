package com.nornera.android.core.private_;

/**
 * Takes the throwables that a part of the SDK cannot handle itself.
 */
public interface ExceptionHandler {

    /**
     * Any Throwable can arrive, Errors as well as exceptions.
     */
    void handle(Throwable throwable);
}
