/*
 * Receives create, upgrade and downgrade events forwarded by SqliteHelper, each with the helper
 * for running statements.
 */
package com.nornera.android.core.private_;

/**
 * Callback interface for database lifecycle handling
 */
public interface DatabaseCallback
{
    void onCreate(SqliteHelper helper);

    void onUpgrade(SqliteHelper helper, int oldVersion, int newVersion);

    void onDowngrade(SqliteHelper helper, int oldVersion, int newVersion);
}
