/*
 * Records one trim run: its status, the database name and version, and the size and entry count
 * before and after. Instances normally come from StatsBuilder.build(), which checks the name and
 * the numeric fields before copying them through the builder constructor. equals and hashCode
 * cover all seven fields, so two identical reports compare equal.
 */
package com.nornera.android.core.private_;

import androidx.annotation.IntDef;

import com.nornera.android.core.util.Validator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DatabaseStats
{
    /**
     * Status codes for getStatus; StatusValue has SOURCE retention, so it restricts them only at
     * compile time.
     */
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_RETRY = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_DEFERRED = 4;
    public static final int STATE_ERROR = 5;

    private int status;
    private String databaseName;
    private int version;
    private long sizeBefore;
    private long sizeAfter;
    private long entriesBefore;
    private long entriesAfter;

    /**
     * Marks every numeric value as unknown with -1; status stays 0 and the name stays null.
     */
    public DatabaseStats()
    {
        this.version = -1;
        this.sizeBefore = -1;
        this.sizeAfter = -1;
        this.entriesBefore = -1;
        this.entriesAfter = -1;
    }

    /**
     * Copies each field as is; the values are checked only in build(), not here.
     */
    public DatabaseStats(StatsBuilder statsBuilder)
    {
        this.status = statsBuilder.status;
        this.databaseName = statsBuilder.databaseName;
        this.version = statsBuilder.version;
        this.sizeBefore = statsBuilder.sizeBefore;
        this.sizeAfter = statsBuilder.sizeAfter;
        this.entriesBefore = statsBuilder.entriesBefore;
        this.entriesAfter = statsBuilder.entriesAfter;
    }

    @StatusValue
    public int getStatus()
    {
        return status;
    }

    public String getDatabaseName()
    {
        return databaseName;
    }

    public int getVersion()
    {
        return version;
    }

    public long getSizeBefore()
    {
        return sizeBefore;
    }

    public long getSizeAfter()
    {
        return sizeAfter;
    }

    public long getEntriesBefore()
    {
        return entriesBefore;
    }

    public long getEntriesAfter()
    {
        return entriesAfter;
    }

    @Override public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;

        DatabaseStats stats = (DatabaseStats) o;

        if(databaseName != null? !databaseName.equals(stats.databaseName) : stats.databaseName != null)
            return false;
        if(status != stats.status)
            return false;
        if(version != stats.version)
            return false;
        if(sizeBefore != stats.sizeBefore)
            return false;
        if(sizeAfter != stats.sizeAfter)
            return false;
        if(entriesBefore != stats.entriesBefore)
            return false;

        return entriesAfter == stats.entriesAfter;
    }

    @Override public int hashCode()
    {
        // Uses the usual 31-multiplier combination, folding each long into an int by XOR of its
        // high and low 32 bits, as Long.hashCode does.
        int result = databaseName != null? databaseName.hashCode() : 0;
        result = 31 * result + status;
        result = 31 * result + version;
        result = 31 * result + (int) (sizeBefore ^ (sizeBefore >>> 32));
        result = 31 * result + (int) (sizeAfter ^ (sizeAfter >>> 32));
        result = 31 * result + (int) (entriesBefore ^ (entriesBefore >>> 32));
        result = 31 * result + (int) (entriesAfter ^ (entriesAfter >>> 32));
        return result;
    }


    /**
     * Unset fields keep Java defaults, so an unset size or count is 0, not -1, and passes the
     * checks in build(). The status defaults to 0, which matches none of the STATE_ constants.
     */
    public static class StatsBuilder
    {
        private int status;
        private String databaseName;
        private int version;
        private long sizeBefore;
        private long sizeAfter;
        private long entriesAfter;
        private long entriesBefore;

        public StatsBuilder setStatus(int status)
        {
            this.status = status;
            return this;
        }

        public StatsBuilder setDatabaseName(String databaseName)
        {
            this.databaseName = databaseName;
            return this;
        }

        public StatsBuilder setVersion(int version)
        {
            this.version = version;
            return this;
        }

        public StatsBuilder setSizeBefore(long sizeBefore)
        {
            this.sizeBefore = sizeBefore;
            return this;
        }

        public StatsBuilder setSizeAfter(long sizeAfter)
        {
            this.sizeAfter = sizeAfter;
            return this;
        }

        public StatsBuilder setEntriesBefore(long entriesBefore)
        {
            this.entriesBefore = entriesBefore;
            return this;
        }

        public StatsBuilder setEntriesAfter(long entriesAfter)
        {
            this.entriesAfter = entriesAfter;
            return this;
        }

        /**
         * Checks through Validator that the name is set and that version, sizes and entry counts
         * are not negative. For example, version 0 is accepted and version -1 is not.
         */
        public DatabaseStats build()
        {
            Validator.notNull(databaseName, "Context");
            Validator.isNotNegative(version, "Storage version");
            Validator.isNotNegative(sizeBefore, "Size before");
            Validator.isNotNegative(sizeAfter, "Size after");
            Validator.isNotNegative(entriesBefore, "Entries before");
            Validator.isNotNegative(entriesAfter, "Entries after");

            return new DatabaseStats(this);
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_SUCCESS, STATE_RETRY, STATE_FAILED, STATE_DEFERRED, STATE_ERROR})
    private @interface StatusValue {}
}
