/*
 * Holds one tracking event: its timestamp, type and value map. It also carries the row id and
 * stored byte size that EventDatabase fills in when reading rows back. The three-argument
 * constructor, for entries not yet stored, sets the row id to -1 and leaves the size at 0. equals
 * compares all five fields.
 */
package com.nornera.android.core.private_;

import java.io.Serializable;
import java.util.Map;

/**
 * Class that models a tracking event to be stored in the database
 */

public class EventEntry
{
    private long timestamp;
    private Map<String, Serializable> eventValues;
    private String eventType;
    /**
     * Stays -1 until the entry is read back from the database.
     */
    private int rowId;
    /**
     * Byte length of the serialized values as read back; 0 for entries built for insertion.
     */
    private long binarySize;

    /**
     * timestamp is unboxed when assigned, so a null Long throws NullPointerException.
     */
    public EventEntry(Long timestamp, Map<String, Serializable> event, String eventType)
    {
        this.timestamp = timestamp;
        this.eventValues = event;
        this.eventType = eventType;
        this.rowId = -1;
    }

    public EventEntry(Long timestamp, Map<String, Serializable> event, String eventType, int rowId, long binarySize)
    {
        this(timestamp, event, eventType);
        this.rowId = rowId;
        this.binarySize = binarySize;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public String getEventType()
    {
        return eventType;
    }

    public Map<String, Serializable> getEventValues()
    {
        return eventValues;
    }

    public int getRowId()
    {
        return rowId;
    }

    public long getBinarySize()
    {
        return binarySize;
    }

    @Override public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;

        EventEntry that = (EventEntry) o;

        if(timestamp != that.timestamp)
            return false;
        if(rowId != that.rowId)
            return false;
        if(binarySize != that.binarySize)
            return false;
        if(eventValues != null? !eventValues.equals(that.eventValues) : that.eventValues != null)
            return false;
        return eventType != null? eventType.equals(that.eventType) : that.eventType == null;
    }

    @Override public int hashCode()
    {
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (rowId ^ (rowId >>> 32));
        result = 31 * result + (int) (binarySize ^ (binarySize >>> 32));
        result = 31 * result + (eventValues != null? eventValues.hashCode() : 0);
        result = 31 * result + (eventType != null? eventType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "EventEntry{" +
                "timestamp=" + timestamp +
                ", event=" + eventValues +
                ", eventType='" + eventType + '\'' +
                ", rowId=" + rowId +
                ", binarySize=" + binarySize +
                '}';
    }
}
