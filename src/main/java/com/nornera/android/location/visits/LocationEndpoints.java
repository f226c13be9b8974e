/*
 * Builds the server endpoints once in the static initializer and hands them out through getters.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Endpoint;

public class LocationEndpoints
{

    private static String BASE_URL;
    private static final Endpoint CONFIG_ENDPOINT;
    private static final Endpoint GEOFENCES_ENDPOINT;
    private static final Endpoint VISITS_ENDPOINT;
    private static final Endpoint VISITS_BULK_ENDPOINT;
    private static final Endpoint ANALYTICS_ENDPOINT;

    static
    {
        // The switch is on the constant 2, so the case 2 assignment is the one that runs; every
        // branch assigns the same value.
        switch (2)
        {
            case 1:
            case 2:
                BASE_URL = "https://ads.adnetwork.example/api/v3";
                break;

            default:
                BASE_URL = "https://ads.adnetwork.example/api/v3";
                break;
        }

        CONFIG_ENDPOINT = Endpoint.fromUrl("https://sdk.locationsdk.example/v4/location_config");
        // Only the geofences endpoint is built from BASE_URL; the other four use fixed full URLs.
        GEOFENCES_ENDPOINT = Endpoint.fromUrl(BASE_URL + "/geofences");
        VISITS_ENDPOINT = Endpoint.fromUrl("https://visits.locationsdk.example/v2/notify");
        VISITS_BULK_ENDPOINT = Endpoint.fromUrl("https://visits.locationsdk.example/v2/notify/bulk");
        ANALYTICS_ENDPOINT = Endpoint.fromUrl("https://sdk-analytics.locationsdk.example/location/v2");
    }

    public static Endpoint getConfigEndpoint()
    {
        return CONFIG_ENDPOINT;
    }

    public static Endpoint getGeofencesEndpoint()
    {
        return GEOFENCES_ENDPOINT;
    }

    /**
     * The two visits getters return the result of copy() on each call, while config, geofences and
     * analytics return the static instance itself.
     */
    public static Endpoint getVisitsEndpoint()
    {
        return VISITS_ENDPOINT.copy();
    }

    public static Endpoint getVisitsBulkEndpoint()
    {
        return VISITS_BULK_ENDPOINT.copy();
    }

    public static Endpoint getAnalyticsEndpoint()
    {
        return ANALYTICS_ENDPOINT;
    }

}
