/*
 * Stores tracking events as rows of one SQLite table and keeps the table bounded. Every operation
 * borrows the shared connection with openDatabase and returns it with closeDatabase, so the real
 * close waits for the manager's idle timeout. As the manager's DatabaseCallback, it creates the
 * table on first open and recreates it on any version change. add reports when maxEntries or
 * maxSize is reached, and trim then deletes half the rows, optionally sparing prioritized event
 * types, and sends before and after figures to an optional StatsListener. Errors go to
 * DatabaseManager.handleError.
 */
package com.nornera.android.core.private_;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

import com.nornera.android.core.log.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation for generic SQLite persistence
 */
public class EventDatabase implements EventStore, DatabaseCallback
{
    private static final String TAG = Logger.getTag(EventDatabase.class);

    /**
     * The name of the table to store the events
     */
    @VisibleForTesting
    public static final String TABLE_NAME = "events";

    /**
     * Unique identifier for the event entry in the database
     */
    @VisibleForTesting static final String ID_COLUMN = "_id";

    /**
     * Time of the tracking event
     */
    @VisibleForTesting static final String TIMESTAMP_COLUMN = "timestamp";


    /**
     * Values of the event
     */
    @VisibleForTesting static final String EVENT_VALUES_COLUMN = "event_values";

    /**
     * Type of the event
     */
    @VisibleForTesting static final String EVENT_TYPE_COLUMN = "event_type";

    /**
     * Size in bytes of the event values column
     */
    @VisibleForTesting static final String BYTE_SIZE_COLUMN = "byte_size";

    /**
     * Create table SQL query
     */
    @VisibleForTesting static final String CREATE_TABLE_SQL = "CREATE TABLE " +
            TABLE_NAME + "(" +
            ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            TIMESTAMP_COLUMN + " INTEGER, " +
            EVENT_VALUES_COLUMN + " BLOB, " +
            EVENT_TYPE_COLUMN + " TEXT);";

    /**
     * Drop table SQL query
     */
    @VisibleForTesting static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Priority groups of event types for trim: rows of group 0 are removed last and rows in no
     * group first. Null or empty means trimming by age only.
     */
    @VisibleForTesting private List<List<String>> eventTypeGroups;

    /**
     * maxSize is compared with the database file length in bytes; both limits stay 0 if the
     * builder never sets them.
     */
    private int maxEntries;
    private long maxSize;

    @VisibleForTesting
    public DatabaseManager database;

    private StatsListener listener;

    /* Constructor */

    private EventDatabase(ConfigBuilder builder)
    {
        this.eventTypeGroups = builder.eventTypeGroups;
        this.maxEntries = builder.maxEntries;
        this.maxSize = builder.maxSize;
        this.database = builder.database;
        this.database.setCallback(this);
        this.listener = builder.listener;
    }

    /* Interface implementations */

    @Override public synchronized int add(EventEntry entry)
    {
        // Each of the three steps opens and closes the shared connection on its own. A -1 from a
        // failed count or size is below any non-negative limit, so it reads as not full. With both
        // limits at 0, every successful insert returns 2. For example, maxEntries 100 with 100
        // rows after the insert gives 2.
        boolean success = insert(entry);

        // 3: insert failed
        if(!success)
            return 3;

        // 2: inserted, but the storage is full
        if(countEntries() >= maxEntries || getSize() >= maxSize)
            return 2;

        // 1: inserted
        return 1;
    }

    /**
     * Errors thrown inside deleteAll are caught here, since deleteAll has no handler of its own.
     */
    @Override public synchronized void clear()
    {
        try
        {
            deleteAll();
        }
        catch(Throwable t)
        {
            database.handleError(t);
        }
    }

    /**
     * The ids go into the statement unquoted and comma-joined, so they must be numeric row ids;
     * ["4","9"] deletes rows 4 and 9.
     */
    @Override public synchronized void deleteByIds(List<String> ids)
    {
        try
        {
            SqliteHelper helper = database.openDatabase();
            if(helper != null)
            {
                String deleteIdsQuery = buildDeleteByIds(ids);
                helper.execSql(deleteIdsQuery);
            }
        }
        catch(Throwable t)
        {
            Log.e(TAG, String.valueOf(t.getLocalizedMessage()));
            database.handleError(t);
        }
        finally
        {
            database.closeDatabase();
        }
    }

