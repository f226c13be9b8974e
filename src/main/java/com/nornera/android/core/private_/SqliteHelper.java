/*
 * Holds a single SQLiteDatabase obtained through SQLiteOpenHelper and forwards the create, upgrade
 * and downgrade events to a DatabaseCallback. open() fills the field through getWritableDatabase,
 * which first runs those lifecycle methods on a new or changed file. Each of them stores the
 * database before calling back, so the callback can already run statements through this helper.
 * Most query and change methods return null, -1 or 0 instead of failing when nothing is open.
 * getDatabaseSize and countEntries use the field unchecked and need an open database.
 */
package com.nornera.android.core.private_;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * SQLiteOpenHelper that forwards the database lifecycle to a {@link DatabaseCallback}
 */
public class SqliteHelper extends SQLiteOpenHelper
{
    /**
     * The version passed to the constructor, which SQLiteOpenHelper migrates the file to.
     */
    private final int version;

    private SQLiteDatabase database;

    private DatabaseCallback callback;

    /* Constructor */

    SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
        this.version = version;
    }

    /* Getters */

    public int getVersion()
    {
        return version;
    }

    @Override public String getDatabaseName()
    {
        return super.getDatabaseName();
    }

    public long getDatabaseSize()
    {
        // Length in bytes of the main database file; File.length gives 0 when the file is missing.
        return new File(database.getPath()).length();
    }

    /* Setters */

    void setCallback(DatabaseCallback callback)
    {
        this.callback = callback;
    }

    /* Public methods */

    public SqliteHelper open()
    {
        // getWritableDatabase creates or migrates the file as needed and reopens the database
        // after closeDatabase.
        database = this.getWritableDatabase();
        return this;
    }

    public SQLiteDatabase getDatabase()
    {
        return database;
    }

    public Cursor query(String query)
    {
        return queryRaw(query, null);
    }

    /*package*/ Cursor queryRaw(String query, String[] params)
    {

        // params bind to ? placeholders; query passes none.
        return database != null? database.rawQuery(query, params) : null;
    }

    public Cursor queryAll(String tableName)
    {
        return query(tableName, null, null, null, null, null, null, null);
    }

    public Cursor query(
            String tableName,
            String[] columns,
            String whereClause,
            String[] whereParams,
            String groupBy,
            String having,
            String orderBy,
            String limit)
    {
        return database != null?
                database.query(tableName, columns, whereClause, whereParams, groupBy, having, orderBy, limit) : null;
    }

    public Cursor query(
            String tableName,
            String[] columns,
            String whereClause,
            String[] whereParams,
            String groupBy,
            String having,
            String orderBy)
    {
        return query(tableName, columns, whereClause, whereParams, groupBy, having, orderBy, null);
    }

    public int delete(String tableName, String whereClause, String[] whereArgs)
    {
        return database != null?
                database.delete(tableName, whereClause, whereArgs) : -1;
    }

    public int deleteAll(String tableName)
    {
        return delete(tableName, null, null);
    }

    public void beginTransaction()
    {
        if(database != null)
            database.beginTransaction();
    }

    public void markTransactionSuccessful()
    {
        if(database != null)
            database.setTransactionSuccessful();
    }

    public void endTransaction()
    {
        if(database != null)
            database.endTransaction();
    }

    public long insert(String tableName, ContentValues values)
    {

        return database != null? database.insert(tableName, null, values) : -1L;
    }

    public void execSql(String query)
    {
        if(database != null)
            database.execSQL(query);
    }

    /**
     * Returns the first column of the first row as a long, or 0 when not open.
     */
    public long countByQuery(String query)
    {
        return database != null?
                DatabaseUtils.longForQuery(database, query, null) : 0L;
    }

    /**
     * After closeDatabase the field is kept but reports closed, so this turns false.
     */
    public boolean isOpen()
    {
        return database != null && database.isOpen();
    }

    /**
     * The field is kept, and a later open() replaces it.
     */
    public void closeDatabase()
    {
        if(database != null)
            database.close();
    }

    public long countEntries(String tableName)
    {
        // Needs an open database, since the field is passed on without a null check.
        return DatabaseUtils.queryNumEntries(database, tableName);
    }

    public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs)
    {
        return database != null? database.update(tableName, values, whereClause, whereArgs) : -1;
    }

    /* Database lifecycle*/

    @Override public void onCreate(SQLiteDatabase db)
    {
        // Stored before the callback runs, because getWritableDatabase has not yet returned to
        // open() and the callback's statements go through this field.
        this.database = db;
        if(callback != null)
            callback.onCreate(this);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        this.database = db;
        if(callback != null)
            callback.onUpgrade(this, oldVersion, newVersion);
    }

    @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        this.database = db;
        if(callback != null)
            callback.onDowngrade(this, oldVersion, newVersion);
    }
}
