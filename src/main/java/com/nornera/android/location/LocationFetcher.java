package com.nornera.android.location;

import android.location.Address;
import android.location.Geocoder;

import com.nornera.android.core.private_.NetworkFailure;
import com.nornera.android.core.private_.NetworkResponse;
import com.nornera.android.core.private_.ThreadPools;
import com.nornera.android.location.models.SerializableAddress;
import com.nornera.android.location.visits.LocationEndpoints;

import java.io.IOException;
import java.util.List;

/**
 * Downloads the location config from the config endpoint, and reverse-geocodes a position.
 */
public class LocationFetcher {

    /**
     * Null with the no-argument constructor, so fetchAddress needs the Geocoder constructor.
     */
    private Geocoder geocoder;

    public LocationFetcher() {
    }

    public LocationFetcher(Geocoder geocoder) {
        this.geocoder = geocoder;
    }

    /**
     * The address Android's Geocoder gives for the position, or null when it finds none or cannot
     * be reached. It waits for the answer, so it is called off the main thread.
     */
    @SuppressWarnings("deprecation")
    public SerializableAddress fetchAddress(double latitude, double longitude) {
        try {
            // At most one result is asked for, and only that one is kept.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : new SerializableAddress(addresses.get(0));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Requests the config on a background thread and gives the callback the body of the answer,
     * or a failure when there is no connection, no answer within the timeout (ms) or an error status.
     */
    public void fetch(final NetworkResponse<byte[]> callback, final long timeout) {
        // The request blocks, so it runs on the background pool. The callback is called on that
        // pool thread, not on the caller's thread.
        ThreadPools.background().execute(new Runnable() {
            @Override
            public void run() {
                byte[] body;
                try {
                    // The int cast keeps a timeout intact only up to Integer.MAX_VALUE ms, about
                    // 24.8 days.
                    body = LocationEndpoints.getConfigEndpoint().get((int) timeout);
                } catch (IOException e) {
                    callback.onFailure(new NetworkFailure(e));
                    return;
                }
                // Outside the try, so an IOException thrown by onSuccess is not reported as a
                // network failure.
                callback.onSuccess(body);
            }
        });
    }
}
