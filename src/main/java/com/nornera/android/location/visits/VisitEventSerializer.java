/*
 * Builds upload payloads for visit events: each event becomes a VisitRecord's JSON, then gains a
 * user_data object and an app_data object copied from a freshly created DeviceInfo profile, plus a
 * request_ts from the config store. serializeAll wraps the per-event payloads in a "visits" array.
 * JSON errors in either path are rethrown as ConfigParseException with the original as cause.
 */
package com.nornera.android.location.visits;

import androidx.annotation.NonNull;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.core.private_.ConfigStore;

public class VisitEventSerializer
{
    public static JSONObject serializeAll(PrivacyProfileFactory profileFactory, @NonNull Collection<VisitEvent> events) throws ConfigParseException
    {
        try
        {
            JSONArray visitArray = new JSONArray();
            // A ConfigParseException from serialize is not caught here and ends the loop, so one
            // failing event fails the whole batch.
            for (VisitEvent event : events)
            {
                visitArray.put(serialize(profileFactory, event));
            }
            // An empty collection still yields a payload holding an empty "visits" array.
            JSONObject payload = new JSONObject();
            payload.put("visits", visitArray);
            return payload;
        }
        catch (JSONException e)
        {
            throw new ConfigParseException("VisitEvent Collection server serialization has failed", e);
        }

    }

    /**
     * Parse a visitEvent object in a JSONObject for server upload
     *
     * @param profileFactory factory that encapsulate client data
     * @param visitEvent event to be serialized
     * @return JSONObject with fields to be uploaded to server
     * @throws ConfigParseException if the serialization fails
     */
    public static JSONObject serialize(PrivacyProfileFactory profileFactory, @NonNull VisitEvent visitEvent) throws ConfigParseException
    {
        try
        {
            VisitRecord visitRecord = new VisitRecord(visitEvent);
            JSONObject payload = visitRecord.parseToJSON();
            // A new profile is created for every event, so a batch calls createProfile once per
            // visit.
            DeviceInfo deviceInfo = profileFactory.createProfile();
            ConfigStore configStore = SdkRegistry.getConfigStore();

            // These are added after parseToJSON, so a user_data, app_data or request_ts key
            // already in the record's JSON would be replaced, since JSONObject.put overwrites.
            addUserData(deviceInfo, payload);
            addAppData(deviceInfo, payload);

            // The time comes from the config store's clock at serialization, not from the event.
            payload.put("request_ts", configStore.currentTimeMillis());

            return payload;
        }
        catch (JSONException e)
        {
            throw new ConfigParseException("VisitEvent server serialization has failed", e);
        }
    }

    private static void addAppData(DeviceInfo deviceInfo, JSONObject payload) throws JSONException
    {
        JSONObject appData = new JSONObject();
        appData.put("app_id", deviceInfo.getAppId());
        appData.put("package_name", deviceInfo.getPackageName());

        payload.put("app_data", appData);
    }

    private static void addUserData(DeviceInfo deviceInfo, JSONObject payload) throws JSONException
    {
        JSONObject userData = new JSONObject();
        userData.put("mad_id", deviceInfo.getMadId());
        userData.put("sdk_code_version", deviceInfo.getSdkCodeVersion());
        userData.put("ilm_id", deviceInfo.getIlmId());
        userData.put("device_ad_id", deviceInfo.getDeviceAdId());
        userData.put("ad_tracking_enabled", deviceInfo.isAdTrackingEnabled());
        userData.put("os", deviceInfo.getOs());
        userData.put("os_version", deviceInfo.getOsVersion());
        userData.put("model", deviceInfo.getModel());
        userData.put("manufacturer", deviceInfo.getManufacturer());

        payload.put("user_data", userData);
    }
}
