/*
 * Stores geofence records in one SQLite table, and tags each row with the class name of the
 * listener that added it, so geofences can be found again by id or by listener. Each public
 * operation opens the database through DatabaseManager, runs its statement or query, passes any
 * Throwable to the manager's handleError and closes the database in a finally block, so no
 * connection stays open between calls. Writes run inside a transaction. readGeofences turns cursor
 * rows back into GeofenceRecord objects, and toContentValues does the reverse for inserts. IN
 * clauses are built as SQL text, with each value quoted by joinEscaped.
 */
package com.nornera.android.location.visits;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.private_.DatabaseCallback;
import com.nornera.android.core.private_.DatabaseManager;
import com.nornera.android.core.private_.SqliteHelper;
import com.nornera.android.core.util.Factories;
import com.nornera.android.core.util.FactoryRegistry;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.geofencing.GeofenceIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofenceDatabase implements DatabaseCallback {

    private static final String DATABASE_NAME = "nornera_byyuif";

    /**
     * Changing this number makes onUpgrade or onDowngrade drop and recreate the table, which
     * discards every stored geofence.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_GEOFENCES = "inloco_geofences";

    private static final String GEOFENCE_KEY_ID = "_id";

    private static final String COLUMN_GEOFENCE_ID = "geofence_id";

    private static final String COLUMN_LATITUDE = "latitude";

    private static final String COLUMN_LONGITUDE = "longitude";

    private static final String COLUMN_RADIUS = "radius";

    private static final String COLUMN_EXPIRATION_DATE = "expiration_date";

    private static final String COLUMN_TRANSITION_TYPES = "transition_types";

    private static final String COLUMN_INITIAL_TRIGGER = "initial_trigger";

    private static final String COLUMN_MONITORED_TRANSITION = "monitored_transition";

    private static final String COLUMN_LOITERING_DELAY = "loitering_delay";

    private static final String COLUMN_RESPONSIVENESS_DELAY = "resp_delay";

    /**
     * insertGeofences writes this column on top of toContentValues, and only getListenerName reads
     * it back; readGeofences leaves it out of the records.
     */
    private static final String COLUMN_LISTENER_NAME = "listener_name";

    /**
     * Created once in the constructor; every method uses it to open, close and report errors.
     */
    @VisibleForTesting
    DatabaseManager database;

    @VisibleForTesting
    GeofenceDatabase(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this(context, DATABASE_NAME, DATABASE_VERSION, uncaughtExceptionHandler);
    }

    /**
     * Registers this object as the manager's DatabaseCallback, so the schema methods below are the
     * ones the manager can call when the file is created or its version differs.
     */
    @VisibleForTesting
    GeofenceDatabase(Context context, String name, int version, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        database = new DatabaseManager(context, name, null, version, uncaughtExceptionHandler);
        database.setCallback(this);
    }

    @Override
    public void onCreate(SqliteHelper db) {
        try {
            // _id autoincrements for each row, so geofence_id is not unique: inserting the same
            // record twice leaves two rows with the same geofence_id.
            String CREATE_GEOFENCES_TABLE = "CREATE TABLE " + TABLE_GEOFENCES + "(" +
                    GEOFENCE_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_GEOFENCE_ID + " TEXT, " +
                    COLUMN_LATITUDE + " REAL, " +
                    COLUMN_LONGITUDE + " REAL, " +
                    COLUMN_RADIUS + " REAL, " +
                    COLUMN_EXPIRATION_DATE + " INTEGER, " +
                    COLUMN_TRANSITION_TYPES + " INTEGER, " +
                    COLUMN_INITIAL_TRIGGER + " INTEGER, " +
                    COLUMN_MONITORED_TRANSITION + " INTEGER, " +
                    COLUMN_LOITERING_DELAY + " INTEGER, " +
                    COLUMN_RESPONSIVENESS_DELAY + " INTEGER," + COLUMN_LISTENER_NAME + " TEXT);";
            db.execSql(CREATE_GEOFENCES_TABLE);
        } catch (Throwable e) {
            database.handleError(e);
        }
    }

    @Override
    public void onUpgrade(SqliteHelper db, int oldVersion, int newVersion) {
        // All rows are discarded rather than migrated; onDowngrade does the same.
        try {
            db.execSql("DROP TABLE IF EXISTS " + TABLE_GEOFENCES);
            onCreate(db);
        } catch (Throwable e) {
            database.handleError(e);
        }
    }

    @Override
    public void onDowngrade(SqliteHelper db, int oldVersion, int newVersion) {
        try {
            db.execSql("DROP TABLE IF EXISTS " + TABLE_GEOFENCES);
            onCreate(db);
        } catch (Throwable e) {
            database.handleError(e);
        }
    }

    /**
     * Writes one row per record, each tagged with listenerName, inside one transaction.
     * markTransactionSuccessful is reached only after the last insert, so a failure partway
     * through leaves the transaction unmarked when it ends. Rows are only appended, never
     * replaced, and an empty collection commits an empty transaction.
     */
    public void insertGeofences(Collection<GeofenceRecord> geofenceList, String listenerName) {
        try {
            SqliteHelper db = getDatabase();
            db.beginTransaction();
            try {
                for (GeofenceRecord geofence : geofenceList) {
                    ContentValues values = toContentValues(geofence);
                    values.put(COLUMN_LISTENER_NAME, listenerName);
                    db.insert(TABLE_GEOFENCES, values);
                }
                db.markTransactionSuccessful();
            } finally {
                // Ended before handleError closes the database, on success or failure alike.
                db.endTransaction();
            }
        } catch (Throwable e) {
            database.handleError(e);
        } finally {
            database.closeDatabase();
        }
    }

    /**
     * Deletes every row whose geofence_id matches one of the records' ids, under any listener, so
     * duplicate rows for an id are removed together. GeofenceIds.ofRecords collects the ids and
     * joinEscaped quotes them into a single DELETE ... IN statement.
     */
    protected void deleteGeofences(Collection<GeofenceRecord> geofences) {
        try {
            SqliteHelper db = getDatabase();
            db.beginTransaction();
            try {
                ArrayList<String> identifiers = GeofenceIds.ofRecords(geofences);
                String statement = String.format("DELETE FROM %s WHERE %s IN ('%s');", TABLE_GEOFENCES, COLUMN_GEOFENCE_ID, joinEscaped(identifiers));
                db.execSql(statement);
                db.markTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Throwable e) {
            database.handleError(e);
        } finally {
            database.closeDatabase();
        }
    }

    /**
     * Reads every row into a record. If opening or reading fails, the error goes to handleError
     * and an empty list is returned, so callers never get null.
     */
    @NonNull protected Collection<GeofenceRecord> getAllGeofences() {
        Collection<GeofenceRecord> geofences = null;
        Cursor cursor = null;
        try {
            SqliteHelper db = getDatabase();
            cursor = db.queryAll(TABLE_GEOFENCES);
            geofences = readGeofences(cursor);
        } catch (Throwable e) {
            database.handleError(e);
        } finally {
            if(cursor != null) cursor.close();
            database.closeDatabase();
        }
        return geofences == null
               ? new ArrayList<GeofenceRecord>()
               : geofences;
    }

    /**
     * Maps each listener name to the ids stored under it, at the cost of one getListenerName query
     * per id. Ids with no stored row, or whose lookup fails, are skipped. Example: ids [a, b, c],
     * where a and b are stored under L1 and c is not stored, give {L1: [a, b]}. A repeated id is
     * added to its list again.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    protected Map<String, Collection<String>> groupGeofenceIdsByListener(Collection<String> geofenceIds) {
        Map<String, Collection<String>> groups = new HashMap<>();
        for (String id : geofenceIds) {
            String listener = getListenerName(id);
            if (listener == null) continue;
            if (!groups.containsKey(listener)) {
                groups.put(listener, new ArrayList<String>());
            }
            groups.get(listener).add(id);
        }
        return groups;
    }

    /**
     * Retrieves a listener by providing a geofence id
     *
     * @param geofenceID Id of the geofence
     * @return Name of the listener associated with the provided geofence
     */
    public String getListenerName(String geofenceID) {
        Cursor cursor = null;
        String listenerName = null;
        try {
            SqliteHelper db = getDatabase();
            // The single id goes through joinEscaped, so any quotes in it are doubled.
            cursor = db.query(String.format("SELECT * FROM %s WHERE %s IN ('%s');", TABLE_GEOFENCES, COLUMN_GEOFENCE_ID, joinEscaped(Collections.singletonList(geofenceID))));
            // If several rows share the id, the listener of the first row the cursor returns is
            // used.
            if (cursor.moveToFirst()) {
                listenerName = cursor.getString(cursor.getColumnIndex(COLUMN_LISTENER_NAME));
            }
        } catch (Throwable e) {
            database.handleError(e);
        } finally {
            if (cursor != null) cursor.close();
            database.closeDatabase();
        }
        // null when no row matches or when the query failed.
        return listenerName;
    }

    /**
     * Retrieves a collection of geofences by providing a listener
     *
     * @param listener name of the listener
     * @return Collection of geofences that were added from the provided listener
     */
    public Collection<GeofenceRecord> getGeofencesByListener(String listener) {
        return queryGeofences(COLUMN_LISTENER_NAME, Collections.singletonList(listener));
    }

    /**
     * Retrieves geofences in the database by providing the identifiers
     *
     * @param geofenceIds collection of geofence identifiers
     * @return Collection of geofences with identifiers provided.
     */
    public Collection<GeofenceRecord> getGeofencesById(Collection<String> geofenceIds) {
        return queryGeofences(COLUMN_GEOFENCE_ID, geofenceIds);
    }

    /**
     * Used by both lookups above: selects rows where queryField equals any of targetValues and
     * converts them with readGeofences. queryField is placed into the SQL unquoted, so it must be
     * one of the column constants; only the values are quoted. No match, or any failure, gives an
     * empty list.
     */
    private Collection<GeofenceRecord> queryGeofences(String queryField, Collection<?> targetValues) {
        Cursor cursor = null;
        Collection<GeofenceRecord> geofences = null;
        try {
            SqliteHelper db = getDatabase();
            cursor = db.query(String.format("SELECT * FROM %s WHERE %s IN ('%s');", TABLE_GEOFENCES, queryField, joinEscaped(targetValues)));
            // This check only skips readGeofences when the result is empty; readGeofences moves to
            // the first row again itself.
            if (cursor.moveToFirst()) {
                geofences = readGeofences(cursor);
            }
        } catch (Throwable e) {
            database.handleError(e);
        } finally {
            if (cursor != null) cursor.close();
            database.closeDatabase();
        }
        return geofences == null
                ? new ArrayList<GeofenceRecord>()
                : geofences;
    }

    /**
     * Opens the database for the caller, who must close it again through database.closeDatabase.
     * The underlying handle is checked with Validator.notNull inside the caller's try block. The
     * assert runs only when assertions are enabled.
     */
    @VisibleForTesting
    protected SqliteHelper getDatabase()
    {
        SqliteHelper db = database.openDatabase();
        assert db != null;
        Validator.notNull(db.getDatabase(), "InLocoGeofence Database");
        return db;
    }

    /**
     * Looks up the column indices once, then builds one record per row starting from the first.
     * listener_name is not read, so records come back without their listener. An empty cursor
     * yields an empty list.
     */
    private static Collection<GeofenceRecord> readGeofences(Cursor cursor) {
        Collection<GeofenceRecord> geofences = new ArrayList<>();

        if (cursor.moveToFirst()) {

            int indexGeofenceId = cursor.getColumnIndex(COLUMN_GEOFENCE_ID);
            int indexLatitude = cursor.getColumnIndex(COLUMN_LATITUDE);
            int indexLongitude = cursor.getColumnIndex(COLUMN_LONGITUDE);
            int indexRadius = cursor.getColumnIndex(COLUMN_RADIUS);
            int indexExpirationDate = cursor.getColumnIndex(COLUMN_EXPIRATION_DATE);
            int indexTransitionTypes = cursor.getColumnIndex(COLUMN_TRANSITION_TYPES);
            int indexInitialTrigger = cursor.getColumnIndex(COLUMN_INITIAL_TRIGGER);
            int indexMonitoredTransition = cursor.getColumnIndex(COLUMN_MONITORED_TRANSITION);
            int indexLoiteringDelay = cursor.getColumnIndex(COLUMN_LOITERING_DELAY);
            int indexRespDelay = cursor.getColumnIndex(COLUMN_RESPONSIVENESS_DELAY);

            do {
                GeofenceRecord.Builder builder = GeofenceRecord.builder();
                builder.setGeofenceId(cursor.getString(indexGeofenceId));
                builder.setLatitude(cursor.getDouble(indexLatitude));
                builder.setLongitude(cursor.getDouble(indexLongitude));
                builder.setRadius(cursor.getDouble(indexRadius));
                builder.setExpirationDate(cursor.getLong(indexExpirationDate));
                builder.setTransitionTypes(cursor.getInt(indexTransitionTypes));
                builder.setInitialTrigger(cursor.getInt(indexInitialTrigger));
                builder.setMonitoredTransition(cursor.getInt(indexMonitoredTransition));
                builder.setLoiteringDelay(cursor.getInt(indexLoiteringDelay));
                builder.setRespDelay(cursor.getInt(indexRespDelay));
                geofences.add(builder.build());
            } while (cursor.moveToNext());
        }

        return geofences;
    }

    /**
     * Maps a record's ten fields onto their columns, and a null boxed field is stored as SQL NULL.
     * The listener name is not set here; insertGeofences adds it afterwards.
     */
    @VisibleForTesting
    static ContentValues toContentValues(GeofenceRecord record) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_GEOFENCE_ID, record.getGeofenceId());
        values.put(COLUMN_LATITUDE, record.getLatitude());
        values.put(COLUMN_LONGITUDE, record.getLongitude());
        values.put(COLUMN_RADIUS, record.getRadius());
        values.put(COLUMN_EXPIRATION_DATE, record.getExpirationDate());
        values.put(COLUMN_TRANSITION_TYPES, record.getTransitionTypes());
        values.put(COLUMN_INITIAL_TRIGGER, record.getInitialTrigger());
        values.put(COLUMN_MONITORED_TRANSITION, record.getMonitoredTransition());
        values.put(COLUMN_LOITERING_DELAY, record.getLoiteringDelay());
        values.put(COLUMN_RESPONSIVENESS_DELAY, record.getRespDelay());
        return values;
    }

    /**
     * Uses a factory registered for this class in FactoryRegistry when one exists; otherwise
     * builds an instance with the default name and version.
     */
    public static GeofenceDatabase getInstance(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        Factories.Factory factory = (Factories.Factory) FactoryRegistry.getFactory(GeofenceDatabase.class);
        if (factory == null)
            return new GeofenceDatabase(context, uncaughtExceptionHandler);
        else
            return (GeofenceDatabase) factory.create(context, uncaughtExceptionHandler);
    }

    // Doubles single quotes so each value stays inside its quoted SQL literal
    private static String joinEscaped(Iterable<?> values) {
        List<String> escaped = new ArrayList<>();
        for (Object value : values) {
            escaped.add(String.valueOf(value).replace("'", "''"));
        }
        // The separator is "', '" because callers wrap the result in ('...'). For example, values
        // a and o'b give a', 'o''b, which becomes ('a', 'o''b'). Each value goes through
        // String.valueOf, so a null becomes the text null.
        return TextUtils.join("', '", escaped);
    }

}
