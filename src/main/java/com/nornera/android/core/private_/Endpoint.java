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

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}
