package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;

import com.nornera.android.location.InLocoOptions;
import com.nornera.android.location.SdkStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The privacy and data-collection status events that the SDK's starts record in the analytics
 * queue as the app's consent changes.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyEventReporterTest {

    @Test
    public void eachConsentChangeRecordsAPrivacyAndADataCollectionEvent() throws Exception {
        // Each start queues one privacy event and one data-collection event, so the expected count
        // of each type grows 1, 2, 3 across the three starts. With no consent required, collection
        // is opt_in.
        SdkStarter.start("k");
        assertEquals("not_required", last("privacy_event", "privacy_consent_status", 1));
        assertEquals("opt_in", last("data_collection_disabled_event", "data_collection_status", 1));

        // Consent is required but not given, so collection reads local_opt_out.
        SdkStarter.startWith(new InLocoOptions().setLocationKey("k").setUserPrivacyConsentRequired(true));
        assertEquals("not_given", last("privacy_event", "privacy_consent_status", 2));
        assertEquals("local_opt_out", last("data_collection_disabled_event", "data_collection_status", 2));

        SdkStarter.startWith(new InLocoOptions().setLocationKey("k").setUserPrivacyConsentRequired(true)
                .setPrivacyConsentGiven(true));
        assertEquals("given", last("privacy_event", "privacy_consent_status", 3));
        assertEquals("opt_in", last("data_collection_disabled_event", "data_collection_status", 3));
    }

    /**
     * The value of the key in the last queued event of the type, once there are that many.
     */
    private static Object last(String type, String key, int count) throws Exception {
        List<Map<String, Serializable>> values = HealthEventTrackerTest.reports(type, count);
        // Fails on too few or too many events of the type, so each start must add exactly one.
        assertEquals(count, values.size());
        return values.get(count - 1).get(key);
    }
}
