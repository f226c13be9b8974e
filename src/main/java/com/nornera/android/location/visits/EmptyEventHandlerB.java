/*
 * Empty class implementing Event, with no fields or behavior of its own.
 */
package com.nornera.android.location.visits;

import com.nornera.android.core.private_.Event;

public class EmptyEventHandlerB implements Event
{
}
