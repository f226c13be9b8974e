package com.nornera.android.core.private_;

/**
 * Receives the answer of a network request.
 */
public interface NetworkResponse<T> {

    /**
     * Only for an answer; failures come to onFailure instead.
     */
    void onSuccess(T response);

    /**
     * The error's cause holds the underlying exception.
     */
    void onFailure(NetworkError error);
}
