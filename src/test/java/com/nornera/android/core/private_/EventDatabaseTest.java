package com.nornera.android.core.private_;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The analytics event queue on a real SQLite file. Database calls run off the main thread, as the
 * store requires.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDatabaseTest {

    /**
     * Collects the listener's reports in the order the store sends them.
     */
    private final List<DatabaseStats> stats = new ArrayList<>();

    private EventDatabase store;

    @Before
    public void setUp() {
        // Four entries at most, with size unlimited so only the count trims. "high" is the first
        // group and "low" the last; a type in no group, like "other", is trimmed first.
        store = new EventDatabase.ConfigBuilder()
                .setDatabase(new DatabaseManager(RuntimeEnvironment.getApplication(), "events_test", null, 1, null))
                .setMaxEntries(4)
                .setMaxSize(Long.MAX_VALUE)
                .setEventTypeGroups(Arrays.asList(Collections.singletonList("high"), Collections.singletonList("low")))
                .setListener(stats::add)
                .build();
    }

    @Test
    public void insertsReadsTrimsAndDeletes() throws Exception {
        // add() answers 1 when stored with room left.
        assertEquals(1, insert("high", 1));
        assertEquals(1, insert("other", 2));
        assertEquals(1, insert("low", 3));
        // The fourth row reaches the limit of four: it is stored, and the store says it is full.
        assertEquals(2, insert("low", 4));
        // The fifth row is still stored, so the store can hold more than its limit until trim()
        // runs.
        assertEquals(2, insert("high", 5));
        List<EventEntry> events = off(() -> store.getEvents(true));
        assertEquals(5, events.size());
        // Rows come back oldest first, with their values intact.
        assertEquals(Collections.singletonMap("n", 1), events.get(0).getEventValues());

        // Five rows over a limit of four: two go, the type in no group first, then the last group.
        off(() -> {
            store.trim();
            return null;
        });
        assertEquals(Arrays.asList("high", "low", "high"), types());
        DatabaseStats trim = stats.get(0);
        assertEquals(DatabaseStats.STATE_SUCCESS, trim.getStatus());
        assertEquals(5, trim.getEntriesBefore());
        assertEquals(3, trim.getEntriesAfter());

        // The row id of the first row, read back as text for the id-based calls.
        String firstId = String.valueOf(off(() -> store.getEvents(false)).get(0).getRowId());
        off(() -> {
            store.deleteByIds(Collections.singletonList(firstId));
            // Deleting by id and then by type leaves only the later "high" row.
            store.deleteByType(Collections.singletonList("low"));
            return null;
        });
        assertEquals(0, off(() -> store.getByIds(Collections.singletonList(firstId))).size());
        assertEquals(Collections.singletonList("high"), types());
    }

    @Test
    public void failedInsertAnswersThreeAndLeavesTheStoreUsable() throws Exception {
        Map<String, Serializable> unserializable = new HashMap<>();
        // A list holding a plain Object cannot be serialized, so this insert fails.
        unserializable.put("n", new ArrayList<>(Collections.singletonList(new Object())));
        assertEquals(3, (int) off(() -> store.add(new EventEntry(1L, unserializable, "high"))));
        // After the failed insert the store still takes rows, and has room.
        assertEquals(1, insert("high", 2));

        // With every open released, the idle close shuts the database.
        SqliteHelper helper = off(() -> {
            SqliteHelper opened = store.database.openDatabase();
            store.database.closeDatabase();
            store.database.closeIfIdle();
            return opened;
        });
        assertFalse(helper.isOpen());
    }

    @Test
    public void trimOfADatabaseThatCannotOpenReportsRetry() throws Exception {
        // A folder that cannot be deleted stands where the database file goes.
        File path = RuntimeEnvironment.getApplication().getDatabasePath("events_test");
        assertTrue(new File(path, "blocker").mkdirs());
        off(() -> {
            store.trim();
            return null;
        });
        assertEquals(DatabaseStats.STATE_RETRY, stats.get(0).getStatus());
        assertEquals("events_test", stats.get(0).getDatabaseName());
    }

    private int insert(String type, int n) throws Exception {
        Map<String, Serializable> values = new HashMap<>();
        values.put("n", n);
        return off(() -> store.add(new EventEntry((long) n, values, type)));
    }

    private List<String> types() throws Exception {
        List<String> types = new ArrayList<>();
        for (EventEntry event : off(() -> store.getEvents(true))) {
            types.add(event.getEventType());
        }
        return types;
    }

    /**
     * Database calls must not run on the main thread. Each call gets its own single-thread
     * executor, shut down afterwards, and a thrown exception comes back wrapped by get().
     */
    private static <T> T off(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get();
        } finally {
            executor.shutdown();
        }
    }
}
