package com.nornera.android.location.visits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The geofence store on a real SQLite file, called off the main thread as it requires.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceDatabaseTest {

    @Test
    public void storesReadsAndDeletesGeofences() throws Exception {
        GeofenceDatabase db = GeofenceDatabase.getInstance(RuntimeEnvironment.getApplication(), null);
        GeofenceRecord home = record("home", -23.5);
        // This id holds an apostrophe, which breaks any query that writes the id into the SQL text
        // instead of passing it as an argument.
        GeofenceRecord work = record("it's work", -22.9);
        GeofenceRecord shop = record("shop", -21.0);

        off(() -> {
            db.insertGeofences(Arrays.asList(home, work), "VisitsTracker");
            db.insertGeofences(Collections.singletonList(shop), "Other");
            return null;
        });
        assertEquals(3, off(db::getAllGeofences).size());
        // Comparing the lists also checks the order: home before work, as they were inserted.
        assertEquals(Arrays.asList(home, work), off(() -> db.getGeofencesByListener("VisitsTracker")));
        assertEquals(Collections.singletonList(work), off(() -> db.getGeofencesById(Collections.singletonList("it's work"))));
        assertEquals("Other", off(() -> db.getListenerName("shop")));

        off(() -> {
            db.deleteGeofences(Arrays.asList(home, work));
            return null;
        });
        assertEquals(Collections.singletonList(shop), off(db::getAllGeofences));
        assertTrue(off(() -> db.getGeofencesByListener("VisitsTracker")).isEmpty());
    }

    @Test
    public void aFailedInsertOrDeleteLeavesTheStoreUsable() throws Exception {
        GeofenceDatabase db = GeofenceDatabase.getInstance(RuntimeEnvironment.getApplication(), null);
        GeofenceRecord home = record("home", -23.5);
        off(() -> {
            // The batch that contains a null fails. After the next insert, home must be stored
            // exactly once.
            db.insertGeofences(Arrays.asList(home, null), "VisitsTracker");
            db.insertGeofences(Collections.singletonList(home), "VisitsTracker");
            return null;
        });
        assertEquals(Collections.singletonList(home), off(db::getAllGeofences));

        off(() -> {
            // The failed delete must leave the database open to writes, so the following insert
            // still succeeds.
            db.deleteGeofences(Arrays.asList(home, null));
            db.insertGeofences(Collections.singletonList(record("shop", -21.0)), "Other");
            return null;
        });
        assertEquals("Other", off(() -> db.getListenerName("shop")));
    }

    private static GeofenceRecord record(String id, double latitude) {
        return GeofenceRecord.builder().setGeofenceId(id).setLatitude(latitude).setLongitude(-46.6)
                .setRadius(150.0).setExpirationDate(86400000L).setTransitionTypes(3).setInitialTrigger(1)
                .setMonitoredTransition(1).setLoiteringDelay(0).setRespDelay(30000).build();
    }

    /**
     * Runs the call on a new single thread and waits for it. An exception from the call comes back
     * from get wrapped in an ExecutionException. shutdown in finally lets the thread end either
     * way.
     */
    static <T> T off(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get();
        } finally {
            executor.shutdown();
        }
    }
}
