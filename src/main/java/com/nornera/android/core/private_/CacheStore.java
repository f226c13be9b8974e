/*
 * Contract for storing byte-array network responses, flushing, reporting a failure along with its
 * response, and supplying the privacy and core settings.
 */
package com.nornera.android.core.private_;

public interface CacheStore {

    boolean store(NetworkResponse<byte[]> networkResponse);


    void flush();


    void onFailure(Throwable e, NetworkResponse<byte[]> networkResponse);


    PrivacyConfig getPrivacyConfig();


    CoreConfig getCoreConfig();

}
