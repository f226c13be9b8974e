package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationSdkJsonConfigTest {

    /**
     * Some values are below the limits on purpose: su_time 60000 becomes 3600000, idle_serv_ls
     * 1000 becomes 60000, the analytics tt_interval 60000 becomes 3600000, and sess_upd_inter 1000
     * becomes 10000.
     */
    private static final String CONFIG = "{"
            + "'ts':1700000000000,"
            + "'ch':{'su_time':60000,'bo_time':3600000},"
            + "'core':{'se':false,'server_ts':42,'connectivity_check_enabled':false},"
            + "'privacy':{'opt_out':false,'disabled_country_isos':['BR','PT']},"
            + "'ua':{'inter_upload':86400000,'inst_pkgs_enabled':false,'filter_sys_apps':false,"
            + "'fallback_method_enabled':true},"
            + "'serv':{'idle_serv_ls':1000,'fore_serv_en':true,'job_scheduler_enabled':false,"
            + "'location_tracking_enabled':false},"
            + "'scan':{'gps_scan_timeout':20000,'wifi_scan_timeout':9000,'bluetooth_enabled':false,"
            + "'act_recog_scan_timeout':40000,'fused_loc_enabled':false},"
            + "'vm':{'refresh_latency':3600000},"
            + "'vd':{'enabled':false,'gps_distance':150.5,'fp_buffer_size':7},"
            + "'vp':{'dwell_time':120000,'transit_radius':80.5,'transit_backoff':'constant',"
            + "'radius':300,'latency':60000,'max_latency':7200000,'max_runs':4,'sg_enabled':false,"
            + "'meaningful_times':[{'hour':8,'minute':30},{'hour':18,'minute':0}],"
            + "'stationary_transitions':[{'activity_type':'still','transition_type':'transition_exit'}]},"
            + "'vmm':{'home_work_radius':250,'grocery_stores_similarity':0.5,"
            + "'shopping_names':['mall'],'velocity_threshold':3.5},"
            + "'analytics':{'tt_interval':60000,'max_db_rows':99,"
            + "'events':{'gps_location_event':{'priority':4,'real_time':true}}},"
            + "'en':{'tt_interval':7200000,'max_db_rows':42},"
            + "'ed':{'first_ap_number':20,'second_ap_avg_level':-88.5,"
            + "'outdoor_range':{'min':-75,'max':-55}},"
            + "'us':{'sess_upd_inter':1000}"
            + "}";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void remoteConfigIsParsedClampedSavedAndRestored() throws Exception {
        // The same steps as LocationConfigHandler.parseConfig.
        LocationSdkJsonConfig sdkConfig = new LocationSdkJsonConfig(context);
        sdkConfig.parseFromJSON(new JSONObject(CONFIG));
        LocationSdkConfig config = sdkConfig.toLocationConfig();
        LocationConfigLimits limits = new LocationConfigLimits();
        // Proves the parsed config breaks a limit before clamping.
        assertFalse(limits.isValid(config));
        config = limits.clampToLimits(config);
        assertTrue(limits.isValid(config));
        // The clamped values are written back first, so the store holds them rather than the raw
        // ones.
        sdkConfig.fromLocationConfig(config);
        assertTrue(sdkConfig.save(context));

        // Clamped to the limits.
        assertEquals(3600000, config.getUpdateTiming().getSelfUpdateTime());
        assertEquals(60000, config.getServiceConfig().getIdleServiceLifespan());
        assertEquals(300000, config.getVisitPredictionConfig().getMinAlarmInterval());
        assertEquals(3600000, config.getLocationAnalyticsConfig().getTransmissionInterval());
        assertEquals(10000, config.getUserSessionConfig().getUserSessionUpdateInterval());
        // Kept as given.
        assertEquals(3600000, config.getUpdateTiming().getBackoffTime());
        assertEquals(42, config.getCoreConfig().getServerTimestamp());
        assertEquals(new HashSet<>(Arrays.asList("BR", "PT")),
                config.getPrivacyConfig().getLimitedCountries());
        assertFalse(config.getUserApplicationsConfig().isInstalledAppsUploadEnabled());
        assertFalse(config.getServiceConfig().isJobSchedulerEnabled());
        assertEquals(9000, config.getScanConfig().getWifiScanTimeout());
        assertEquals(3600000, config.getVisitManagerConfig().getRefreshLatency());
        assertEquals(7, config.getVisitDetectionConfig().getFingerprintsBufferSizeLimit());
        AccuracySettings prediction = config.getVisitPredictionConfig();
        // The 'constant' back-off is read as mode 0.
        assertEquals(0, prediction.getBackOffMode());
        assertEquals(80.5, prediction.getMinDwellRadius(), 0);
        assertEquals(new HashSet<>(Arrays.asList(new ScheduleEntry(8, 30), new ScheduleEntry(18, 0))),
                prediction.getScheduleSettings());
        // still with transition_exit is read as ActivityTransition(3, 1).
        assertEquals(Collections.singleton(new ActivityTransition(3, 1)),
                prediction.getStillActivityTypes());
        assertEquals(Collections.singletonList("mall"),
                config.getVisitsModeManagerConfig().getShoppingNames());
        assertEquals(0.5f, config.getVisitsModeManagerConfig().getGroceryStoresSimilarity(), 0);
        assertEquals(99, config.getLocationAnalyticsConfig().getMaxDatabaseRows());
        assertTrue(config.getLocationAnalyticsConfig().isRealTimeEvent("gps_location_event"));
        // The 'en' section's max_db_rows of 42 lands in the critical error config.
        assertEquals(42, config.getCriticalErrorConfig().getMaxDatabaseRows());
        assertEquals(-55, config.getEnvironmentDetectorConfig().getOutdoorRange().getMax());

        // After a restart the stored config gives the same values.
        LocationSdkConfig restored = new LocationSdkJsonConfig(context).toLocationConfig();
        // equals covers the whole config, so every field must round-trip through the saved form.
        assertEquals(config, restored);
        // ts comes back as a Long, 1700000000000.
        assertEquals(Long.valueOf(1700000000000L), new LocationSdkJsonConfig(context).getTimestamp());
    }

    @Test
    public void version0DataKeepsOnlyItsOptOut() throws Exception {
        // Writes the older form straight under the key the config reads, with opt_out at the top
        // level.
        context.getSharedPreferences("com.nornera.android.core.PersistentStore", 0).edit()
                .putString("LocationSdkConfig", "{'opt_out':true,'scan':{'wifi_scan_timeout':1}}")
                .commit();

        LocationSdkConfig config = new LocationSdkJsonConfig(context).toLocationConfig();

        // opt_out true leaves privacy disabled, while the old scan value 1 is dropped and the
        // defaults apply.
        assertFalse(config.getPrivacyConfig().isEnabled());
        assertEquals(new ScanConfig(), config.getScanConfig());
        // Upgraded once: the next start reads the version 1 form.
        assertFalse(new LocationSdkJsonConfig(context).toLocationConfig().getPrivacyConfig().isEnabled());
    }

    @Test
    public void wrongTypeFailsTheParseAndKeepsTheStoredConfig() throws Exception {
        // A valid value, 20000, is saved first.
        LocationSdkJsonConfig sdkConfig = new LocationSdkJsonConfig(context);
        sdkConfig.parseFromJSON(new JSONObject("{'us':{'sess_upd_inter':20000}}"));
        sdkConfig.save(context);

        try {
            new LocationSdkJsonConfig(context).parseFromJSON(new JSONObject("{'us':{'sess_upd_inter':'soon'}}"));
            // Reached only if the parse didn't throw.
            throw new AssertionError("parsed");
        } catch (com.nornera.android.core.private_.ConfigParseException expected) {
        }
        // The failed parse left the stored 20000 in place.
        assertEquals(20000, new LocationSdkJsonConfig(context).toLocationConfig()
                .getUserSessionConfig().getUserSessionUpdateInterval());
    }

    @Test
    public void authenticationIdSurvivesARestart() {
        LocationAuthManager.initialize(context, "app-key");

        // A fresh storage reads the key that initialize stored.
        assertEquals("app-key", new LocationAuthStorage(context).getValue());
    }
}
