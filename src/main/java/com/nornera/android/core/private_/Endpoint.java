package com.nornera.android.core.private_;

/**
 * The address of one of the SDK's backend endpoints.
 */
public class Endpoint {

    private final String url;

    private Endpoint(String url) {
        this.url = url;
    }

    public static Endpoint fromUrl(String url) {
        return new Endpoint(url);
    }

    public Endpoint copy() {
        return new Endpoint(url);
    }

    /**
     * The address. When the system property {@code nornera.backend} is set (for example
     * {@code http://127.0.0.1:8080}), it takes the place of the scheme and host, so every endpoint
     * reaches that server.
     */
    public String getUrl() {
        String backend = System.getProperty("nornera.backend");
        return backend == null ? url : url.replaceFirst("^[a-z]+://[^/]+", backend);
    }

    @Override
    public String toString() {
        return url;
    }
}
