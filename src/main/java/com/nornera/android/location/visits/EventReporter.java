package com.nornera.android.location.visits;

import android.location.Location;

import com.nornera.android.core.private_.ConfigParseException;
import com.nornera.android.location.models.SerializableAddress;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sink the services report to: each report becomes an analytics event of the
 * {@link EventManager}, its fields made by the report's serializer.
 */
public class EventReporter implements AddressProvider
{

    private final EventManager eventManager;

    public EventReporter(EventManager eventManager)
    {
        this.eventManager = eventManager;
    }

    /**
     * An event without a location reports nothing.
     */
    @Override
    public void onResult(GpsLocationEvent location)
    {
        if (location.getLocation() != null)
        {
            // reportAddress uses the same event type, so both kinds of fix follow the same
            // analytics settings.
            eventManager.record("gps_location_event", LocationSerializer.toMap(location.getLocation()));
        }
    }

    @Override
    public void onResult(WifiScanEvent scan)
    {
        eventManager.record("wifi_scan_event", new WifiScanSerializer(scan.getScanResults(), scan.getTimestamp()).toMap());
    }

    /**
     * Bluetooth scans are reported inside the visit events.
     */
    @Override
    public void onResult(WifiScanData scan)
    {
    }

    /**
     * The location of a geofence trigger, reported as any other fix.
     */
    @Override
    public void onLocationReceived(GpsLocationEvent location)
    {
        onResult(location);
    }

    @Override
    public void onSnapshotChanged(CellSnapshot snapshot)
    {
        eventManager.record("connection_event", snapshot.toMap());
    }

    @Override
    public void onCellsScanned(MobileNetworkScanEvent cells)
    {
        // ts is put into the serializer's map, so that map has to accept further entries.
        Map<String, Serializable> values = MobileNetworkSerializer.cellsToMap(cells.getMobileNetworkInfo());
        values.put("ts", cells.getTimestamp());
        eventManager.record("mobile_network_info_event", values);
    }

    @Override
    public void dispatch(DataCollectionEvent event)
    {
        eventManager.record("data_collection_disabled_event", new DataCollectionEventRecord(event).toMap());
    }

    @Override
    public void reportHealthEvent(HealthEvent event)
    {
        eventManager.record("health_event", new HealthEventJsonConverter(event).toMap());
    }

    @Override
    public void reportIrregularity(String irregularity)
    {
        // The irregularity text becomes the event's only field.
        eventManager.record("irregularity_event",
                Collections.<String, Serializable>singletonMap("irregularity_info", irregularity));
    }

    @Override
    public void reportPrivacyEvent(PrivacyEvent event)
    {
        eventManager.record("privacy_event", new PrivacyEventSerializer(event).toMap());
    }

    /**
     * The fix as a location event, with the fields of the address it was geocoded to under
     * "address"; an address that cannot be written leaves that key out.
     */
    @Override
    public void reportAddress(Location location, SerializableAddress address)
    {
        // "address" is put into this map later, so it has to accept further entries.
        Map<String, Serializable> values = LocationSerializer.toMap(location);
        try
        {
            JSONObject json = new AddressJson(address).parseToJSON();
            // A HashMap is used because the value must be Serializable and Map is not.
            HashMap<String, Serializable> fields = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                // getString turns every value into a string, so a nested address field is reported
                // as its JSON text.
                fields.put(key, json.getString(key));
            }
            values.put("address", fields);
        }
        catch (ConfigParseException | JSONException e)
        {
            // Reported without the address.
        }
        // This is reached also when the address could not be written, so the fix is still
        // reported.
        eventManager.record("gps_location_event", values);
    }

    /**
     * No analytics event is recorded for a detected activity.
     */
    @Override
    public void requestAddress(ActivityDetectedEvent activity)
    {
    }
}
