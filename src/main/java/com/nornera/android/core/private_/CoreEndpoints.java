package com.nornera.android.core.private_;

/**
 * The endpoints of the SDK's core.
 */
public final class CoreEndpoints {

    /**
     * One shared instance; getUrl applies the nornera.backend override on every call.
     */
    private static final Endpoint CRITICAL_ERROR_ENDPOINT =
            Endpoint.fromUrl("https://sdk-errors.locationsdk.example/v1/critical_errors");

    private CoreEndpoints() {
    }

    public static Endpoint getCriticalErrorEndpoint() {
        return CRITICAL_ERROR_ENDPOINT;
    }
}
