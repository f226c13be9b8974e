/*
 * Event that carries an action name and an optional Bundle of extras; equality and hashing both
 * use the two fields, and a null Bundle matches only another null Bundle.
 */
package com.nornera.android.location.visits;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.nornera.android.core.private_.Event;

public class CustomActionEvent implements Event
{

    private final String action;

    private final Bundle extras;

    /**
     * Initializes a custom action event
     *
     * @param action action name
     * @param extras extra parameters
     */
    public CustomActionEvent(@NonNull String action, Bundle extras)
    {
        this.action = action;
        this.extras = extras;
    }

    /**
     * Gets custom action
     *
     * @return action
     */
    public String getAction()
    {
        return action;
    }

    /**
     * Gets extras for custom action
     *
     * @return extras
     */
    public Bundle getExtras()
    {
        return extras;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomActionEvent that = (CustomActionEvent) o;

        // The action is compared first and a mismatch returns false at once; only then are the
        // extras compared.
        if (action != null ? !action.equals(that.action) : that.action != null) return false;
        return extras != null ? extras.equals(that.extras) : that.extras == null;
    }

    @Override
    public int hashCode()
    {
        int result = action.hashCode();
        // Combines the parts as 31 * actionHash + extrasHash, using 0 for null extras, so events
        // that are equal under equals get the same hash.
        result = 31 * result + (extras != null ? extras.hashCode() : 0);
        return result;
    }

    @Override
    @NonNull
    public String toString()
    {
        return "CustomActionEvent{" +
                "action='" + action + '\'' +
                ", extras=" + extras +
                '}';
    }
}
