/*
 * Keeps ids and values in two parallel lists, where the same position in each forms one pair. add
 * appends to both lists, which keeps the positions aligned.
 */
package com.nornera.android.core.private_;

import java.util.ArrayList;
import java.util.List;

public class IdValueList<E>
{
    private ArrayList<Long> idList;
    private ArrayList<E> valueList;

    public IdValueList()
    {
        idList = new ArrayList<>();
        valueList = new ArrayList<>();
    }

    public void add(long id, E value)
    {
        idList.add(id);
        valueList.add(value);
    }

    public long getId(int position)
    {
        return idList.get(position);
    }

    public E getValue(int position)
    {
        return valueList.get(position);
    }

    /*package*/ long getIdOf(E value)
    {
        // indexOf compares with equals, so the first equal value wins; returns -1 when none
        // matches.
        int position = valueList.indexOf(value);
        if(position > -1)
            return idList.get(position);

        return -1;
    }

    /**
     * Returns the internal list itself, so changes through it alter this object and can break the
     * pairing.
     */
    public List<Long> getIds()
    {
        return idList;
    }

    public List<E> getValues()
    {
        return valueList;
    }

    public int size()
    {
        return idList.size();
    }

    public boolean isEmpty()
    {
        return idList.size() == 0;
    }

    @Override
    public String toString()
    {
        return "IdValueList{" +
                "idList=" + idList +
                ", valueList=" + valueList +
                '}';
    }
}