    /**
     * An empty list deletes every event through clear() rather than none. Failures other than
     * those inside clear() are not caught here and reach the caller.
     */
    @Override public void deleteByType(List<String> types)
    {
        try
        {
            SqliteHelper helper = database.openDatabase();
            if(helper != null)
            {
                if(types.isEmpty())
                    clear();
                else
                {
                    String deleteTypeQuery = buildDeleteByTypes(types);
                    helper.execSql(deleteTypeQuery);
                }
            }
        }
        finally
        {
            database.closeDatabase();
        }
    }

    /**
     * Returns the matching rows in timestamp order, or null if reading failed.
     */
    @Override public synchronized List<EventEntry> getByIds(List<String> ids)
    {
        Cursor cursor = queryByIds(ids);
        return readEvents(cursor);
    }

    /**
     * Non-strict reads only the timestamp, the id and the blob length, so the returned entries
     * have a null type and null values.
     */
    @Override public synchronized List<EventEntry> getEvents(boolean strict)
    {
        Cursor cursor = strict? queryAll() : queryAllWithSizes();
        return readEvents(cursor);
    }

    /**
     * Handles any cursor shape: getColumnIndex gives -1 for a column the query did not select, and
     * that field takes its default (null type, timestamp 0, id -1). The size comes from byte_size
     * when no blob was read, otherwise from the blob length. Deserialized values are kept only
     * when they form a Map. Any failure deletes the database through handleError and returns null,
     * not a partial list. The cursor is closed in every case.
     */
    private List<EventEntry> readEvents(Cursor cursor)
    {
        List<EventEntry> events = new ArrayList<>();
        try
        {
            if(cursor != null)
            {
                int timestampIndex, valuesIndex, typeIndex, idIndex, byteSizeIndex;
                timestampIndex = cursor.getColumnIndex(TIMESTAMP_COLUMN);
                valuesIndex = cursor.getColumnIndex(EVENT_VALUES_COLUMN);
                typeIndex = cursor.getColumnIndex(EVENT_TYPE_COLUMN);
                idIndex = cursor.getColumnIndex(ID_COLUMN);
                byteSizeIndex = cursor.getColumnIndex(BYTE_SIZE_COLUMN);

                while(cursor.moveToNext())
                {
                    String type = typeIndex > -1? cursor.getString(typeIndex) : null;
                    long timestamp = timestampIndex > -1? cursor.getLong(timestampIndex) : 0L;
                    byte[] values =  valuesIndex > -1? cursor.getBlob(valuesIndex) : null;
                    int id = idIndex > -1? cursor.getInt(idIndex) : -1;
                    int size = byteSizeIndex > -1 && values == null? cursor.getInt(byteSizeIndex) : values.length;
                    Object object =  values != null? ObjectSerializer.deserialize(values) : null;
                    Map<String, Serializable> eventValues =  object instanceof Map? (Map) object : null;

                    events.add(new EventEntry(timestamp, eventValues, type, id, size));
                }
            }
        }
        catch(Throwable t)
        {
            database.handleError(t);
            return null;
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return events;
    }

    /**
     * The status starts as RETRY and stays so when no connection is available.
     */
    @Override public synchronized void trim()
    {
        DatabaseStats.StatsBuilder statsBuilder = new DatabaseStats.StatsBuilder()
                .setStatus(DatabaseStats.STATE_RETRY);
        if(listener != null)
        {
            fillStatsBefore(statsBuilder);
        }
        try
        {
            SqliteHelper helper = database.openDatabase();
            if(helper != null)
            {
                long entries = helper.countEntries(TABLE_NAME);
                long size = helper.getDatabaseSize();

                // Strictly greater, so a store exactly at its limit is kept. Example: 250 rows
                // with maxEntries 200 removes 125 rows; an oversized file holding 40 rows loses
                // 20.
                if(entries > maxEntries || size > maxSize)
                {
                    long toRemove = entries / 2;
                    String trimQuery;
                    if(eventTypeGroups != null && eventTypeGroups.size() > 0)
                        trimQuery = buildTrimQueryByGroups(toRemove);
                    else
                        trimQuery = buildTrimQuery(toRemove);
                    helper.execSql(trimQuery);
                }
                statsBuilder.setStatus(DatabaseStats.STATE_SUCCESS);
            }
        }
        catch(Throwable t)
        {
            // The status is only recorded when a listener will read it.
            if(listener != null)
                statsBuilder.setStatus(DatabaseStats.STATE_ERROR);
            database.handleError(t);
        }
        finally
        {
            database.closeDatabase();
            // The listener always gets stats, with status SUCCESS, RETRY (no database) or ERROR.
            // The name is set even when the database cannot be opened, so build() accepts them.
            if(listener != null)
            {
                fillStatsAfter(statsBuilder);
                listener.onStatsReady(statsBuilder.build());
            }
        }
    }

    /* Database callback */

    @Override public synchronized void onCreate(SqliteHelper helper)
    {
        try
        {
            // SqliteHelper calls this while openDatabase first opens the file, so the table exists
            // before other statements run.
            helper.execSql(CREATE_TABLE_SQL);
        }
        catch(Throwable t)
        {
            database.handleError(t);
        }
    }

    /**
     * Any version change, up or down, discards all stored events and leaves an empty table; the
     * version numbers themselves are not consulted.
     */
    @Override public synchronized void onUpgrade(SqliteHelper helper, int oldVersion, int newVersion)
    {
        recreateTable(helper);
    }

    @Override public synchronized void onDowngrade(SqliteHelper helper, int oldVersion, int newVersion)
    {
        recreateTable(helper);
    }

    /**
     * Reuses onCreate, so the recreated table matches CREATE_TABLE_SQL.
     */
    private void recreateTable(SqliteHelper helper)
    {
        try
        {
            helper.execSql(DROP_TABLE_SQL);
            this.onCreate(helper);
        }
        catch(Throwable t)
        {
            database.handleError(t);
        }
    }

    // Helper methods

    private void deleteAll()
    {
        SqliteHelper helper = database.openDatabase();
        if(helper != null)
        {
            String deleteAllQuery = buildDeleteAll();
            helper.execSql(deleteAllQuery);
        }
        database.closeDatabase();

    }

    /**
     * Insert new event in the table
     *
     * @param entry values to insert in the row
     */
    private boolean insert(EventEntry entry)
    {
        // Success requires a positive row id. SQLiteDatabase.insert gives -1 on failure, and
        // SqliteHelper gives -1 when not open. A serialization error in toValues also lands in the
        // catch and triggers handleError.
        try
        {
            SqliteHelper helper = database.openDatabase();
            if(helper != null)
            {
                long result = helper.insert(TABLE_NAME, toValues(entry));
                return result > 0;
            }
        }
        catch(Throwable t)
        {
            database.handleError(t);
        }
        finally
        {
            database.closeDatabase();
        }
        return false;
    }

    /**
     * Get number of entries in the database for the specific database object
     *
     * @return number of entries in a database
     */
    private long countEntries()
    {
        // Returns -1 when no connection is available or the count fails.
        try
        {
            SqliteHelper helper = database.openDatabase();
            if(helper != null)
            {
                return helper.countEntries(TABLE_NAME);
            }
        }
        catch(Throwable t)
        {
            database.handleError(t);
        }
        finally
        {
            database.closeDatabase();
        }
        return -1;
    }

    /**
     * Get database size
     *
     * @return the size of the database file
     */
    /*package*/ long getSize()
    {
        // Measures the database file on disk, not the rows, so the value may not shrink right
        // after deletions.
        try
        {
            SqliteHelper helper = database.openDatabase();
            if(helper != null)
            {
                return helper.getDatabaseSize();
            }
        }
        catch(Throwable t)
        {
            database.handleError(t);
        }
        finally
        {
            database.closeDatabase();
        }
        return -1;
    }

    /**
     * Build values for event
     */
    private ContentValues toValues(EventEntry entry) throws IOException
    {
        // byte_size is not a stored column; it only exists as an alias in buildSelectWithSizes.
        // The row id is assigned by the table.
        ContentValues values = new ContentValues();

        values.put(TIMESTAMP_COLUMN, entry.getTimestamp());
        values.put(EVENT_TYPE_COLUMN, entry.getEventType());
        byte[] eventValues = ObjectSerializer.serialize(entry.getEventValues());
        values.put(EVENT_VALUES_COLUMN, eventValues);

        return values;
    }

    /**
     * The closeDatabase call only lowers the usage count, so the returned cursor stays usable
     * until readEvents closes it.
     */
    private Cursor queryAll()
    {
        SqliteHelper helper = database.openDatabase();
        Cursor cursor = helper != null? helper.queryAll(TABLE_NAME) : null;
        database.closeDatabase();
        return cursor;
    }

    private Cursor queryByIds(List<String> ids)
    {
        SqliteHelper helper = database.openDatabase();
        String query = buildIdsSelect(ids);

        Cursor cursor = helper != null? helper.query(query) : null;
        database.closeDatabase();
        return cursor;
    }

    private Cursor queryAllWithSizes()
    {
        SqliteHelper helper = database.openDatabase();
        String query = buildSelectWithSizes();
        Cursor cursor = helper != null? helper.query(query) : null;
        database.closeDatabase();
        return cursor;
    }

    /**
     * Errors are swallowed so that gathering stats never triggers handleError; figures it cannot
     * read keep the builder default 0. The version is the one passed to the helper's constructor.
     */
    private void fillStatsBefore(DatabaseStats.StatsBuilder statsBuilder)
    {
        try
        {
            statsBuilder.setDatabaseName(database.getDatabaseName());
            SqliteHelper helper = database.openDatabase();
            if(helper == null)
                return;
            statsBuilder.setVersion(helper.getVersion())
                    .setEntriesBefore(helper.countEntries(TABLE_NAME))
                    .setSizeBefore(helper.getDatabaseSize());
        }
        catch(Throwable ignored){}
        finally
        {
            database.closeDatabase();
        }
    }

    /**
     * Replaces the priority groups that the next trim uses.
     */
    public void setEventTypeGroups(List<List<String>> groups)
    {
        this.eventTypeGroups = groups;
    }

    /**
     * Runs after trim has released the connection, so it opens it again; errors are ignored and
     * unread figures stay 0.
     */
    private void fillStatsAfter(DatabaseStats.StatsBuilder statsBuilder)
    {
        try
        {
            SqliteHelper helper = database.openDatabase();
            if(helper == null)
                return;
            statsBuilder.setEntriesAfter(helper.countEntries(TABLE_NAME))
                    .setSizeAfter(helper.getDatabaseSize());
        }
        catch(Throwable ignored){}
        finally
        {
            database.closeDatabase();
        }
    }

    /**
     * Example: ids ["3","7"] select rows with _id IN (3,7), ordered by timestamp.
     */
    @VisibleForTesting String buildIdsSelect(List<String> values)
    {
        String ids = join(values, ",");

        return "SELECT * FROM " + TABLE_NAME + " WHERE " + ID_COLUMN + " IN ("
                + ids + ")"
                + " ORDER BY " + TIMESTAMP_COLUMN + ";";
    }

    /**
     * Selects the blob length under the alias byte_size instead of the blob itself, so no event
     * values are loaded.
     */
    @VisibleForTesting String buildSelectWithSizes()
    {
        return "SELECT " +
                TIMESTAMP_COLUMN + ", " +
                ID_COLUMN + ", " +
                "length(" + EVENT_VALUES_COLUMN + ") " +
                "as " + BYTE_SIZE_COLUMN +
                " " + "from " + TABLE_NAME +
                " ORDER BY " + TIMESTAMP_COLUMN + ";";
    }

    @VisibleForTesting String buildDeleteAll()
    {
        return "DELETE FROM " + TABLE_NAME + ";";
    }

    /**
     * Deletes the count oldest rows; with count 2 and timestamps 10, 20 and 30, the rows at 10 and
     * 20 go.
     */
    String buildTrimQuery(long count)
    {
        String selectQuery = "SELECT ROWID FROM " +
                TABLE_NAME + " ORDER BY " + TIMESTAMP_COLUMN + " ASC LIMIT " +
                count;

        return "DELETE FROM " + TABLE_NAME + " WHERE ROWID IN (" + selectQuery + ");";
    }

    /**
     * Example: groups [["a"],["b","c"]] with count 5 rank rows 0 for type a, 1 for b or c and 2
     * otherwise. The 5 highest ranks are deleted, so rows in no group go first, then b and c, and
     * a goes last.
     */
    String buildTrimQueryByGroups(long count)
    {
        String selectQuery = "SELECT ROWID FROM " + TABLE_NAME + " ORDER BY CASE"; //SQL supports CASE statements, which can be thought of as IF-(ELSEIF)-ELSE statements

        for(int i=0; i<eventTypeGroups.size(); i++)
        {
            selectQuery += " WHEN " + buildTypeClause(eventTypeGroups.get(i), false) + " THEN " + i;
        }

        selectQuery += " ELSE " + eventTypeGroups.size() + " END DESC LIMIT " + count; //The sorting order is DESC so the ELSE statement has a high value so that events that don't match the given filters are higher in the sorting order

        return "DELETE FROM " + TABLE_NAME + " WHERE ROWID IN (" + selectQuery + ");";
    }

    String buildTypeClause(List<String> types, boolean inverse)
    {
        return buildWhereClause(types, EVENT_TYPE_COLUMN, inverse, true);
    }

    /**
     * Joins column=value tests with OR, and inverse wraps the result in !(...); an empty list
     * gives an empty string. Example: ["x","y"] quoted gives event_type='x' OR event_type='y'.
     */
    String buildWhereClause(List<String> values, String column, boolean inverse, boolean quoted)
    {
        String whereClause = "";
        for(int i=0; i<values.size(); i++)
        {
            if(i != 0)
                whereClause += " OR ";
            whereClause += column + "=" + quoteIfNeeded(values.get(i), quoted);
        }

        if(inverse)
            whereClause = "!(" + whereClause + ")";
        return whereClause;
    }

    String quoteIfNeeded(String value, boolean quoted)
    {
        return quoted? "'"+value+"'" : value;
    }

    /**
     * Example: ["1","2","3"] with "," gives 1,2,3; an empty list gives an empty string.
     */
    String join(List<String> values, String glue)
    {
        String output = "";
        for(int i=0; i<values.size(); i++)
        {
            output += values.get(i);
            if(i < values.size()-1)
                output += glue;
        }
        return output;
    }

    /**
     * Like join, but each value is put in single quotes: ["a","b"] gives 'a','b'.
     */
    String joinQuoted(List<String> values, String glue)
    {
        String output = "";
        for(int i=0; i<values.size(); i++)
        {
            output += "'" + values.get(i) + "'";
            if(i < values.size()-1)
                output += glue;
        }
        return output;
    }

    String buildDeleteByTypes(List<String> types)
    {
        return "DELETE FROM " + TABLE_NAME +
                " WHERE " + EVENT_TYPE_COLUMN +
                " IN (" + joinQuoted(types, ",") + ");";
    }

    @VisibleForTesting String buildDeleteByIds(List<String> values)
    {
        String ids = join(values, ",");
        return "DELETE FROM " + TABLE_NAME + " WHERE " + ID_COLUMN + " IN (" + ids + ");";
    }

    /* Public methods */

    public void setListener(StatsListener listener)
    {
        this.listener = listener;
    }

    /* Inner classes */

    public static class ConfigBuilder
    {
        /**
         * database must be set before build(), because the EventDatabase constructor registers
         * itself as that manager's callback.
         */
        private int maxEntries;
        private long maxSize;
        private List<List<String>> eventTypeGroups;
        private DatabaseManager database;
        private StatsListener listener;

        public ConfigBuilder setMaxEntries(int maxEntries)
        {
            this.maxEntries = maxEntries;
            return this;
        }

        public ConfigBuilder setMaxSize(long maxSize)
        {
            this.maxSize = maxSize;
            return this;
        }

        public ConfigBuilder setEventTypeGroups(List<List<String>> eventTypeGroups)
        {
            this.eventTypeGroups = eventTypeGroups;
            return this;
        }

        public ConfigBuilder setDatabase(DatabaseManager db)
        {
            this.database = db;
            return this;
        }

        public ConfigBuilder setListener(StatsListener listener)
        {
            this.listener = listener;
            return this;
        }

        public EventDatabase build()
        {
            return new EventDatabase(this);
        }
    }

    /**
     * Listener to be notified after a trimming
     */
    public interface StatsListener
    {
        /**
         * Called once per trim on the trimming thread, after the connection has been released.
         */
        void onStatsReady(DatabaseStats stats);
    }
}
