/*
 * Shares one SqliteHelper among callers by counting usages. openDatabase raises the count and
 * opens the database on first use, while closeDatabase only lowers it. The actual close happens
 * later in closeRunnable or closeIfIdle, once the count is zero. Each open restarts a delayed
 * close, so the database stays open while it keeps being used. Any error goes to handleError,
 * which closes the database, deletes the database file and reports the throwable.
 */
package com.nornera.android.core.private_;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

import com.nornera.android.core.CoreContext;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.DelayedExecutor;
import com.nornera.android.core.util.Validator;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps a {@code SqliteHelper}, counting its open usages and closing the database after an idle timeout.
 */
public class DatabaseManager
{
    private static final String TAG = Logger.getTag(DatabaseManager.class);

    private static final int TIMEOUT_SECONDS = 60;

    /**
     * Counts openDatabase calls not yet matched by closeDatabase; two opens and one close leave 1,
     * so the timed close does nothing.
     */
    private final AtomicInteger openCount = new AtomicInteger();
    private SqliteHelper helper;
    private String databaseName;
    /**
     * Held weakly, so the manager does not keep the handler alive; once the handler is collected,
     * errors go unreported.
     */
    private WeakReference<Thread.UncaughtExceptionHandler> exceptionHandler;
    private DelayedExecutor timeoutTask;

    /**
     * Runs on the delayed task's thread and closes only when no usage is outstanding.
     */
    private Runnable closeRunnable = new Runnable()
    {
        @Override public void run()
        {
            try
            {
                synchronized(DatabaseManager.this)
                {
                    Validator.notMainThread("Database methods should not be called on the main thread");
                    if(openCount.intValue() == 0 && helper != null && helper.isOpen())
                        helper.closeDatabase();
                }
            }
            catch(Throwable t)
            {
                handleError(t);
            }
        }
    };

    /**
     * The context goes to CoreContext because handleError reads it from there to delete the file.
     * The file is not opened until the first openDatabase.
     */
    public DatabaseManager(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion, Thread.UncaughtExceptionHandler uncaughtExceptionHandler)
    {
        CoreContext.setContext(context);
        this.databaseName = databaseName;
        this.helper = new SqliteHelper(context, databaseName, factory, databaseVersion);
        if(uncaughtExceptionHandler != null)
            this.exceptionHandler = new WeakReference<>(uncaughtExceptionHandler);
    }

    public void setCallback(DatabaseCallback callback)
    {
        helper.setCallback(callback);
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    @Nullable
    public synchronized SqliteHelper openDatabase()
    {
        try
        {
            Validator.notMainThread("Database methods should not be called on the main thread");
            if(openCount.incrementAndGet() == 1 && !helper.isOpen())
                helper.open();
            if(timeoutTask != null)
                timeoutTask.cancel();
            timeoutTask = new DelayedExecutor();
            timeoutTask.schedule(closeRunnable, getTimeoutSeconds(), TimeUnit.SECONDS);
            return helper;
        }
        catch(Throwable t)
        {
            handleError(t);
        }
        return null;
    }

    /**
     * The connection stays open, so cursors from earlier queries remain readable until the idle
     * close runs.
     */
    public synchronized void closeDatabase()
    {
        try
        {
            Validator.notMainThread("Database methods should not be called on the main thread");
            openCount.decrementAndGet();
        }
        catch(Throwable t)
        {
            handleError(t);
        }
    }

    /**
     * Closes at once rather than after the timeout, but only with no usage outstanding, then drops
     * the pending timed close.
     */
    public void closeIfIdle()
    {
        synchronized(this)
        {
            try
            {
                Validator.notMainThread("Database methods should not be called on the main thread");
                if(openCount.intValue() == 0 && helper != null && helper.isOpen())
                {
                    helper.closeDatabase();
                    synchronized(this)
                    {
                        if(timeoutTask != null)
                            timeoutTask.cancel();
                    }
                }
            }
            catch(Throwable t)
            {
                handleError(t);
            }
        }
    }

    /**
     * Deletes the whole database file via Context.deleteDatabase, so the next openDatabase
     * recreates it through onCreate. A failure during this cleanup is reported instead of the
     * first error.
     */
    public final void handleError(Throwable t)
    {
        try
        {
            if(helper != null && helper.isOpen())
            {
                helper.closeDatabase();
                if(timeoutTask != null)
                    timeoutTask.cancel();
            }
            CoreContext.getContext().deleteDatabase(databaseName);
            notifyUncaught(t);
        }
        catch(Throwable anotherThrowable)
        {
            notifyUncaught(anotherThrowable);
        }
    }

    private void notifyUncaught(Throwable uncaughtException)
    {
        if(exceptionHandler != null)
        {
            Thread.UncaughtExceptionHandler apiExceptionHandler = exceptionHandler.get();
            if(apiExceptionHandler != null)
            {
                apiExceptionHandler.uncaughtException(Thread.currentThread(), uncaughtException);
            }
        }
    }

    protected int getTimeoutSeconds()
    {
        return TIMEOUT_SECONDS;
    }
}
